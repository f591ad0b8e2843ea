/*
 * Shows a PDF link annotation on a page view and lets the user follow it or, while adding link
 * annotations, select, move and resize it. onAnnotAttrChange maps the annotation's page rectangle
 * into view coordinates at zoom 1 (area). onDraw scales area by zoom and, when focused, builds the
 * dashed frame, an enlarged touch region and four corner handle squares, which onTouchEvent then
 * hit-tests. Each drag step goes to AnnotationDragHelper.translateAnnotation, and only ACTION_UP
 * or ACTION_CANCEL queue a background job that writes the rectangle back to the annotation. Taps
 * outside editing mode run the link's destination or action through doAction.
 */
package com.briribex.kmpdfreader.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFLinkAnnotation;
import com.briribex.kmpdfkit.document.KMPDFDestination;
import com.briribex.kmpdfkit.document.KMPDFDocument;
import com.briribex.kmpdfkit.document.action.KMPDFAction;
import com.briribex.kmpdfkit.document.action.KMPDFGoToAction;
import com.briribex.kmpdfkit.document.action.KMPDFUriAction;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.reader.IPDFErrorMessageCallback;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMCommomUtils;
import com.briribex.kmpdfreader.utils.KMScreenUtils;
import com.briribex.kmpdfreader.utils.KMWorker;

/**
 * Link批注
 */
public class KMPDFLinkAnnotImpl extends KMAnnotImpl<KMPDFLinkAnnotation> {

    /**
     * Shows the magnifier while the whole rectangle is dragged (TAP_RECT mode); off by default,
     * and being static it applies to every link annotation at once.
     */
    public static boolean enableDragShowMagnifier = false;
    /**
     * Shows the magnifier while a corner handle is dragged, that is in any drag mode other than
     * TAP_RECT.
     */
    public static boolean enableZoomShowMagnifier = false;

