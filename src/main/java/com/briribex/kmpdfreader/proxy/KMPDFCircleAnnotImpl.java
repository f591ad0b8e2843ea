/*
 * Renders and edits a PDF circle (ellipse) annotation on a reader page. onAnnotAttrChange copies
 * the annotation's rectangle, colors, alpha and border style into the view-space area and the
 * paints. onDraw scales these by the zoom and, while focused, adds a dashed selection frame with
 * corner handles, storing the hit rectangles it computes. onTouchEvent relies on those stored
 * rectangles to choose a drag mode, moves or resizes through AnnotationDragHelper, and on up or
 * cancel queues a background job that writes the rectangle back to the page. A drag can only start
 * after onDraw has run at least once while focused.
 */
package com.briribex.kmpdfreader.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMBorderStyle;
import com.briribex.kmpdfkit.annotation.KMPDFCircleAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMScreenUtils;
import com.briribex.kmpdfreader.utils.KMWorker;

public class KMPDFCircleAnnotImpl extends KMAnnotImpl<KMPDFCircleAnnotation> {
    /**
     * When true, the magnifier follows the finger while a corner handle is dragged;
     * enableDragShowMagnifier does the same for whole-body drags. Both are off by default.
     */
    public static boolean enableZoomShowMagnifier = false;
    public static boolean enableDragShowMagnifier = false;

    private KMPDFCircleAnnotation kmpdfCircleAnnotation;
    private Paint linePaint = new Paint();
    private Paint fillPaint = new Paint();
    private RectF drawRect = new RectF();
    private KMBorderStyle borderStyle;
    private float lineWidth;

    private float frameLineWidth;
    private Paint framePaint;
    private Paint nodePaint;
    private int frameColor = Color.parseColor("#48B7F7");

    /**
     * Size in pixels (20dp) of each square corner hit zone and of the margin added around the
     * focused annotation for touch detection.
     */
    private float TOUCHBOUNDS;
    /**
     * Radius in pixels (4dp) of the filled dots drawn on the corner handles.
     */
    private float RADIUS;

    private float oldRawX;
    private float oldRawY;
    private AnnotationDragHelper.DragMode dragMode;
    private KMWorker.Job<Boolean> updateAnnotAttrTask;

