/*
 * Renders a PDF square annotation as a filled, stroked rectangle and lets the user select it, move
 * it and, when scaling is enabled, drag its corners. onAnnotAttrChange reads the annotation's
 * rectangle, colours, alphas, border width and dash style into the inherited area and two paints.
 * onDraw scales area by the zoom and, when focused, lays out the touch region, four corner nodes
 * and dashed frame that onTouchEvent later hit-tests. A press picks a drag mode from the node it
 * lands on, moves pass zoom-corrected steps to AnnotationDragHelper, and release or cancel queues
 * a background job that stores the new rectangle and rebuilds the appearance.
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
import com.briribex.kmpdfkit.annotation.KMPDFSquareAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMScreenUtils;
import com.briribex.kmpdfreader.utils.KMWorker;

public class KMPDFSquareAnnotImpl extends KMAnnotImpl<KMPDFSquareAnnotation> {

    private KMPDFSquareAnnotation kmpdfSquareAnnotation;

    /**
     * These paints are reused across attribute changes. Any setting that onAnnotAttrChange does
     * not touch carries over from the previous call, such as the style and path effect for a
     * border style other than dashed or solid.
     */
    private Paint linePaint = new Paint(), fillPaint = new Paint();
    private KMBorderStyle borderStyle;
    /**
     * The border width is kept in unzoomed units, and onDraw multiplies it by the zoom on each
     * frame.
     */
    private float lineWidth;

    private RectF drawRect = new RectF();

    private float frameLineWidth, TOUCHBOUNDS, RADIUS;
    private int frameColor = Color.parseColor("#48B7F7");
    private Paint framePaint, nodePaint;
    private RectF focusedDrawRect = new RectF(), focusedAnnotationDrawArea = new RectF();
    /**
     * Each corner hit box is a TOUCHBOUNDS square just outside one corner of the drawn rectangle.
     * onDraw sets them only while focused, so onTouchEvent tests the boxes from the last focused
     * draw.
     */
    private RectF left_top_node = new RectF(), right_top_node = new RectF(), left_bottom_node = new RectF(), right_bottom_node = new RectF();
    private AnnotationDragHelper.DragMode dragMode = AnnotationDragHelper.DragMode.TAP_RECT;
    private float oldRawX, oldRawY;
    private KMWorker.Job<Boolean> updateAnnotAttrTask;

    /**
     * These are static, so one setting covers every square annotation. The drag flag applies to
     * body drags and the zoom flag to corner drags.
     */
    public static boolean enableDragShowMagnifier, enableZoomShowMagnifier;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFSquareAnnotation annot) {
        super.onInit(readerView, pageView, kmpdfPage, annot);
        kmpdfSquareAnnotation = annot;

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
        framePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public KMPDFSquareAnnotation onGetAnnotation() {
        return kmpdfSquareAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        if (readerView == null || pageView == null) {
            return;
        }

        // The page size at zoom 1 keeps area independent of zoom. An empty size returns before any
        // paint is updated, so colours and widths stay as they were.
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        area.set(kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), kmpdfSquareAnnotation.getRect()));

        int lineColor = kmpdfSquareAnnotation.getLineColor();
        // A colour of 0 means no border, and alpha 0 hides the stroke. setAlpha follows setColor
        // because setColor also replaces the paint's alpha.
        if (lineColor != 0) {
            linePaint.setColor(lineColor);
            linePaint.setAlpha(kmpdfSquareAnnotation.getLineAlpha());
        } else {
            linePaint.setAlpha(0);
        }
        lineWidth = kmpdfSquareAnnotation.getLineWidth();//在onDraw再处理线宽;

        borderStyle = kmpdfSquareAnnotation.getBorderStyle();
        if (borderStyle != null) {
            switch (borderStyle.getStyle()) {
                case Border_Dashed:
                    float[] dashArr = borderStyle.getDashArr();
                    // DashPathEffect needs an even count of at least two intervals. An empty or
                    // odd-length array falls back to a solid stroke.
                    if (dashArr.length > 0 && (dashArr.length % 2 == 0)) {
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setPathEffect(new DashPathEffect(dashArr, 0));
                    } else {
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setPathEffect(null);
                    }
                    break;
                case Border_Solid:
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setPathEffect(null);
                    break;
            }
            // A non-null border style replaces the width read from getLineWidth just above.
            lineWidth = borderStyle.getBorderWidth();
        }

        int bgColor = kmpdfSquareAnnotation.getBgColor();
        // The fill follows the same rule as the border: colour 0 gives a fully transparent fill,
        // and any other colour takes the annotation's own alpha.
        if (bgColor != 0) {
            fillPaint.setColor(bgColor);
            fillPaint.setAlpha(kmpdfSquareAnnotation.getBgAlpha());
        } else {
            fillPaint.setAlpha(0);
        }
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        KMMathUtils.scaleRectF(area, drawRect, scale);

        if (isFocused()) {
            focusedDrawRect.set(drawRect);
            // The touch region is drawRect grown by TOUCHBOUNDS on every side, so it also covers
            // all four corner nodes.
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);
            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.left, focusedDrawRect.top);
            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.top);
            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom, focusedDrawRect.left, focusedDrawRect.bottom + TOUCHBOUNDS);
            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);
            // focusedDrawRect is reused here to run the frame through the node centres,
            // TOUCHBOUNDS/2 outside drawRect. Example: with drawRect (100,100,200,150) and
            // TOUCHBOUNDS 40, the top-left node is (60,60,100,100), the bottom-right node is
            // (200,150,240,190) and the frame is (80,80,220,170).
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(), right_bottom_node.centerY());
            canvas.drawRect(focusedDrawRect, framePaint);
            // Handles are drawn only when scaling is on, matching onTouchEvent refusing corner
            // presses otherwise.
            if (isScaleEnabled()) {
                canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
            }
        }

        // The stroke width scales with zoom. The fill is drawn first so the border stroke is
        // painted over its edge.
        linePaint.setStrokeWidth(lineWidth * scale);
        canvas.drawRect(drawRect, fillPaint);
        canvas.drawRect(drawRect, linePaint);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // x and y are tested against the unzoomed area. A hit on a non-focusable annotation
        // returns false without changing focus, and a miss clears focus and returns false.
        if (area != null && area.contains(x, y)) {
            if (checkFocusable()) {
                setFocused(true);
                showContextMenu(readerView, pageView, area);
            } else {
                return false;
            }
        } else {
            setFocused(false);
        }
        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a pageView there is no zoom to convert steps with, so every event is refused.
        if (pageView == null) {
            return false;
        }
        float scale = pageView.getScaleValue();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    // touchOnNode picks a corner mode when the press lands in one of the node
                    // boxes, or TAP_RECT for the rest of the touch region.
                    dragMode = AnnotationDragHelper.touchOnNode(event.getX(), event.getY(), left_top_node, right_top_node, left_bottom_node, right_bottom_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    // Corner hits are refused when scaling is off, before the menu is dismissed
                    // or any pending save cancelled.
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
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    // Corner drags show the magnifier only with the zoom flag, and body drags only
                    // with the drag flag.
                    if ((dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier) ||
                            (dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                    // A press inside claims the gesture. A press outside returns false without
                    // touching dragMode or the stored position.
                    return true;
                } else {
                    return false;
                }
            case MotionEvent.ACTION_MOVE:
                // Raw deltas divided by the zoom give unzoomed units: 30 px at scale 1.5 is 20.
                // The step, mode, zoom and isKeepingAspectRatio go to AnnotationDragHelper
                // together with area. The stored position is then reset, so each move passes only
                // its own step.
                float tmpX = (event.getRawX() - oldRawX) / scale;
                float tmpY = (event.getRawY() - oldRawY) / scale;
                AnnotationDragHelper.translateAnnotation(kmpdfSquareAnnotation, area, dragMode, tmpX, tmpY, scale, isKeepingAspectRatio);
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                if ((dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier) ||
                        (dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release saves the rectangle and shows the menu again. Cancel also saves the
                // rectangle but shows no menu.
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
        if (readerView == null) {
            return;
        }
        // Cancelling before replacing the task keeps at most one save from this annotation
        // pending.
        readerView.cancelJob(updateAnnotAttrTask);
        updateAnnotAttrTask = new UpdateAnnotAttrJob() {
            @Override
            public Boolean doInBackground() {
                // These checks run again on the worker and return false on the first view, page,
                // dragArea or annotation that is missing, invalid or empty.
                if (readerView == null || pageView == null) {
                    return false;
                }
                if (kmpdfPage == null || !kmpdfPage.isValid()) {
                    return false;
                }
                if (dragArea == null || dragArea.isEmpty()) {
                    return false;
                }
                if (kmpdfSquareAnnotation == null || !kmpdfSquareAnnotation.isValid()) {
                    return false;
                }

                RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageSize.isEmpty()) {
                    return false;
                }
                // This reverses the mapping in onAnnotAttrChange, using the same page size and
                // crop flag.
                RectF newRect = kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), dragArea);
                // setRect runs first and updateAp runs only if it succeeded, because &&
                // short-circuits. The job reports true only when both succeed.
                if (kmpdfSquareAnnotation.setRect(newRect) && kmpdfSquareAnnotation.updateAp()) {
                    return true;
                }
                return false;
            }
        };
        readerView.equeueJob(updateAnnotAttrTask);
    }

}
