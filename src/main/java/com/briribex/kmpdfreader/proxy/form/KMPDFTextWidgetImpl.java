/*
 * Draws a PDF text form field on a page view and lets the user move or resize it by touch.
 * onAnnotAttrChange copies the widget's rect, border, background, font and rotation into `area`,
 * the paints and the text fields, and onDraw depends on those values. onDraw paints the reviewing
 * outline or the focus frame with corner handles in zoomed screen units, then the background,
 * border, highlight and rotated text in unzoomed units, and then the placeholder and overlays. The
 * handle rects and hit area from the last focused draw are what onTouchEvent tests on ACTION_DOWN.
 * Drags change `area` through AnnotationDragHelper, and on ACTION_UP or ACTION_CANCEL a background
 * job writes the rect back to the page and rebuilds the appearance.
 */
package com.briribex.kmpdfreader.proxy.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMTextAlignment;
import com.briribex.kmpdfkit.annotation.KMTextAttribute;
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.proxy.AnnotationDragHelper;
import com.briribex.kmpdfreader.proxy.KMAnnotImpl;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMScreenUtils;
import com.briribex.kmpdfreader.utils.KMTextUtils;
import com.briribex.kmpdfreader.utils.KMWorker;

public class KMPDFTextWidgetImpl extends KMAnnotImpl<KMPDFTextWidget> {
    //region paints
    private Paint bgPaint;
    private Paint paint;
    private Paint linePaint;
    private TextPaint textPaint;
    /**
     * Stroke width, 1dp in pixels, of the dashed focus frame.
     */
    private float frameLineWidth;
    /**
     * Border width taken from the widget; it also pushes the reviewing outline further out.
     */
    private float lineWidth;
    /**
     * 20dp in pixels: the side of each corner handle square and the margin by which the touch area
     * extends past the field.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;
    //endregion
    private boolean drawHighlight = true;

    //region 批注位置
    private final RectF drawRect = new RectF();
    /**
     * Raw screen coordinates of the last touch event; each move is measured from them and then
     * divided by zoom.
     */
    private float oldRawX, oldRawY;
    private KMPDFTextWidget textWidget;
    /**
     * Pending write-back job; it is cancelled before a new one is queued and on each new
     * ACTION_DOWN.
     */
    private KMWorker.Job<Boolean> updateAnnotAttrTask;

    //endregion

    //region 表单域具体属性
    private KMTextAlignment textAlignment;
    private String fontName;
    private float fontSize;
    private boolean isMultiline;
    private int fontColor;
    private String text;
    //endregion

    //region 焦点状态
    private int frameColor = Color.parseColor("#48B7F7");
    private Paint framePaint;
    /**
     * Zoomed field rect grown by TOUCHBOUNDS on every side. It is set only while focused, and
     * ACTION_DOWN is claimed only inside it.
     */
    private RectF focusedAnnotationDrawArea = new RectF();
    private RectF focusedDrawRect = new RectF();
    private Paint nodePaint;
    /**
     * Corner handle squares in zoomed coordinates, each lying just outside one corner of the
     * field; the reviewing branch zeroes them so they cannot be hit.
     */
    private RectF left_top_node = new RectF();
    private RectF right_top_node = new RectF();
    private RectF left_bottom_node = new RectF();
    private RectF right_bottom_node = new RectF();
    /**
     * Angle in degrees, 0 to 359, by which the text is turned, worked out from page rotation and
     * appearance rotation.
     */
    private volatile int drawRotation = 0;
    //endregion

    private AnnotationDragHelper.DragMode dragMode = AnnotationDragHelper.DragMode.TAP_RECT;

