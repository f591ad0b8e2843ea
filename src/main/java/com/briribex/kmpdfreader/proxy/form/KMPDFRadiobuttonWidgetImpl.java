/*
 * Draws and edits a PDF radio-button form widget on a page view. onInit sets up the paints, and
 * onAnnotAttrChange reads the widget's rect, colours, check style and rotation into fields. onDraw
 * paints from those fields, plus a dashed frame with corner nodes while the widget is focused. A
 * tap either toggles the checked state or, in add-annotation mode for this widget type, focuses it
 * and shows the context menu. Touch drags move or resize the area, and on release a background job
 * writes the new rect back to the page and regenerates the appearance stream.
 */
package com.briribex.kmpdfreader.proxy.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.form.KMPDFRadiobuttonWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.proxy.AnnotationDragHelper;
import com.briribex.kmpdfreader.proxy.KMAnnotImpl;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMScreenUtils;
import com.briribex.kmpdfreader.utils.KMWidgetUtils;
import com.briribex.kmpdfreader.utils.KMWorker;

public class KMPDFRadiobuttonWidgetImpl extends KMAnnotImpl<KMPDFRadiobuttonWidget> {
    private KMPDFRadiobuttonWidget radiobuttonWidget;
    private KMWorker.Job<Boolean> updateAnnotAttrTask;

    private Paint linePaint = new Paint(),
            fillPaint = new Paint(),
            checkPaint = new Paint(),   // 用于实心选中标记
            checkPathPaint = new Paint(); // 用于线条选中标记
    /**
     * drawRect is rebuilt on every onDraw from area times scale and then trimmed to a square;
     * checkRect is the inset mark area derived from it.
     */
    private RectF drawRect = new RectF(), checkRect = new RectF();  // 用于绘制圆形或方形状态的大小
    private float lineWidth;
    private KMPDFWidget.PSOCheckStyle checkStyle;

    /**
     * Shared colour for the dashed focus frame and the four corner node dots.
     */
    private int frameColor = Color.parseColor("#48B7F7");
    private Paint framePaint;
    private Paint nodePaint;
    private float frameLineWidth;
    /**
     * Size in pixels of each corner node square, and how far the touchable focus area extends past
     * the widget on every side.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;

    /**
     * Raw screen coordinates of the previous touch event, so ACTION_MOVE can apply only the change
     * since the last event.
     */
    private float oldRawX;
    private float oldRawY;

    /**
     * These rectangles are only refreshed in onDraw while focused; onTouchEvent hit-tests against
     * whatever values they last held.
     */
    private RectF focusedAnnotationDrawArea = new RectF();
    private RectF focusedDrawRect = new RectF();
    private RectF left_top_node = new RectF();
    private RectF right_top_node = new RectF();
    private RectF left_bottom_node = new RectF();
    private RectF right_bottom_node = new RectF();

    /**
     * Set in onAnnotAttrChange and read in onDraw; volatile makes a write from one thread visible
     * to readers on another.
     */
    private volatile int drawRotation = 0;
    private AnnotationDragHelper.DragMode dragMode = AnnotationDragHelper.DragMode.TAP_RECT;

