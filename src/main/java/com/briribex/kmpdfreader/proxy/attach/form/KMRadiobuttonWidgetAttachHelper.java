/*
 * Lets the user place a new radio button form field by dragging out a rectangle on a PDF page
 * view. Touch events supply the drag's corner points, onDraw turns them into drawRect and outlines
 * it in red while the drag lasts, and finger-up converts drawRect into page coordinates, creates
 * the radio button, styles it and hands it to the page view. The helper does nothing until onInit
 * has set the reader and page views and setKMPDFPage has set the page.
 */
package com.briribex.kmpdfreader.proxy.attach.form;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.form.KMPDFRadiobuttonWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.attribute.KMReaderAttribute;
import com.briribex.kmpdfreader.attribute.form.KMRadiobuttonAttr;
import com.briribex.kmpdfreader.proxy.attach.IAnnotAttachHelper;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.utils.KMWidgetUtils;

public class KMRadiobuttonWidgetAttachHelper implements IAnnotAttachHelper {
    protected KMPDFReaderView readerView;
    protected KMReaderAttribute readerAttribute;
    protected KMPDFPageView pageView;
    protected KMPDFPage kmpdfPage;
    protected KMRadiobuttonAttr radiobuttonAttr;
    /**
     * Drag corners in page-view pixels: start comes from finger-down, end from the latest move
     * that passed the threshold.
     */
    private PointF start = new PointF();
    private PointF end = new PointF();
    private Paint linePaint = new Paint();
    /**
     * Shared between onDraw, which writes it, and finger-up, which converts it; if no draw has run
     * since the last move, the widget uses the older rectangle.
     */
    private RectF drawRect = new RectF();
    private boolean isDragging = false;

    @Override
    public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        readerAttribute = readerView.getReaderAttribute();
        radiobuttonAttr = readerAttribute.getAnnotAttribute().getRadiobuttonAttr();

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
        // Without all three references no widget can be built, so the event is declined.
        if (readerView == null || pageView == null || kmpdfPage == null) {
            return false;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    start.set(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // A move counts only when it is more than 10 pixels away on both axes; for
                    // example, from start (50, 50) a move to (70, 62) qualifies, while (70, 55)
                    // does not.
                    if (Math.abs(event.getX() - start.x) > 10 && Math.abs(event.getY() - start.y) > 10) {
                        end.set(event.getX(), event.getY());
                        isDragging = true;
                        pageView.invalidate();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // A tap without a qualifying move returns false and creates nothing.
                    if (!isDragging) {
                        return false;
                    }
                    isDragging = false;

                    RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    // An empty page size cannot be mapped to page space, so no widget is added.
                    if (pageSize.isEmpty()) {
                        return false;
                    }

                    // The page is only asked for a widget once the page size is known to be
                    // usable.
                    KMPDFRadiobuttonWidget radiobuttonWidget = (KMPDFRadiobuttonWidget) kmpdfPage.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_RadioButton);
                    if (radiobuttonWidget == null || !radiobuttonWidget.isValid()) {
                        return false;
                    }
                    // Without reader settings the radio button is checked with a red circle on
                    // white, a solid black border and a border width of 10.
                    if (radiobuttonAttr != null) {
                        radiobuttonWidget.setChecked(radiobuttonAttr.isChecked());
                        radiobuttonWidget.setWidgetCheckStyle(radiobuttonAttr.getCheckStyle());
                        radiobuttonWidget.setWidgetBorderStyle(radiobuttonAttr.getBorderStyle());
                        radiobuttonWidget.setWidgetBgRGBColor(radiobuttonAttr.getBgColor());
                        radiobuttonWidget.setWidgetBorderRGBColor(radiobuttonAttr.getBorderColor());
                        radiobuttonWidget.setWidgetCheckColor(radiobuttonAttr.getCheckColor());
                        radiobuttonWidget.setBorderWidth(radiobuttonAttr.getBorderWidth());
                    } else {
                        radiobuttonWidget.setChecked(true);
                        radiobuttonWidget.setWidgetCheckStyle(KMPDFWidget.PSOCheckStyle.PSO_CK_Circle);
                        radiobuttonWidget.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid);
                        radiobuttonWidget.setWidgetBgRGBColor(Color.WHITE);
                        radiobuttonWidget.setWidgetBorderRGBColor(Color.BLACK);
                        radiobuttonWidget.setWidgetCheckColor(Color.RED);
                        radiobuttonWidget.setBorderWidth(10);
                    }

                    // Each new field is named after the current time in milliseconds.
                    radiobuttonWidget.setFieldName(String.format("KMPDFKit-%d", System.currentTimeMillis()));

                    RectF newRect = new RectF();
                    // Divides out the zoom: with a scale value of 4 the factor is 0.25, so a
                    // 400-pixel preview becomes 100 units before the page conversion.
                    KMMathUtils.scaleRectF(drawRect, newRect, 1f / pageView.getScaleValue());
                    // Crop mode and the unzoomed page size tell the page how view space maps onto
                    // PDF page coordinates.
                    newRect.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), newRect));
                    radiobuttonWidget.setRect(newRect);

                    // update appearance
                    KMWidgetUtils.updateFormAp(radiobuttonWidget);

                    // add annotation
                    pageView.addAnnotation(radiobuttonWidget, true);
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    isDragging = false;
                    pageView.invalidate();
                    break;
                default:
                    break;
            }
            // Down, qualifying or short moves, cancel and any other action are all reported as
            // handled.
            return true;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn outside a drag, so clearing isDragging hides the preview on the next
        // redraw.
        if (!isDragging) {
            return;
        }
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