    /**
     * An empty string means no placeholder is drawn.
     */
    private String placeholder = "";
    private final Paint placeholderPaint = new Paint();
    private final RectF placeholderRect = new RectF();
    private final Rect placeholderBounds = new Rect();
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    private final Rect textBounds = new Rect();
    /**
     * Padding in unzoomed units; it is multiplied by zoom because the placeholder is drawn after
     * the canvas scale is restored.
     */
    private static final float PLACEHOLDER_PADDING = 6f;

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public void onInit(ReaderView context, PageView pageView, KMPDFPage kmpdfPage, KMPDFTextWidget annotation) {
        // The superclass sets readerView, pageView and kmpdfPage first, since the rest of this
        // class reads them.
        super.onInit(context, pageView, kmpdfPage, annotation);
        textWidget = annotation;

        paint = new Paint();
        // Translucent fill drawn over the field when drawHighlight is set.
        paint.setColor(0x1e0071ee);
        paint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAntiAlias(true);

        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);

        frameLineWidth = KMScreenUtils.dp2px(context.getContext(), 1);
        TOUCHBOUNDS = KMScreenUtils.dp2px(context.getContext(), 20);
        RADIUS = KMScreenUtils.dp2px(context.getContext(), 4);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dashes of 10 px drawn, 8 px skipped.
        framePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));

        // Each reviewing draw replaces this stroke width with 3 * zoom.
        reviewingPaint = new Paint();
        reviewingPaint.setAntiAlias(true);
        reviewingPaint.setStyle(Paint.Style.STROKE);
        reviewingPaint.setColor(Color.BLACK);
        reviewingPaint.setStrokeWidth(KMScreenUtils.dp2px(context.getContext(), 2));
        final float radius = KMScreenUtils.dp2px(context.getContext(), 3);
        final CornerPathEffect cornerPathEffect = new CornerPathEffect(radius);
        reviewingPaint.setPathEffect(cornerPathEffect);

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);

        placeholderPaint.setColor(Color.GRAY);
    }

    @Override
    public KMPDFTextWidget onGetAnnotation() {
        return textWidget;
    }

    @Override
    public void onAnnotAttrChange() {
        // Does nothing until the view is attached, so the old attributes stay in place.
        if (readerView == null || pageView == null) {
            return;
        }
        // Page size at zoom 1. If it is empty the page is not laid out yet and a converted rect
        // would mean nothing.
        final RectF noZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (noZoomSize.isEmpty()) {
            return;
        }
        // `area` holds the field in unzoomed view coordinates. onDraw, hit tests and drags all
        // work on it.
        area.set(kmpdfPage.convertRectFromPage(readerView.isCropMode(), noZoomSize.width(), noZoomSize.height(), textWidget.getRect()));
        //unify the line color
        int color = textWidget.getWidgetBorderRGBColor();
        // A color of 0 counts as no border: alpha is set to 0 to hide the stroke and the previous
        // RGB is kept.
        if (color != 0) {
            linePaint.setColor(color);
        } else {
            linePaint.setAlpha(0);
        }
        lineWidth = textWidget.getBorderWidth();
        linePaint.setStrokeWidth(lineWidth);

        //unify the background color
        color = textWidget.getWidgetBgRGBColor();
        if (color != 0) {
            bgPaint.setColor(color);
            // Alpha is set after setColor because setColor would overwrite it. For example,
            // transparency 0.5 gives (int) 127.5 = 127.
            bgPaint.setAlpha(((int) (textWidget.getFilledTransparency() * 255F)));
        } else {
            bgPaint.setAlpha(0);
        }
        //unify the rotation
        int pageRotation = kmpdfPage.getRotation();
        // Without an appearance stream both angles are equal and the text is not turned. Page 90
        // with appearance 270 gives 90 + 360 - 270 = 180.
        int apRotation = pageRotation;
        if (textWidget.hasAp()) {
            apRotation = textWidget.getApRotation();
        }
        if (pageRotation >= apRotation) {
            drawRotation = pageRotation - apRotation;
        } else {
            drawRotation = pageRotation + 360 - apRotation;
        }
        // Keeps the result below 360 even when a source angle is 360 or more.
        drawRotation = drawRotation % 360;

        //取出并处理表单域具体属性
        this.textAlignment = textWidget.getJustification();
        this.fontName = textWidget.getFontName();
        this.fontSize = textWidget.getFontSize();
        this.isMultiline = textWidget.isMultiLine();
        this.fontColor = textWidget.getFontRGBColor();
        this.text = textWidget.getText();
        // A font name that does not match an inner typeface falls back to the default one.
        Typeface typeface = KMTextAttribute.KMFontNameHelper.getInnerTypeface(readerView.getContext(), fontName);
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        textPaint.setColor(fontColor);
        textPaint.setTypeface(typeface);
        // Text size is set in unzoomed units because onDraw scales the canvas before drawing text.
        textPaint.setTextSize(fontSize);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float zoomFactor) {
        // This first drawRect is zoomed, so the outline and handles drawn before canvas.scale keep
        // their sizes in screen pixels.
        KMMathUtils.scaleRectF(area, drawRect, zoomFactor);
        if (isReviewing()) {
            reviewingPaint.setStrokeWidth(3 * zoomFactor);
            focusedDrawRect.set(drawRect);
            // Pushes the outline clear of the border and adds a gap; at zoom 2 with lineWidth 1 it
            // gives 2 * 4 * 0.5 + 12 = 16 px on each side.
            float offset = zoomFactor * (3 + lineWidth) * 0.5f + zoomFactor * 6f;
            focusedDrawRect.set(
                    focusedDrawRect.left - offset,
                    focusedDrawRect.top - offset,
                    focusedDrawRect.right + offset,
                    focusedDrawRect.bottom + offset
            );
            canvas.drawRect(focusedDrawRect, reviewingPaint);
            // Zeroed handles cannot be hit by touchOnNode, so a field under review cannot be
            // resized by its corners.
            left_top_node.set(0, 0, 0, 0);
            right_top_node.set(0, 0, 0, 0);
            left_bottom_node.set(0, 0, 0, 0);
            right_bottom_node.set(0, 0, 0, 0);
            drawReviewingHint(context, canvas, focusedDrawRect, zoomFactor);
        } else {
            if (isFocused()) {
                final Paint paint = framePaint;
                focusedDrawRect.set(drawRect);
                focusedAnnotationDrawArea.set(
                        focusedDrawRect.left - TOUCHBOUNDS,
                        focusedDrawRect.top - TOUCHBOUNDS,
                        focusedDrawRect.right + TOUCHBOUNDS,
                        focusedDrawRect.bottom + TOUCHBOUNDS);

                left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS,
                        focusedDrawRect.top - TOUCHBOUNDS,
                        focusedDrawRect.left,
                        focusedDrawRect.top
                );
                right_top_node.set(focusedDrawRect.right,
                        focusedDrawRect.top - TOUCHBOUNDS,
                        focusedDrawRect.right + TOUCHBOUNDS,
                        focusedDrawRect.top
                );
                left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS,
                        focusedDrawRect.bottom,
                        focusedDrawRect.left,
                        focusedDrawRect.bottom + TOUCHBOUNDS
                );
                right_bottom_node.set(focusedDrawRect.right,
                        focusedDrawRect.bottom,
                        focusedDrawRect.right + TOUCHBOUNDS,
                        focusedDrawRect.bottom + TOUCHBOUNDS);

                // The dashed frame runs through the handle centers, half TOUCHBOUNDS outside the
                // field. With left 100 and TOUCHBOUNDS 40, the handle spans 60 to 100 and the
                // frame is drawn at 80.
                focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(), right_bottom_node.centerY());
                canvas.drawRect(focusedDrawRect, paint);

                if (isScaleEnabled()) {
                    canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
                    canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
                    canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
                    canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
                }
            }
        }

        // From here to restore, coordinates are unzoomed view units, so drawRect is scaled back by
        // 1.0.
        canvas.save();
        canvas.scale(zoomFactor, zoomFactor);

        KMMathUtils.scaleRectF(area, drawRect, 1.0f);
        canvas.drawRect(drawRect, bgPaint);
        canvas.drawRect(drawRect, linePaint);
        if (drawHighlight) {
            // `paint` here is the highlight field; the local name `paint` exists only inside the
            // focused branch.
            canvas.drawRect(drawRect, paint);
        }
        float textLayoutWidth;
        float hOffset = 0;
        // At 90 or 270 degrees the text runs along the rect height: that is the wrap width of
        // multi-line text and the length that a single line's alignment offset is taken along.
        float textRunLength = (drawRotation == 90 || drawRotation == 270) ? drawRect.height() : drawRect.width();

        // Multi-line text wraps at the run length. Single-line text gets twice its measured width
        // so it never wraps, and when the text is null the width stays very large.
        if (isMultiline) {
            textLayoutWidth = Math.abs(textRunLength);
        } else {
            textLayoutWidth = 2f * 1024 * 1024 * 1024;
            if (null != text) {
                textPaint.getTextBounds(text, 0, text.length(), textBounds);
                textLayoutWidth = 2 * textBounds.width();
            }
            //计算偏移
            switch (textAlignment) {
                case ALIGNMENT_LEFT:
                    hOffset = 0;
                    break;
                case ALIGNMENT_CENTER:
                    // Field 200 wide with text 40 wide: the layout is 80 wide, the offset is 60,
                    // and ALIGN_CENTER puts the text center at 60 + 40 = 100, the field's center.
                    hOffset = 0.5f * (textRunLength - textLayoutWidth);
                    break;
                case ALIGNMENT_RIGHT:
                    // With the same numbers the offset is 120, and ALIGN_OPPOSITE ends the text at
                    // the layout's right edge, which is 200.
                    hOffset = textRunLength - textLayoutWidth;
                    break;
                default:
                    break;
            }
        }
        // Any other alignment value falls through to ALIGN_NORMAL.
        Layout.Alignment alignment;
        switch (textAlignment) {
            case ALIGNMENT_CENTER:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case ALIGNMENT_RIGHT:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            default:
            case ALIGNMENT_LEFT:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
        }
        StaticLayout staticLayout = KMTextUtils.getStaticLayout(text, textPaint, (int) textLayoutWidth, alignment, 1F, 0F, true);
        // A null layout skips the text, but the canvas is still restored to undo the save, and the
        // overlays are still drawn.
        if (staticLayout == null) {//exception
            canvas.restore();
            drawPlaceholder(canvas, area, zoomFactor);
            drawRequiredSign(canvas, area, zoomFactor);
            drawWarningIcon(canvas, area, zoomFactor);
            return;
        }
        // Layout height, used to center single-line text across the field.
        float vOffset = staticLayout.getHeight();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both branches intersect the clip with the field rect, so text running past the field
            // is cut off.
            canvas.clipRect(drawRect);
        } else {
            canvas.clipRect(drawRect, Region.Op.INTERSECT);
        }
        // The origin is moved to the corner the rotated text starts from: top-left at 0, top-right
        // at 90, bottom-right at 180, bottom-left at 270. Single-line text is instead centered
        // across the field by half the layout height, and its alignment offset goes the way the
        // text runs (leftward at 180, upward at 270). Translation must come before rotate so the
        // rotation turns about that corner.
        switch (drawRotation) {
            default:
            case 0:
                canvas.translate(drawRect.left + hOffset, isMultiline ? drawRect.top : drawRect.centerY() - 0.5f * vOffset);
                break;
            case 90:
                canvas.translate(isMultiline ? drawRect.right : vOffset * 0.5f + drawRect.centerX(), drawRect.top + hOffset);
                break;
            case 180:
                canvas.translate(drawRect.right - hOffset, isMultiline ? drawRect.bottom : vOffset * 0.5f + drawRect.centerY());
                break;
            case 270:
                canvas.translate(isMultiline ? drawRect.left : drawRect.centerX() - vOffset * 0.5f, drawRect.bottom - hOffset);
                break;
        }
        // After translation the rotation turns layout x along the run direction, for example
        // downward at 90.
        canvas.rotate(drawRotation);
        staticLayout.draw(canvas);
        //end draw text
        canvas.restore();
        drawPlaceholder(canvas, area, zoomFactor);
        drawRequiredSign(canvas, area, zoomFactor);
        drawWarningIcon(canvas, area, zoomFactor);
    }

    /**
     * Draws only when a placeholder is set and the field text is null or empty, using the field's
     * alignment and font size scaled by zoom.
     */
    private void drawPlaceholder(Canvas canvas, RectF area, float zoom) {
        if (placeholder.isEmpty()) {
            return;
        }
        if (text != null && !text.isEmpty()) {
            return;
        }
        KMMathUtils.scaleRectF(area, placeholderRect, zoom);
        placeholderPaint.setTextSize(fontSize * zoom);
        placeholderPaint.getFontMetrics(fontMetrics);

        // Only multi-line fields split the placeholder on newlines; a single-line field draws it
        // as one line.
        final String[] lines = isMultiline ? placeholder.split("\n") : new String[]{placeholder};
        // Multi-line puts the first line's ascent one padding below the top. Single-line centers
        // the glyph band: with height 40, ascent -14 and descent 4 the baseline is top + 25 and
        // the glyphs span 11 to 29.
        float baseline = isMultiline ?
                placeholderRect.top + PLACEHOLDER_PADDING * zoom - fontMetrics.ascent :
                placeholderRect.top + 0.5f * (placeholderRect.height() - fontMetrics.descent - fontMetrics.ascent);

        canvas.save();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipRect(placeholderRect);
        } else {
            canvas.clipRect(placeholderRect, Region.Op.INTERSECT);
        }
        for (String line : lines) {
            placeholderPaint.getTextBounds(line, 0, line.length(), placeholderBounds);
            float left;
            switch (textAlignment) {
                case ALIGNMENT_RIGHT:
                    left = placeholderRect.right - PLACEHOLDER_PADDING * zoom - placeholderBounds.width();
                    break;
                case ALIGNMENT_LEFT:
                    left = placeholderRect.left + PLACEHOLDER_PADDING * zoom;
                    break;
                default:
                    // Center alignment, and any other value, centers each line across the field.
                    left = placeholderRect.left + 0.5f * (placeholderRect.width() - placeholderBounds.width());
                    break;
            }
            canvas.drawText(line, left, baseline, placeholderPaint);
            // top is negative, so each line moves down by the full bottom - top line height.
            baseline -= fontMetrics.top - fontMetrics.bottom;
        }
        canvas.restore();
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            if (!checkFocusable()) {
                return false;
            }

            if (textWidget != null && readerView != null && readerView instanceof KMPDFReaderView) {
                KMPDFReaderView v = (KMPDFReaderView) readerView;
                // Only in add-annotation mode, with the focused type and form type matching this
                // widget, does the tap take the edit path instead of opening the input box.
                if (v.getTouchMode() == KMPDFReaderView.TouchMode.ADD_ANNOT && v.getCurrentFocusedType() == textWidget.getType()
                        && v.getCurrentFocusedFormType() == textWidget.getWidgetType()) {
                    return onSingleTapUpForEditMode(x, y);
                }
            }

            onTextWidgetFocused();
            return true;
        }
        return false;
    }

    public void setDrawHighlight(boolean b) {
        drawHighlight = b;
    }

    /**
     * 编辑模式下的单击事件
     *
     * @param x 点击位置
     * @param y 点击位置
     * @return 是否拦截事件
     */
    private boolean onSingleTapUpForEditMode(float x, float y) {
        // A tap inside focuses the field and shows the context menu, and a tap outside clears
        // focus; the result reports the new focus state.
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
        // Scale used to turn raw screen movement into unzoomed `area` units.
        float zoom = pageView != null ? pageView.getScaleValue() : 1.0f;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    // touchOnNode picks a corner mode or TAP_RECT for moving the whole field.
                    dragMode = AnnotationDragHelper.touchOnNode(event.getX(), event.getY(), left_top_node, right_top_node, left_bottom_node, right_bottom_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();

                    // When scaling is disabled a corner grab is declined and returns false, so the
                    // gesture is not consumed.
                    if (!isScaleEnabled()) {
                        switch (dragMode) {
                            case LEFT_TOP:
                            case LEFT_BOTTOM:
                            case RIGHT_TOP:
                            case RIGHT_BOTTOM:
                                return false;
                            default:
                                break;
                        }
                    }
                    dismissContextMenu(readerView);

                    if (readerView != null) {
                        // Cancels any write-back still queued from an earlier gesture before this
                        // drag changes `area`.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A 30 px move at zoom 1.5 becomes 20 units.
                float deltaX = (event.getRawX() - oldRawX) / zoom;
                float deltaY = (event.getRawY() - oldRawY) / zoom;
                if (null != textWidget) {
                    // Left handles shrink the width as deltaX grows. With width 100, minWidth 40
                    // and deltaX 80, deltaX is clamped to 60, leaving a width of 40; right handles
                    // clamp a deltaX of -80 to -60 the same way.
                    if (minWidth > 0) {
                        float latestWidth = area.width();
                        switch (dragMode) {
                            case LEFT_TOP:
                            case LEFT_BOTTOM:
                                if (latestWidth - deltaX < minWidth) {
                                    deltaX = latestWidth - minWidth;
                                }
                                break;
                            case RIGHT_TOP:
                            case RIGHT_BOTTOM:
                                if (latestWidth + deltaX < minWidth) {
                                    deltaX = minWidth - latestWidth;
                                }
                                break;
                            case TAP_RECT:
                            default:
                                break;
                        }
                    }

                    // Same clamp for height: top handles subtract deltaY and bottom handles add
                    // it.
                    if (minHeight > 0) {
                        float latestHeight = area.height();
                        switch (dragMode) {
                            case LEFT_TOP:
                            case RIGHT_TOP:
                                if (latestHeight - deltaY < minHeight) {
                                    deltaY = latestHeight - minHeight;
                                }
                                break;
                            case LEFT_BOTTOM:
                            case RIGHT_BOTTOM:
                                if (latestHeight + deltaY < minHeight) {
                                    deltaY = minHeight - latestHeight;
                                }
                                break;
                            case TAP_RECT:
                            default:
                                break;
                        }
                    }
                    AnnotationDragHelper.translateAnnotation(textWidget, area, dragMode, deltaX, deltaY, zoom, isKeepingAspectRatio);
                }
                // The reference point moves on every MOVE, so each delta covers only the step
                // since the previous event.
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Release saves the new rect and shows the menu again; cancel saves without the
                // menu.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                return true;
            case MotionEvent.ACTION_CANCEL:
                updateAnnotAttr();
                return true;
            default:
                return true;
        }
        // Reached only for an ACTION_DOWN outside the touch area, which is then not consumed.
        return false;

    }

    private void updateAnnotAttr() {
        if (readerView == null) {
            return;
        }
        readerView.cancelJob(updateAnnotAttrTask);
        // The job turns dragArea back into page coordinates using the same page size and crop mode
        // as onAnnotAttrChange. updateFormAp runs only after setRect succeeds, and the job returns
        // true only when both succeed.
        updateAnnotAttrTask = new UpdateAnnotAttrJob() {
            @Override
            public Boolean doInBackground() {
                if (readerView == null || pageView == null || kmpdfPage == null || dragArea == null || dragArea.isEmpty() || textWidget == null) {
                    return false;
                }
                RectF rect = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (rect.isEmpty()) {
                    return false;
                }
                final RectF tapRect = kmpdfPage.convertRectToPage(readerView.isCropMode(), rect.width(), rect.height(), dragArea);
                if (textWidget.setRect(tapRect) && textWidget.updateFormAp()) {
                    return true;
                }
                return false;
            }
        };
        // Queued only after cancelling the previous job, so a burst of releases leaves one pending
        // write.
        readerView.equeueJob(updateAnnotAttrTask);
    }

    /**
     * 点击时的动作
     */
    public void onTextWidgetFocused() {
        // Only a KMPDFPageView can open the input box; for any other page view the tap focuses
        // nothing.
        if (pageView != null && pageView instanceof KMPDFPageView) {
            ((KMPDFPageView) pageView).createInputBox(this);
        }
    }
}