    private Path path = new Path();

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFRadiobuttonWidget annotation) {
        super.onInit(readerView, pageView, kmpdfPage, annotation);

        this.radiobuttonWidget = annotation;

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        checkPaint.setStyle(Paint.Style.FILL);
        checkPaint.setAntiAlias(true);

        checkPathPaint.setStyle(Paint.Style.STROKE);
        checkPathPaint.setAntiAlias(true);

        // Frame width, touch bounds and node radius are converted from dp to pixels once, so they
        // stay the same screen size at every zoom level.
        frameLineWidth = KMScreenUtils.dp2px(readerView.getContext(), 1);
        TOUCHBOUNDS = KMScreenUtils.dp2px(readerView.getContext(), 20);
        RADIUS = KMScreenUtils.dp2px(readerView.getContext(), 4);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        framePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));  // 线和虚线的长度分别是 10, 8

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onAnnotAttrChange() {
        // Until the view and page are attached, or the page has a non-empty unzoomed size, there
        // is nothing to map the PDF rect onto, so the cached attributes are left unchanged.
        if (readerView == null || pageView == null) {
            return;
        }

        final RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }

        // area holds the widget rect in unzoomed view coordinates, taking crop mode into account;
        // onDraw scales it by the current zoom.
        area.set(kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), radiobuttonWidget.getRect()));
        int strokeColor = radiobuttonWidget.getWidgetBorderRGBColor();
        // A colour of 0 means no border, so the stroke is made fully transparent instead of being
        // drawn black.
        if (strokeColor != 0) {
            linePaint.setColor(strokeColor);
        } else {
            linePaint.setAlpha(0);
        }
        lineWidth = radiobuttonWidget.getBorderWidth();

        int fillColor = radiobuttonWidget.getWidgetBgRGBColor();
        if (fillColor != 0) {
            fillPaint.setColor(fillColor);
            // Filled transparency is a 0..1 fraction mapped to 0..255 alpha, for example 0.5 gives
            // 127. It is applied after setColor because setColor replaces the alpha.
            fillPaint.setAlpha((int) (radiobuttonWidget.getFilledTransparency() * 255));
        } else {
            fillPaint.setAlpha(0);
        }

        int checkColor = radiobuttonWidget.getWidgetCheckColor();
        // With no check colour set, the mark falls back to black so a checked state is still
        // visible.
        if (checkColor != 0) {
            checkPaint.setColor(checkColor);
            checkPathPaint.setColor(checkColor);
        } else {
            checkPaint.setColor(Color.BLACK);
            checkPathPaint.setColor(Color.BLACK);
        }


        int degree = kmpdfPage.getRotation(); // 页面自身的旋转角度
        // Without an appearance stream the widget rotation is taken as equal to the page rotation,
        // which makes drawRotation 0.
        int apRotation = radiobuttonWidget.hasAp() ? radiobuttonWidget.getApRotation() : degree; // ap的默认旋转角度

        // 计算绘制时候的旋转, 确保当页面旋转后(含有ap的），依然匹配页面自身的角度
        if (degree >= apRotation) {
            // This is the clockwise difference from the appearance rotation to the page rotation,
            // kept in 0..359. For page 90 and appearance 270 it is 90+360-270 = 180; for page 270
            // and appearance 90 it is 270-90 = 180; for equal values it is 0.
            drawRotation = degree - apRotation;
        } else {
            drawRotation = (degree + 360) - apRotation;
        }
        drawRotation %= 360;

        // 记下状态
        checkStyle = radiobuttonWidget.getWidgetCheckStyle();
    }

    @Override
    public KMPDFRadiobuttonWidget onGetAnnotation() {
        return radiobuttonWidget;
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {

        // 获取需要绘制的frame范围
        KMMathUtils.scaleRectF(area, drawRect, scale);

        // 绘制framing
        if (isFocused()) {
            // The four corner nodes are TOUCHBOUNDS squares sitting just outside drawRect's
            // corners. The dashed frame then runs through their centres, which is drawRect grown
            // by TOUCHBOUNDS/2 on every side.
            focusedDrawRect.set(drawRect);
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);
            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.left, focusedDrawRect.top);
            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.top);
            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom, focusedDrawRect.left, focusedDrawRect.bottom + TOUCHBOUNDS);
            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(), right_bottom_node.centerY());
            canvas.drawRect(focusedDrawRect, framePaint);

            // The nodes are still laid out when scaling is off, because onTouchEvent uses them to
            // detect and refuse corner drags.
            if (isScaleEnabled()) {
                // 绘制四个圆点
                canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
            }
        }

        // 为了让绘制出来的方形或圆形是正方和正圆
        if (drawRect.width() > drawRect.height()) {
            // The longer side is trimmed equally on both ends around the centre. For example 60x40
            // gives an offset of 10, leaving a 40x40 box from left+10 to right-10.
            final float offset = (drawRect.width() - drawRect.height()) / 2.0F;
            drawRect.left += offset;
            drawRect.right -= offset;
        } else {
            final float offset = (drawRect.height() - drawRect.width()) / 2.0F;
            drawRect.top += offset;
            drawRect.bottom -= offset;
        }

        // 绘制边框和背景
        linePaint.setStrokeWidth(lineWidth * scale);
        // A circle check style also gives the widget a round outline; every other style, including
        // null, uses a square outline.
        if (checkStyle != null && checkStyle == KMPDFWidget.PSOCheckStyle.PSO_CK_Circle) {
            // 绘制圆形
            canvas.drawOval(drawRect, fillPaint);
            canvas.drawOval(drawRect, linePaint);
        } else {
            // 绘制方形
            canvas.drawRect(drawRect, fillPaint);
            canvas.drawRect(drawRect, linePaint);
        }

        // 绘制选中标记
        canvas.save();
        // The mark is rotated about the square's centre by drawRotation so it lines up with the
        // page. save/restore limits the rotation to the mark only.
        canvas.rotate(drawRotation, drawRect.centerX(), drawRect.centerY());
        if (checkStyle != null && radiobuttonWidget.isChecked()) {
            // The mark box is inset by a sixth on each side, leaving two thirds of the square. For
            // a 36px square the inset is 6 and the mark box is 24px.
            final float checkRectOffset = drawRect.width() / 6.0F;
            checkRect.set(
                    drawRect.left + checkRectOffset,
                    drawRect.top + checkRectOffset,
                    drawRect.right - checkRectOffset,
                    drawRect.bottom - checkRectOffset
            );
            switch (checkStyle) {

                case PSO_CK_Check:  // √
                    // For a 36px square, checkOffset is 8 and the stroke is 24/8 = 3. The tick
                    // starts 8px above the mark box's bottom-left, dips to 8px right of the left
                    // edge at the bottom, then rises to the top-right corner.
                    final float checkOffset = drawRect.width() * 2.0F / 9.0F;
                    checkPathPaint.setStrokeWidth(checkRect.width() / 8.0F);
                    path.reset();
                    path.moveTo(checkRect.left, checkRect.bottom - checkOffset);
                    path.lineTo(checkRect.left + checkOffset, checkRect.bottom);
                    path.lineTo(checkRect.right, checkRect.top);
                    canvas.drawPath(path, checkPathPaint);
                    break;

                case PSO_CK_Circle:
                    // 绘制实心圆（直径为边框rect的2/3)
                    canvas.drawOval(checkRect, checkPaint);
                    break;

                case PSO_CK_Cross:
                    // ×
                    checkPathPaint.setStrokeWidth(checkRect.width() / 8.0F);
                    canvas.drawLine(checkRect.left, checkRect.bottom, checkRect.right, checkRect.top, checkPathPaint);
                    canvas.drawLine(checkRect.left, checkRect.top, checkRect.right, checkRect.bottom, checkPathPaint);
                    break;

                case PSO_CK_Diamond:    // ◆
                    path.reset();
                    path.moveTo(checkRect.centerX(), checkRect.top);
                    path.lineTo(checkRect.right, checkRect.centerY());
                    path.lineTo(checkRect.centerX(), checkRect.bottom);
                    path.lineTo(checkRect.left, checkRect.centerY());
                    canvas.drawPath(path, checkPaint);
                    break;

                case PSO_CK_Square:
                    // 绘制实心方形（边长为边框rect的2/3)
                    canvas.drawRect(checkRect, checkPaint);
                    break;

                default:
                    break;
            }

        }
        canvas.restore();
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Taps outside the widget are not consumed, so other annotations on the page can handle
        // them.
        if (area == null || !area.contains(x, y)) {
            return false;
        }

        if (!checkFocusable()) {
            return false;
        }

        if (radiobuttonWidget != null && readerView != null && readerView instanceof KMPDFReaderView) {
            KMPDFReaderView kmpdfReaderView = (KMPDFReaderView) readerView;
            // Only in add-annotation mode, with this exact annotation type and form type selected,
            // does a tap focus the widget for editing instead of toggling it.
            if (kmpdfReaderView.getTouchMode() == KMPDFReaderView.TouchMode.ADD_ANNOT &&
                    kmpdfReaderView.getCurrentFocusedType() == radiobuttonWidget.getType() &&
                    kmpdfReaderView.getCurrentFocusedFormType() == radiobuttonWidget.getWidgetType()) {
                return onSingleTapUpForEditMode(x, y);
            }
        }

        if (radiobuttonWidget != null && radiobuttonWidget.isValid() && pageView != null) {
            // Toggling flips only this widget's checked flag. The appearance is then regenerated
            // and onAnnotAttrChange re-reads the widget before the page view repaints.
            radiobuttonWidget.setChecked(!radiobuttonWidget.isChecked());
            KMWidgetUtils.updateFormAp(radiobuttonWidget);  // 更新ap
            onAnnotAttrChange();  // 更新属性
            pageView.invalidate();
        }

        // A tap inside a focusable widget is always consumed, even when the widget is invalid and
        // nothing changes.
        return true;
    }

    /**
     * On a tap inside the area, focuses the widget and shows the context menu for it; otherwise
     * drops focus. It returns the resulting focus state.
     */
    private boolean onSingleTapUpForEditMode(float x, float y) {
        if (area == null || !area.contains(x, y)) {
            setFocused(false);
            return isFocused();
        } else {
            if (!checkFocusable()) {
                return false;
            }

            setFocused(true);
            showContextMenu(readerView, pageView, area);
            return isFocused();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen deltas are divided by this zoom scale so area, which is in unzoomed units,
        // moves by the matching amount.
        float scale = pageView != null ? pageView.getScaleValue() : 1.0f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (focusedAnnotationDrawArea == null || !focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    return false;
                } else {
                    // The touched corner node, if any, decides whether the drag resizes from that
                    // corner; otherwise the widget is moved.
                    dragMode = AnnotationDragHelper.touchOnNode(event.getX(), event.getY(), left_top_node, right_top_node, left_bottom_node, right_bottom_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();

                    // 不允许缩放
                    if (!isScaleEnabled()) {
                        // When scaling is disabled, a touch on a corner node is not consumed, so
                        // only moves can start.
                        switch (dragMode) {
                            case LEFT_TOP:
                            case LEFT_BOTTOM:
                            case RIGHT_TOP:
                            case RIGHT_BOTTOM:
                                return false;
                        }
                    }

                    // 开始拖动时隐藏菜单
                    dismissContextMenu(readerView);
                    // A pending write-back job is cancelled so it cannot store an older rect while
                    // a new drag is under way.
                    if (readerView != null) {
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                float deltaX = (event.getRawX() - oldRawX) / scale;
                float deltaY = (event.getRawY() - oldRawY) / scale;
                if (radiobuttonWidget != null) {
                    AnnotationDragHelper.translateAnnotation(radiobuttonWidget, area, dragMode, deltaX, deltaY, scale, isKeepingAspectRatio);
                }

                // The reference point moves forward on each event, so each translate call receives
                // only the change since the previous event.
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
                // On both release and cancel the final geometry is written back; only a release
                // brings the context menu back.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                break;

            case MotionEvent.ACTION_CANCEL:
                updateAnnotAttr();
                break;
        }

        return true;
    }

    /**
     * Queues a background job that writes the dragged area back into the PDF widget and rebuilds
     * its appearance stream.
     */
    private void updateAnnotAttr() {
        if (readerView == null) {
            return;
        }

        // Any earlier job is cancelled first, so only the latest geometry is written.
        readerView.cancelJob(updateAnnotAttrTask);
        updateAnnotAttrTask = new UpdateAnnotAttrJob() {

            @Override
            public Boolean doInBackground() {
                if (readerView == null ||
                        pageView == null ||
                        kmpdfPage == null ||
                        dragArea == null || dragArea.isEmpty() ||
                        radiobuttonWidget == null) {
                    return false;
                }

                final RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageSize.isEmpty()) {
                    return false;
                }

                // Maps dragArea from unzoomed view coordinates back to PDF page space, the reverse
                // of the mapping in onAnnotAttrChange.
                RectF rect = kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), dragArea);
                // The job succeeds only if the rect is stored and the appearance is then
                // regenerated; if setRect fails, updateFormAp is not called.
                if (radiobuttonWidget.setRect(rect)) {
                    if(radiobuttonWidget.updateFormAp()) {  // 更新ap
                        return true;
                    }
                }
                return false;
            }
        };
        readerView.equeueJob(updateAnnotAttrTask);
    }

}