    /**
     * These rectangles are rebuilt on every focused draw and then read by onTouchEvent. Until the
     * first focused draw they stay empty, and RectF.contains on an empty rectangle is false, so
     * ACTION_DOWN is rejected.
     */
    private RectF focusedAnnotationDrawArea = new RectF();
    private RectF focusedDrawRect = new RectF();
    private RectF left_top_node = new RectF();
    private RectF right_top_node = new RectF();
    private RectF left_bottom_node = new RectF();
    private RectF right_bottom_node = new RectF();

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFCircleAnnotation kmpdfCircleAnnotation) {
        super.onInit(readerView, pageView, kmpdfPage, kmpdfCircleAnnotation);
        this.kmpdfCircleAnnotation = kmpdfCircleAnnotation;

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        frameLineWidth = KMScreenUtils.dp2px(readerView.getContext(), 1);

        TOUCHBOUNDS = KMScreenUtils.dp2px(readerView.getContext(), 20);
        RADIUS = KMScreenUtils.dp2px(readerView.getContext(), 4);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);

        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dash pattern of 10 px on and 8 px off for the selection frame.
        framePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public KMPDFCircleAnnotation onGetAnnotation() {
        return kmpdfCircleAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        if (readerView == null || pageView == null) {
            return;
        }

        RectF size = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (size.isEmpty()) {
            return;
        }

        if (readerView == null) {
            return;
        }

        // Converts the annotation's page rectangle into view coordinates at the page's unzoomed
        // size; onDraw applies the zoom scale later.
        area.set(kmpdfPage.convertRectFromPage(readerView.isCropMode(), size.width(), size.height(), kmpdfCircleAnnotation.getRect()));

        int lineColor = kmpdfCircleAnnotation.getLineColor();
        // A color of 0 means no stroke: alpha is forced to 0 so drawOval paints nothing visible.
        // Otherwise setColor is followed by setAlpha, so the annotation's own alpha overrides the
        // color's alpha byte.
        if (lineColor != 0) {
            linePaint.setColor(lineColor);
            linePaint.setAlpha(kmpdfCircleAnnotation.getLineAlpha());
        } else {
            linePaint.setAlpha(0);
        }
        lineWidth = kmpdfCircleAnnotation.getLineWidth();

        borderStyle = kmpdfCircleAnnotation.getBorderStyle();
        if (borderStyle != null) {
            // A style other than solid or dashed leaves the paint's existing style and path effect
            // unchanged.
            switch (borderStyle.getStyle()) {
                case Border_Solid:
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setPathEffect(null);
                    break;
                case Border_Dashed:
                    float[] dashArr = borderStyle.getDashArr();
                    // DashPathEffect needs an even count of at least two entries, alternating on
                    // and off lengths. For example, {6, 3} gives a dashed line, while {6} or an
                    // empty array falls back to a solid stroke.
                    if (dashArr.length > 0 && dashArr.length % 2 == 0) {
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setPathEffect(new DashPathEffect(dashArr, 0));
                    } else {
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setPathEffect(null);
                    }
                    break;
                default:
                    break;
            }
            // When a border style is present, its width overrides the plain line width read above.
            lineWidth = borderStyle.getBorderWidth();
        }

        int fillColor = kmpdfCircleAnnotation.getBgColor();
        if (fillColor != 0) {
            fillPaint.setColor(fillColor);
            fillPaint.setAlpha(kmpdfCircleAnnotation.getBgAlpha());
        } else {
            fillPaint.setAlpha(0);
        }
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // drawRect is the annotation area scaled to the current zoom; area itself stays in
        // unzoomed units.
        KMMathUtils.scaleRectF(area, drawRect, scale);

        if (isFocused()) {
            focusedDrawRect.set(drawRect);
            focusedAnnotationDrawArea.set(
                    focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS
            );
            // Each corner node is a TOUCHBOUNDS-sized square lying just outside the matching
            // corner of the annotation, so handles never overlap the shape.
            left_top_node.set(//左上角
                    focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.left,
                    focusedDrawRect.top);
            right_top_node.set(//右上角
                    focusedDrawRect.right,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.top);
            left_bottom_node.set(//左下角
                    focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.bottom,
                    focusedDrawRect.left,
                    focusedDrawRect.bottom + TOUCHBOUNDS);
            right_bottom_node.set(//右下角
                    focusedDrawRect.right,
                    focusedDrawRect.bottom,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);

            // The frame runs through the centers of the corner squares, half of TOUCHBOUNDS
            // outside the shape. With drawRect (100,100,200,200) and TOUCHBOUNDS 20, the frame is
            // (90,90,210,210), the handle dots sit on its corners, and the touch area is
            // (80,80,220,220).
            focusedDrawRect.set(
                    left_top_node.centerX(),
                    left_top_node.centerY(),
                    right_bottom_node.centerX(),
                    right_bottom_node.centerY());

            canvas.drawRect(focusedDrawRect, framePaint);

            if (isScaleEnabled()) {
                canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
            }
        }

        // lineWidth is kept in unzoomed units, so it is multiplied by the zoom here. The fill is
        // drawn first so the outline stays on top.
        linePaint.setStrokeWidth(lineWidth * scale);
        canvas.drawOval(drawRect, fillPaint);
        canvas.drawOval(drawRect, linePaint);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // If the tap is inside but the annotation cannot take focus, it returns false and leaves
        // the current focus state untouched. A tap outside always clears focus.
        if (area != null && area.contains(x, y)) {
            if (!checkFocusable()) {
                return false;
            }
            setFocused(true);
            showContextMenu(readerView, pageView, area);
        } else {
            setFocused(false);
        }

        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float scale = 1f;
        if (pageView != null) {
            scale = pageView.getScaleValue();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Hit testing uses the expanded area stored by the last focused draw, so touches
                // within TOUCHBOUNDS of the shape, including the corner handles, also start a
                // drag.
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    dragMode = AnnotationDragHelper.touchOnNode(event.getX(),
                            event.getY(), left_top_node,
                            right_top_node,
                            left_bottom_node,
                            right_bottom_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();

                    // With scaling disabled, a touch on any corner handle is declined so no resize
                    // can begin. A touch on the body still continues as a move.
                    if (!isScaleEnabled()) {
                        switch (dragMode) {
                            case LEFT_TOP:
                            case LEFT_BOTTOM:
                            case RIGHT_TOP:
                            case RIGHT_BOTTOM:
                                return false;
                        }
                    }
                    dismissContextMenu(readerView);
                    if (readerView != null) {
                        // Cancels any pending write-back from an earlier drag so it cannot
                        // overwrite the rectangle that is about to change.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }

                    if ((dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier)
                            || (dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                } else {
                    return false;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Raw screen deltas are divided by the zoom to get unzoomed view units. For
                // example, a 30 px finger move at scale 2 shifts the area by 15. The old raw
                // position is updated after each move, so each delta is incremental.
                float tx = (event.getRawX() - oldRawX) / scale;
                float ty = (event.getRawY() - oldRawY) / scale;
                AnnotationDragHelper.translateAnnotation(kmpdfCircleAnnotation, area, dragMode, tx, ty, scale, isKeepingAspectRatio);
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }

                if ((dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier)
                        || (dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                }

                break;
            case MotionEvent.ACTION_UP:
                // Commits the new rectangle in the background and shows the context menu again.
                // ACTION_CANCEL commits the same way but shows no menu.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                dismissMagnifierWindow();
                break;
            case MotionEvent.ACTION_CANCEL:
                updateAnnotAttr();
                dismissMagnifierWindow();
                break;
        }

        return true;
    }

    private void updateAnnotAttr() {
        if (readerView != null) {
            // Only the latest change is written, because any still-queued job is cancelled before
            // the new one is enqueued.
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new UpdateAnnotAttrJob() {
                @Override
                public Boolean doInBackground() {
                    if (readerView == null
                            || pageView == null
                            || kmpdfPage == null
                            || !kmpdfPage.isValid()
                            || dragArea == null || dragArea.isEmpty()
                            || kmpdfCircleAnnotation == null
                            || !kmpdfCircleAnnotation.isValid()) {
                        return false;
                    }

                    RectF size = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (size.isEmpty()) {
                        return false;
                    }

                    // Maps the dragged view rectangle back to page coordinates at the unzoomed
                    // page size, the inverse of the conversion in onAnnotAttrChange.
                    RectF rect = kmpdfPage.convertRectToPage(readerView.isCropMode(), size.width(), size.height(), dragArea);
                    // The appearance is regenerated only after the new rectangle is accepted. The
                    // job reports true only when both steps succeed.
                    if (kmpdfCircleAnnotation.setRect(rect)) {
                        if (kmpdfCircleAnnotation.updateAp()) {
                            return true;
                        }
                    }

                    return false;
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }
}