    /**
     * Raw screen position of the previous touch event; ACTION_MOVE measures each step from it and
     * then replaces it, so deltas are per event, not from the gesture start.
     */
    private float oldRawX;
    private float oldRawY;
    /**
     * Pixels (from 20 dp) by which the touch region extends beyond the drawn rectangle, and also
     * the side length of each corner handle square.
     */
    private float TOUCHBOUNDS;
    /**
     * Radius of the handle circles, from 4 dp.
     */
    private float RADIUS;
    private Paint paint;
    private Paint framePaint;
    private Paint nodePaint;
    private KMPDFLinkAnnotation linkAnnotation;
    /**
     * area scaled by the current zoom, recomputed on every onDraw.
     */
    private RectF drawRect = new RectF();
    private int frameColor = Color.parseColor("#48B7F7");
    /* 选定框用来处理触摸事件的区域 */
    private RectF focusedAnnotationDrawArea = new RectF();
    /* 绘制的批注选中框 */
    private RectF focusedDrawRect = new RectF();
    private float frameLineWidth;
    /**
     * Pending background write of the dragged rectangle, kept so a later gesture or update can
     * cancel it.
     */
    private KMWorker.Job<Boolean> updateAnnotAttrTask;
    /* 设置的虚线边框每个节点的区域 */
    private RectF left_top_node = new RectF();
    private RectF right_top_node = new RectF();
    private RectF left_bottom_node = new RectF();
    private RectF right_bottom_node = new RectF();
    /**
     * Part grabbed by the current gesture, set on ACTION_DOWN and used by every following
     * ACTION_MOVE; TAP_RECT moves the whole rectangle.
     */
    private AnnotationDragHelper.DragMode dragMode = AnnotationDragHelper.DragMode.TAP_RECT;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFLinkAnnotation annot) {
        super.onInit(readerView, pageView, kmpdfPage, annot);

        this.linkAnnotation = annot;

        paint = new Paint();
        // Low-alpha ARGB fill laid over the link rectangle.
        paint.setColor(0x1E0071EE);
        paint.setStyle(Paint.Style.FILL);

        // All sizes go through dp2px so the frame and handles keep the same physical size at any
        // screen density.
        frameLineWidth = KMScreenUtils.dp2px(readerView.getContext(), 1);

        TOUCHBOUNDS = KMScreenUtils.dp2px(readerView.getContext(), 20);
        RADIUS = KMScreenUtils.dp2px(readerView.getContext(), 4);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dashes of 10 px separated by 8 px gaps.
        framePaint.setPathEffect(new DashPathEffect(new float[] {10, 8}, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public KMPDFLinkAnnotation onGetAnnotation() {
        return linkAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        if (kmpdfPage != null && readerView != null && pageView != null) {
            // The annotation rectangle is converted from PDF page space using the unzoomed page
            // size and crop mode; with an empty page size there is nothing to convert against, so
            // area keeps its previous value.
            RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (pageSize.isEmpty()) {
                return;
            }
            RectF newRect = kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), linkAnnotation.getRect());
            area.set(newRect);
        }
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float zoom) {
        if (readerView instanceof KMPDFReaderView) {
            KMPDFReaderView pdfReaderView = (KMPDFReaderView) readerView;
            if (!pdfReaderView.isLinkHighlight()) {  // Links are drawn only while link highlighting is on
                return;
            }
        }

        // The focused rectangles built below are in this scaled space, and onTouchEvent hit-tests
        // event.getX/getY against them directly.
        KMMathUtils.scaleRectF(area, drawRect, zoom);

        if (isFocused()) {
            // 根据设置的注释当前位置重新设置focusedDrawRect
            focusedDrawRect.set(drawRect);

            // Touch region is drawRect grown by TOUCHBOUNDS on each side, so a press slightly
            // outside the link still starts a drag.
            focusedAnnotationDrawArea.set(
                    focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);

            // 设置每个虚线端点的触碰区域的rect
            left_top_node.set(
                    focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.left,
                    focusedDrawRect.top);

            right_top_node.set(
                    focusedDrawRect.right,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.top);

            left_bottom_node.set(
                    focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.bottom,
                    focusedDrawRect.left,
                    focusedDrawRect.bottom + TOUCHBOUNDS);

            right_bottom_node.set(
                    focusedDrawRect.right,
                    focusedDrawRect.bottom,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);

            // 重新设置虚线的显示区域, 以虚线节点中心点为区域的四个顶点绘制虚线
            focusedDrawRect.set(
                    left_top_node.centerX(),
                    left_top_node.centerY(),
                    right_bottom_node.centerX(),
                    right_bottom_node.centerY());

            // 绘制虚线
            canvas.drawRect(focusedDrawRect, framePaint);

            // Handles are drawn only when scaling is allowed, matching onTouchEvent, which refuses
            // corner presses otherwise.
            if (isScaleEnabled()) {
                // 绘制虚线上的拉伸圆
                canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
            }
        }

        // The fill is drawn whether or not the annotation is focused, after the frame.
        canvas.drawRect(drawRect, paint);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Every tap clears focus first, so a tap that misses this link leaves it unfocused.
        this.setFocused(false);
        // A hit inside area is consumed (true) even when nothing else happens, as when readerView
        // is not a KMPDFReaderView.
        if (area != null && area.contains(x, y)) {
            if (readerView != null) {
                if (readerView instanceof KMPDFReaderView) {
                    KMPDFReaderView pdfReaderView = (KMPDFReaderView) readerView;

                    // Only while the reader is adding link annotations does a tap select this link
                    // for editing; otherwise the link is followed.
                    if (pdfReaderView.getCurrentFocusedType() == KMPDFAnnotation.Type.LINK && pdfReaderView.getTouchMode() == KMPDFReaderView.TouchMode.ADD_ANNOT) {
                        this.setFocused(true);
                        showContextMenu(readerView, pageView, area);
                    } else {
                        doAction(pdfReaderView.getKmpdfDocument(), linkAnnotation);
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 先转换当前缩放率
        float scale = 1;
        if (pageView != null) {
            scale = pageView.getScaleValue();
        }

        // 判断触摸事件的位置，l,t,r,b分别为虚线矩形的四个端点的圆形区域，点击位置不再此区域内，不可编辑虚线框的形状
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Presses outside the focused touch region return false; that region is filled
                // only by onDraw while focused, and an empty RectF contains no point.
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    // 判断触摸的位置
                    dragMode = AnnotationDragHelper.touchOnNode(
                            event.getX(),
                            event.getY(),
                            left_top_node,
                            right_top_node,
                            left_bottom_node,
                            right_bottom_node);

                    // Screen coordinates, not view-relative ones, are the baseline for the move
                    // deltas.
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();

                    // With scaling off, a press on a corner handle is refused; a press elsewhere
                    // in the touch region still moves the rectangle.
                    if (!isScaleEnabled()) {
                        switch (dragMode) {
                            case LEFT_TOP:
                            case RIGHT_TOP:
                            case LEFT_BOTTOM:
                            case RIGHT_BOTTOM:
                                return false;
                        }
                    }
                    dismissContextMenu(readerView);

                    if (readerView != null) {
                        // Drops a write still queued from a previous gesture, since this drag will
                        // produce a newer rectangle.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }

                    // 显示放大镜
                    if (dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier || dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                /* rawX rawY是手指点击时原始的坐标,使用原始坐标重新设置批注的状态 */
                float dx = (event.getRawX() - oldRawX) / scale;
                float dy = (event.getRawY() - oldRawY) / scale;

                // 根据点击位置调整批注注释的区域
                AnnotationDragHelper.translateAnnotation(linkAnnotation, area, dragMode, dx, dy, scale, isKeepingAspectRatio);

                // Resetting the baseline makes the next delta relative to this event.
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                if (pageView != null) {
                    pageView.invalidate();
                }

                // 根据当前拖动模式, 更新放大镜
                if (dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier || dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                    updateMagnifier(event.getX(), event.getY());
                }

                return true;
            case MotionEvent.ACTION_UP:
                // The new rectangle is written back only when the finger lifts, off the UI thread
                // via the job queue.
                updateAnnotAttr();

                showContextMenu(readerView, pageView, area);

                dismissMagnifierWindow();

                return true;
            case MotionEvent.ACTION_CANCEL:
                // The moved area is saved as on ACTION_UP.
                updateAnnotAttr();
                dismissMagnifierWindow();
                // Unlike ACTION_UP, the context menu is not shown again.
                break;
        }

        // Actions not handled above are consumed too.
        return true;
    }

    private void updateAnnotAttr() {
        if (readerView != null) {
            // Any earlier write is cancelled before the new job replaces the field.
            readerView.cancelJob(updateAnnotAttrTask);

            updateAnnotAttrTask = new UpdateAnnotAttrJob() {
                @Override
                public Boolean doInBackground() {
                    // Every object must exist and be valid and dragArea must be non-empty,
                    // otherwise the job reports false without touching the annotation.
                    if (readerView != null && pageView != null &&  kmpdfPage != null && kmpdfPage.isValid() && dragArea != null && !dragArea.isEmpty() &&  linkAnnotation != null && linkAnnotation.isValid()) {
                        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                        if (pageSize.isEmpty()) {
                            return false;
                        }

                        // Reverse of onAnnotAttrChange, from view coordinates at zoom 1 back to
                        // PDF page space; the job's result is whether setRect accepted it.
                        RectF newRect = kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), dragArea);
                        if (linkAnnotation.setRect(newRect)) {
                            return true;
                        }
                    }

                    return false;
                }
            };

            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    public void doAction(KMPDFDocument kmpdfDocument, KMPDFLinkAnnotation linkAnnot) {
        // A direct destination takes precedence; the link action is read only when there is none.
        KMPDFDestination kmpdfDestination = linkAnnot.getDestination(kmpdfDocument);

        if (kmpdfDestination != null) {
            readerView.setDisplayPageIndex(kmpdfDestination.getPageIndex());

        } else {
            // 跳到链接
            KMPDFAction kmpdfAction = linkAnnot.getLinkAction();
            if (kmpdfAction != null) {
                // Only GoTo and URI actions are handled; any other action type does nothing.
                switch (kmpdfAction.getActionType()) {
                    case PSO_PDFActionType_GoTo:
                        KMPDFGoToAction kmpdfGoToAction = (KMPDFGoToAction) kmpdfAction;
                        kmpdfDestination = kmpdfGoToAction.getDestination(kmpdfDocument);
                        if (kmpdfDestination != null) {
                            readerView.setDisplayPageIndex(kmpdfDestination.getPageIndex());
                        }
                        break;

                    case PSO_PDFActionType_URI:
                        KMPDFUriAction kmpdfUriAction = (KMPDFUriAction) kmpdfAction;
                        // Failures to open a website or an email address become error ids for the
                        // reader's error callback; successes need no handling.
                        KMCommomUtils.doUriAction(readerView.getContext(), kmpdfUriAction.getUri(), new KMCommomUtils.OnUriActionCallback() {
                            @Override
                            public void onGotoWebsiteSucc() {

                            }

                            @Override
                            public void onGotoWebsiteFailed() {
                                if (readerView != null && readerView instanceof KMPDFReaderView) {
                                    IPDFErrorMessageCallback pdfErrorMessageCallback = ((KMPDFReaderView) readerView).getPdfErrorMessageCallback();
                                    if (pdfErrorMessageCallback != null) {
                                        pdfErrorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_BROWSE_APP);
                                    }
                                }
                            }

                            @Override
                            public void onGotoEmailSucc() {

                            }

                            @Override
                            public void onGotoEmailFailed() {
                                if (readerView != null && readerView instanceof KMPDFReaderView) {
                                    IPDFErrorMessageCallback pdfErrorMessageCallback = ((KMPDFReaderView) readerView).getPdfErrorMessageCallback();
                                    if (pdfErrorMessageCallback != null) {
                                        pdfErrorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_EMAIL_APP);
                                    }
                                }
                            }
                        });
                        break;
                }
            }
        }
    }
}
