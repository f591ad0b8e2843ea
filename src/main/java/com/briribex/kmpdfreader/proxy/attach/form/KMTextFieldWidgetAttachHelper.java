/*
 * Lets the user place a new text form field by dragging a rectangle over a PDF page view. During
 * the drag onTouchEvent stores the corner points and invalidates the view so onDraw can stroke a
 * red preview in drawRect. On finger-up the same drawRect is scaled, converted into page
 * coordinates and given to a text widget styled from the reader's text field attributes or fixed
 * defaults, which is then added to the page view. onInit and setKMPDFPage must run first.
 */
package com.briribex.kmpdfreader.proxy.attach.form;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMTextAlignment;
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.attribute.KMReaderAttribute;
import com.briribex.kmpdfreader.attribute.form.KMTextfieldAttr;
import com.briribex.kmpdfreader.proxy.attach.IAnnotAttachHelper;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.utils.KMWidgetUtils;

public class KMTextFieldWidgetAttachHelper implements IAnnotAttachHelper {
    protected KMPDFReaderView readerView;
    protected KMReaderAttribute readerAttribute;
    protected KMPDFPageView pageView;
    protected KMPDFPage kmpdfPage;
    protected KMTextfieldAttr textfieldAttr;
    /**
     * Corner points in page-view pixels; end only moves once the drag has passed the threshold.
     */
    private PointF start = new PointF();
    private PointF end = new PointF();
    private Paint linePaint = new Paint();
    /**
     * Written by onDraw and read on finger-up, so the field's bounds reflect the last drawn
     * preview.
     */
    private RectF drawRect = new RectF();
    private boolean isDragging = false;

    @Override
    public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        readerAttribute = readerView.getReaderAttribute();
        textfieldAttr = readerAttribute.getAnnotAttribute().getTextfieldAttr();

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(5);
    }

    @Override
    public void setKMPDFPage(KMPDFPage kmpdfPage) {
        this.kmpdfPage = kmpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any missing reference declines the event before any state is touched.
        if (readerView == null || pageView == null || kmpdfPage == null) {
            return false;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    start.set(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Movement must exceed 10 pixels both horizontally and vertically: from (200,
                    // 300) a move to (215, 312) counts, while (260, 305) does not despite being 60
                    // pixels away horizontally.
                    if (Math.abs(event.getX() - start.x) > 10 && Math.abs(event.getY() - start.y) > 10) {
                        end.set(event.getX(), event.getY());
                        isDragging = true;
                        pageView.invalidate();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (!isDragging) {
                        return false;
                    }
                    // Reset before the checks below, so a rejected finger-up cannot leave the
                    // helper stuck in a drag.
                    isDragging = false;

                    RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    // An empty page size cannot be mapped to page space, so no widget is added.
                    if (pageSize.isEmpty()) {
                        return false;
                    }

                    // The cast assumes addFormWidget returns a text widget for the text field
                    // type.
                    KMPDFTextWidget textWidget = (KMPDFTextWidget) kmpdfPage.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_TextField);
                    if (textWidget == null || !textWidget.isValid()) {
                        return false;
                    }
                    if (textfieldAttr != null) {
                        textWidget.setFontName(textfieldAttr.getFontName());
                        textWidget.setFontSize(textfieldAttr.getFontSize());
                        textWidget.setMultiLine(textfieldAttr.isMultiline());
                        textWidget.setFontRGBColor(textfieldAttr.getFontColor());
                        textWidget.setWidgetBgRGBColor(textfieldAttr.getBgColor());
                        textWidget.setWidgetBorderRGBColor(textfieldAttr.getBorderColor());
                        textWidget.setJustification(textfieldAttr.getAlignment());
                        // The special flag is true only when the configured special type is the
                        // date type; any other value gives false.
                        textWidget.setTextFieldSpecial(textfieldAttr.getTextFiledSpecial() == KMPDFTextWidget.PSOTextFiledSpecial.PSO_TextField_Date);
                        textWidget.setBorderWidth(textfieldAttr.getBorderWidth());
                        textWidget.setWidgetBorderStyle(textfieldAttr.getBorderStyle());
                    } else {
                        // Defaults when no reader settings exist: Helvetica at size 10, single
                        // line, left aligned, black text on white, and a solid black border with a
                        // width of 1.
                        textWidget.setFontName("Helvetica");
                        textWidget.setFontSize(10);
                        textWidget.setMultiLine(false);
                        textWidget.setFontRGBColor(Color.BLACK);
                        textWidget.setWidgetBgRGBColor(Color.WHITE);
                        textWidget.setWidgetBorderRGBColor(Color.BLACK);
                        textWidget.setJustification(KMTextAlignment.ALIGNMENT_LEFT);
                        textWidget.setTextFieldSpecial(false);
                        textWidget.setBorderWidth(1);
                        textWidget.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid);
                    }

                    // The field name embeds the current time in milliseconds.
                    textWidget.setFieldName(String.format("KMPDFKit-%d", System.currentTimeMillis()));

                    RectF newRect = new RectF();
                    // Removes the zoom from the preview: with a scale value of 2.5 the factor is
                    // 0.4, so a 250 by 50 pixel preview becomes 100 by 20 before conversion.
                    KMMathUtils.scaleRectF(drawRect, newRect, 1f / pageView.getScaleValue());
                    // Crop mode and the unzoomed page width and height let the page place the
                    // rectangle in PDF page coordinates.
                    newRect.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), newRect));
                    textWidget.setRect(newRect);

                    // update appearance
                    KMWidgetUtils.updateFormAp(textWidget);

                    // add annotation
                    pageView.addAnnotation(textWidget, true);
                    return true;
                }
                // Cancel ends the drag and redraws, so the preview is removed without creating a
                // field.
                case MotionEvent.ACTION_CANCEL:
                    isDragging = false;
                    pageView.invalidate();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!isDragging) {
            return;
        }
        // Whichever corner has the smaller coordinate becomes left or top: start (50, 90) and end
        // (20, 140) give left 20, right 50, top 90, bottom 140.
        if (start.x < end.x) {
            drawRect.left = start.x;
            drawRect.right = end.x;
        } else {
            drawRect.left = end.x;
            drawRect.right = start.x;
        }
        if (start.y < end.y) {
            drawRect.top = start.y;
            drawRect.bottom = end.y;
        } else {
            drawRect.top = end.y;
            drawRect.bottom = start.y;
        }
        canvas.drawRect(drawRect, linePaint);
    }
}
