/*
 * Draws and edits a PDF checkbox form field over a page view. onAnnotAttrChange copies the
 * widget's rectangle, colors, border width, rotation and styles into the paints and the inherited
 * area, in unzoomed view units. onDraw scales these by zoom and draws a reviewing or focus frame,
 * the square box and, when the box is checked, the check mark. A tap toggles the checked state, or
 * in add-annotation mode focuses the field instead. Dragging feeds clamped deltas to
 * AnnotationDragHelper, and on release a background job writes dragArea back to the widget. onInit
 * must run first because it builds the paints and sets up the reader references.
 */
package com.briribex.kmpdfreader.proxy.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget;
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

public class KMPDFCheckboxWidgetImpl extends KMAnnotImpl<KMPDFCheckboxWidget> {
    /**
     * Divisor for the tick's vertical offset wh; a 60-unit square gives wh = 6.
     */
    private static final float CHECKBOX_CHECK_SPACE_RATIO = 10f;
    private static final float CHECKBOX_CHECK_STROKE_WIDTH = 2f;
    /**
     * Gap in pixels, multiplied by zoom, kept between the tick's ends and the box edge, on top of
     * half the border stroke.
     */
    private static final float CHECKBOX_CHECK_SPACE_PX = 3;
    private KMPDFCheckboxWidget checkboxWidget;
    private KMPDFCheckboxWidget.PSOCheckboxStyle checkboxStyle;
    private KMPDFWidget.PSOCheckStyle checkStyle;
    private Paint linePaint = new Paint();
    private Paint fillPaint = new Paint();
    private Paint checkPaint = new Paint();
    private Paint checkPathPaint = new Paint();
    private float lineWidth;
    /**
     * Reused on every draw: it is first scaled from area, then shrunk to a centered square, so it
     * holds the box's zoomed rectangle only during onDraw.
     */
    private RectF drawRect = new RectF();
    private RectF checkRect = new RectF();
    private int frameColor = Color.parseColor("#48B7F7");
    private float frameLineWidth;
    /**
     * Side of each corner-handle square, and the margin added around the focused box for hit
     * tests; onInit sets it from 20 dp.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;
    private Paint framePaint;
    /**
     * The zoomed box grown by TOUCHBOUNDS on every side. It is set only while the field is
     * focused, so before any focused draw it is empty and ACTION_DOWN returns false.
     */
    private RectF focusedAnnotationDrawArea = new RectF();
    private RectF focusedDrawRect = new RectF();
    /**
     * Handle squares placed just outside each corner of the zoomed box;
     * AnnotationDragHelper.touchOnNode uses them to pick the drag mode.
     */
    private RectF left_top_node = new RectF();
    private RectF right_top_node = new RectF();
    private RectF left_bottom_node = new RectF();
    private RectF right_bottom_node = new RectF();
    private Paint nodePaint;
    /**
     * The pending write-back job, kept so that a new touch or a new commit can cancel it first.
     */
    private KMWorker.Job<Boolean> updateAnnotAttrTask;
    /**
     * Written by onAnnotAttrChange, which updateAnnotAttr runs on the UI thread in onPostExecute.
     */
    private volatile int drawRotation = 0;
    /**
     * Last raw screen position. It is refreshed on each move, so each delta covers one event
     * rather than the whole drag since touch-down.
     */
    private float oldRawX, oldRawY;
    private AnnotationDragHelper.DragMode dragMode = AnnotationDragHelper.DragMode.TAP_RECT;
    /**
     * Shared by the tick and the diamond, and reset before each use.
     */
    private Path path = new Path();

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFCheckboxWidget checkboxWidget) {
        super.onInit(readerView, pageView, kmpdfPage, checkboxWidget);
        this.checkboxWidget = checkboxWidget;

        // Only styles and anti-aliasing are fixed here; colors come from onAnnotAttrChange and
        // stroke widths are set in onDraw.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        checkPaint.setStyle(Paint.Style.FILL);
        checkPaint.setAntiAlias(true);
        checkPathPaint.setStyle(Paint.Style.STROKE);
        checkPathPaint.setAntiAlias(true);

        frameLineWidth = KMScreenUtils.dp2px(readerView.getContext(), 1);
        TOUCHBOUNDS = KMScreenUtils.dp2px(readerView.getContext(), 20);
        RADIUS = KMScreenUtils.dp2px(readerView.getContext(), 4);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dashes 10 px long with 8 px gaps, in canvas units, for the focus frame.
        framePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));

        // reviewingPaint is inherited; onDraw replaces this stroke width with 3 × zoom on every
        // reviewing draw.
        reviewingPaint = new Paint();
        reviewingPaint.setAntiAlias(true);
        reviewingPaint.setStyle(Paint.Style.STROKE);
        reviewingPaint.setColor(Color.BLACK);
        reviewingPaint.setStrokeWidth(KMScreenUtils.dp2px(readerView.getContext(), 2));
        float radius = KMScreenUtils.dp2px(readerView.getContext(), 3);
        PathEffect pathEffect = new CornerPathEffect(radius);
        reviewingPaint.setPathEffect(pathEffect);

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onAnnotAttrChange() {
        if(readerView == null) return;
        if(pageView == null) return;

        // An empty unzoomed page size means the page has no layout yet, so the method returns and
        // leaves area and the paints as they were.
        RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if(pageNoZoomSize.isEmpty()) return;

        // area is kept in unzoomed view units; onDraw multiplies it by zoom.
        RectF convertRect = kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), checkboxWidget.getRect());
        area.set(convertRect);

        int borderRGBColor = checkboxWidget.getWidgetBorderRGBColor();
        // A zero border color only zeroes the alpha and keeps the earlier color; a later nonzero
        // color restores full alpha, because setColor replaces the alpha too.
        if(borderRGBColor != 0){
            linePaint.setColor(borderRGBColor);
        }
        else{
            linePaint.setAlpha(0);
        }
        lineWidth = checkboxWidget.getBorderWidth();

        int widgetBg = checkboxWidget.getWidgetBgRGBColor();
        if(widgetBg != 0){
            fillPaint.setColor(widgetBg);
            // Transparency from 0 to 1 becomes an alpha from 0 to 255; 0.5 gives 127, because the
            // cast truncates.
            fillPaint.setAlpha((int)(checkboxWidget.getFilledTransparency() * 255));
        }
        else{
            fillPaint.setAlpha(0);
        }

        int widgetCheckColor = checkboxWidget.getWidgetCheckColor();
        // A zero check color falls back to black for both the filled marks and the stroked marks.
        if(widgetCheckColor != 0){
            checkPaint.setColor(widgetCheckColor);
            checkPathPaint.setColor(widgetCheckColor);
        }
        else{
            checkPaint.setColor(Color.BLACK);
            checkPathPaint.setColor(Color.BLACK);
        }

        int pageRot = kmpdfPage.getRotation();
        // A widget without an appearance stream takes the page rotation as its own, which makes
        // drawRotation 0.
        int apRot = checkboxWidget.hasAp()?checkboxWidget.getApRotation():pageRot;

        // The difference is kept non-negative: page 90 with AP 270 gives 90 + 360 − 270 = 180, and
        // page 270 with AP 0 gives 270. The modulo folds any result of 360 or more back into
        // range.
        if(pageRot >= apRot){
            drawRotation = pageRot - apRot;
        }
        else{
            drawRotation = (pageRot + 360) - apRot;
        }
        drawRotation %= 360;

        checkboxStyle = checkboxWidget.getCheckBoxStyle();
        checkStyle = checkboxWidget.getWidgetCheckStyle();
    }

    @Override
    public KMPDFCheckboxWidget onGetAnnotation() {
        return checkboxWidget;
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float zoom) {
        KMMathUtils.scaleRectF(area, drawRect, zoom);

        // The reviewing outline sits outside the box by half of (lineWidth + 3), plus 6, all times
        // zoom: lineWidth 1 at zoom 2 gives 4 + 12 = 16 px. The corner handles are zeroed so that
        // none from an earlier focused draw stays in place.
        if(isReviewing()){
            reviewingPaint.setStrokeWidth(3f * zoom);
            focusedDrawRect.set(drawRect);
            float inset = 0.5f * zoom * (lineWidth + 3f) + zoom * 6f;
            focusedDrawRect.set(focusedDrawRect.left - inset, focusedDrawRect.top - inset, focusedDrawRect.right + inset, focusedDrawRect.bottom + inset);
            canvas.drawRect(focusedDrawRect, reviewingPaint);
            left_top_node.set(0, 0, 0, 0);
            right_top_node.set(0, 0, 0, 0);
            left_bottom_node.set(0, 0, 0, 0);
            right_bottom_node.set(0, 0, 0, 0);

            drawReviewingHint(context, canvas, focusedDrawRect, zoom);
        }
        else if(isFocused()){
            Paint paint = framePaint;
            focusedDrawRect.set(drawRect);
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);
            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.left, focusedDrawRect.top);
            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.top);
            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom, focusedDrawRect.left, focusedDrawRect.bottom + TOUCHBOUNDS);
            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);

            // Each handle's center lies TOUCHBOUNDS/2 outside its corner, so the dashed frame is
            // the box grown by half of TOUCHBOUNDS; with TOUCHBOUNDS at 40 px the frame sits 20 px
            // out.
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(), right_bottom_node.centerY());
            canvas.drawRect(focusedDrawRect, paint);

            // Handle circles are drawn only when scaling is on, which matches ACTION_DOWN refusing
            // corner drags otherwise.
            if(isScaleEnabled()){
                canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
            }
        }

        // The frames above used the full rectangle, but the box uses a centered square on its
        // shorter side: 100×60 gives space 20, so the square is 60×60, starting at left + 20.
        if(drawRect.width() > drawRect.height()){
            float space = (drawRect.width() - drawRect.height()) / 2f;
            drawRect.left += space;
            drawRect.right -= space;
        }
        else{
            float space = (drawRect.height() - drawRect.width()) / 2f;
            drawRect.top += space;
            drawRect.bottom -= space;
        }

        // Only the TICK and CIRCLE styles draw a box outline and fill; for any other style, or
        // null, no box is drawn, though the check mark may still appear.
        if(checkboxStyle != null){
            switch (checkboxStyle){
                case PSO_CHECKBOX_TICK:
                    canvas.drawRect(drawRect, fillPaint);
                    linePaint.setStrokeWidth(lineWidth * zoom);
                    canvas.drawRect(drawRect, linePaint);
                    break;
                case PSO_CHECKBOX_CIRCLE:
                    canvas.drawOval(drawRect, fillPaint);
                    linePaint.setStrokeWidth(lineWidth * zoom);
                    canvas.drawOval(drawRect, linePaint);
                    break;
            }
        }

        // Only the mark is rotated, by drawRotation about the square's center. restore runs before
        // the required sign and the warning icon so that they stay upright.
        canvas.save();
        canvas.rotate(drawRotation, drawRect.centerX(), drawRect.centerY());
        if(checkStyle != null && checkboxWidget.isChecked()){
            // For a 60-unit square, wh = 6 and half = 10, so checkRect is a 20×20 square at the
            // center.
            float wh = drawRect.width() / CHECKBOX_CHECK_SPACE_RATIO;
            float half = drawRect.width() / 6f;
            checkRect.set(drawRect.centerX() - half, drawRect.centerY() - half, drawRect.centerX() + half, drawRect.centerY() + half);

            if(checkboxStyle != null && checkboxStyle == KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_CIRCLE){
                canvas.drawOval(checkRect, checkPaint);
            }
            else{
                switch (checkStyle){
                    case PSO_CK_Check:
                        // The tick runs from the left edge down to near the bottom-center, then up
                        // to the top-right corner. Each end stays strokeWidth/2 + 3·zoom inside
                        // the box to clear the border. The tick's own stroke is a fixed 2 px and
                        // does not scale with zoom.
                        float strokeWidth = lineWidth * zoom;
                        checkPathPaint.setStrokeWidth(2f);
                        path.reset();
                        path.moveTo(drawRect.left + strokeWidth / 2f + CHECKBOX_CHECK_SPACE_PX * zoom, drawRect.centerY() + wh);
                        path.lineTo(drawRect.centerX() - wh, drawRect.bottom - strokeWidth / 2f - CHECKBOX_CHECK_SPACE_PX * zoom);
                        path.lineTo(drawRect.right - strokeWidth / 2f - CHECKBOX_CHECK_SPACE_PX * zoom, drawRect.top + strokeWidth / 2f + CHECKBOX_CHECK_SPACE_PX * zoom);
                        canvas.drawPath(path, checkPathPaint);
                        break;
                    case PSO_CK_Cross:
                        // The cross's stroke is one eighth of the mark's width, so a 20-unit mark
                        // gets a stroke of 2.5.
                        checkPathPaint.setStrokeWidth(checkRect.width() / 8f);
                        canvas.drawLine(checkRect.left, checkRect.bottom, checkRect.right, checkRect.top, checkPathPaint);
                        canvas.drawLine(checkRect.left, checkRect.top, checkRect.right, checkRect.bottom, checkPathPaint);
                        break;
                    case PSO_CK_Circle:
                        canvas.drawOval(checkRect, checkPaint);
                        break;
                    case PSO_CK_Square:
                        canvas.drawRect(checkRect, checkPaint);
                        break;
                    case PSO_CK_Diamond:
                        // Filled with a FILL paint, so the open four-point path is closed when it
                        // is drawn.
                        path.reset();
                        path.moveTo(checkRect.centerX(), checkRect.top);
                        path.lineTo(checkRect.right, checkRect.centerY());
                        path.lineTo(checkRect.centerX(), checkRect.bottom);
                        path.lineTo(checkRect.left, checkRect.centerY());
                        canvas.drawPath(path, checkPaint);
                        break;
                }
            }
        }

        canvas.restore();
        drawRequiredSign(canvas, area, zoom);
        drawWarningIcon(canvas, area, zoom);
    }

    @Override
    public boolean onSingleTapUp(float tapX, float tapY) {
        // A tap outside area, or on a field that cannot take focus, is left unconsumed for other
        // annotations.
        if(area == null || !area.contains(tapX, tapY)) return false;
        if(!checkFocusable()) return false;

        if(checkboxWidget != null &&
                readerView != null && readerView instanceof KMPDFReaderView){
            KMPDFReaderView kmReaderView = (KMPDFReaderView)readerView;
            // In add-annotation mode, when this widget's annotation type and form type are the
            // focused ones, a tap focuses the field instead of toggling it.
            if(kmReaderView.getTouchMode() == KMPDFReaderView.TouchMode.ADD_ANNOT &&
                    kmReaderView.getCurrentFocusedType() == checkboxWidget.getType() &&
                    kmReaderView.getCurrentFocusedFormType() == checkboxWidget.getWidgetType()){
                return onSingleTapUpForEditMode(tapX, tapY);
            }
        }

        // A tap on an invalid widget, or one with no page view, is consumed without changing the
        // checked state.
        if(checkboxWidget == null ||
                !checkboxWidget.isValid() ||
                pageView == null){
            return true;
        }

        // The order is toggle, then regenerate the appearance, then re-read attributes (rotation
        // depends on the appearance), then redraw.
        checkboxWidget.setChecked(!checkboxWidget.isChecked());
        KMWidgetUtils.updateFormAp(checkboxWidget);
        onAnnotAttrChange();
        pageView.invalidate();

        return true;
    }

    private boolean onSingleTapUpForEditMode(float downX, float downY){
        // Returns the focus state that results, so a tap outside clears focus and reports false.
        if(area == null || !area.contains(downX, downY)) {
            setFocused(false);
            return isFocused();
        }

        if(!checkFocusable()) return false;

        setFocused(true);
        showContextMenu(readerView, pageView, area);

        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to a zoom of 1 when there is no page view, so the divisions below stay
        // defined.
        float zoom = pageView!=null?pageView.getScaleValue():1;

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // The gesture is claimed only when it starts inside the focused hit area.
                if(focusedAnnotationDrawArea == null ||
                        !focusedAnnotationDrawArea.contains(event.getX(),
                                event.getY())){
                    return false;
                }

                dragMode = AnnotationDragHelper.touchOnNode(
                        event.getX(), event.getY(),
                        left_top_node, right_top_node,
                        left_bottom_node, right_bottom_node);

                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                // With scaling off, a press on a corner handle gives up the gesture; other drag
                // modes carry on as moves.
                if(!isScaleEnabled()){
                    switch (dragMode){
                        case LEFT_TOP:
                        case LEFT_BOTTOM:
                        case RIGHT_TOP:
                        case RIGHT_BOTTOM:
                            return false;
                    }
                }

                // Hides the menu during the drag and cancels any pending write, so an older
                // rectangle cannot land after this drag begins.
                dismissContextMenu(readerView);

                if(readerView != null){
                    readerView.cancelJob(updateAnnotAttrTask);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Raw screen deltas are divided by zoom into unzoomed units: 40 px at zoom 2
                // becomes 20.
                float dx = (event.getRawX() - oldRawX) / zoom;
                float dy = (event.getRawY() - oldRawY) / zoom;

                if(checkboxWidget != null){
                    // Left-edge drags shrink the width by dx: with w 30, minWidth 20 and dx 15, dx
                    // is cut to 10, leaving 20. Right-edge drags grow it by dx, so dx −15 becomes
                    // −10. The labeled break leaves the if block once a case has been handled.
                    checkMinWidth:if(minWidth > 0){
                        float w = area.width();
                        switch (dragMode){
                            case LEFT_TOP:
                            case LEFT_BOTTOM:
                                if(w - dx < minWidth){
                                    dx = w - minWidth;
                                }
                                break checkMinWidth;
                            case RIGHT_TOP:
                            case RIGHT_BOTTOM:
                                if(w + dx < minWidth){
                                    dx = minWidth - w;
                                }
                                break checkMinWidth;
                        }
                    }
                    // The same clamp applies to height: top-edge drags subtract dy and bottom-edge
                    // drags add it.
                    checkMinHeight:if(minHeight > 0){
                        float h = area.height();
                        switch (dragMode){
                            case LEFT_TOP:
                            case RIGHT_TOP:
                                if(h - dy < minHeight){
                                    dy = h - minHeight;
                                }
                                break checkMinHeight;
                            case LEFT_BOTTOM:
                            case RIGHT_BOTTOM:
                                if(h + dy < minHeight){
                                    dy = minHeight - h;
                                }
                                break checkMinHeight;
                        }
                    }
                    AnnotationDragHelper.translateAnnotation(checkboxWidget, area, dragMode,
                            dx, dy, zoom, isKeepingAspectRatio);
                }

                // The reference point is refreshed so the next move measures only its own step.
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                if(pageView != null){
                    pageView.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release commits the rectangle and shows the menu again; ACTION_CANCEL below
                // commits without showing the menu.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                break;
            case MotionEvent.ACTION_CANCEL:
                updateAnnotAttr();
                break;
        }

        return true;
    }

    private void updateAnnotAttr(){
        if(readerView == null) return;
        // Cancels the earlier job so that only the latest rectangle is written.
        readerView.cancelJob(updateAnnotAttrTask);

        updateAnnotAttrTask = new UpdateAnnotAttrJob() {
            @Override
            public Boolean doInBackground() {
                boolean result = false;
                if(readerView == null ||
                        pageView == null ||
                        kmpdfPage == null ||
                        dragArea == null ||
                        dragArea.isEmpty() ||
                        checkboxWidget == null) return result;
                RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if(pageNoZoomSize.isEmpty()) return result;
                // Uses the same crop mode and unzoomed page size that onAnnotAttrChange passes to
                // convertRectFromPage.
                RectF convertRect = kmpdfPage.convertRectToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), dragArea);
                // The && short-circuits, so updateFormAp is skipped when setRect fails; the result
                // is true only when both calls succeed.
                if(checkboxWidget.setRect(convertRect) && checkboxWidget.updateFormAp()){
                    result = true;
                }
                return result;
            }
        };

        readerView.equeueJob(updateAnnotAttrTask);
    }
}
