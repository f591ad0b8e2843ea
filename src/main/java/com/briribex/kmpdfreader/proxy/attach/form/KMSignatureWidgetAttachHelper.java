/*
 * Lets the user place an empty signature field by dragging a rectangle across a PDF page view.
 * onTouchEvent tracks the drag and invalidates the page view, onDraw builds drawRect from the two
 * corners and strokes a red outline, and finger-up turns drawRect into page coordinates, creates
 * the signature widget, sets its border and name, refreshes its appearance and adds it to the page
 * view. Only the border style, colour and width are styled.
 */
package com.briribex.kmpdfreader.proxy.attach.form;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.attribute.KMReaderAttribute;
import com.briribex.kmpdfreader.attribute.form.KMSignatureWidgetAttr;
import com.briribex.kmpdfreader.proxy.attach.IAnnotAttachHelper;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.utils.KMWidgetUtils;

public class KMSignatureWidgetAttachHelper implements IAnnotAttachHelper {
    protected KMPDFReaderView readerView;
    protected KMReaderAttribute readerAttribute;
    protected KMPDFPageView pageView;
    protected KMPDFPage kmpdfPage;
    protected KMSignatureWidgetAttr signatureWidgetAttr;
    private PointF start = new PointF();
    private PointF end = new PointF();
    private Paint linePaint = new Paint();
    private RectF drawRect = new RectF();
    /**
     * Set by a qualifying move and cleared on finger-up or cancel; onDraw and finger-up both check
     * it.
     */
    private boolean isDragging = false;

    @Override
    public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        readerAttribute = readerView.getReaderAttribute();
        signatureWidgetAttr = readerAttribute.getAnnotAttribute().getSignatureWidgetAttr();

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.RED);
        // The red 5-pixel preview stroke is independent of the border given to the finished
        // widget.
        linePaint.setStrokeWidth(5);
    }

    @Override
    public void setKMPDFPage(KMPDFPage kmpdfPage) {
        this.kmpdfPage = kmpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Declined until onInit and setKMPDFPage have supplied the reader view, page view and
        // page.
        if (readerView == null || pageView == null || kmpdfPage == null) {
            return false;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    start.set(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Requires more than 10 pixels of movement on both axes; a drag from (0, 0) to
                    // (40, 8) never starts a preview because the vertical change is only 8.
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
                    // Cleared first so every exit below leaves the helper ready for a new drag.
                    isDragging = false;

                    RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    // An empty page size cannot be mapped to page space, so no widget is added.
                    if (pageSize.isEmpty()) {
                        return false;
                    }

                    // A null or invalid result from the page ends the gesture without adding
                    // anything to the view.
                    KMPDFSignatureWidget signatureWidget = (KMPDFSignatureWidget) kmpdfPage.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_SignatureFields);
                    if (signatureWidget == null || !signatureWidget.isValid()) {
                        return false;
                    }
                    // Reader settings supply the border; otherwise it is solid black with a width
                    // of 1.
                    if (signatureWidgetAttr != null) {
                        signatureWidget.setWidgetBorderStyle(signatureWidgetAttr.getBorderStyle());
                        signatureWidget.setWidgetBorderRGBColor(signatureWidgetAttr.getBorderColor());
                        signatureWidget.setBorderWidth(signatureWidgetAttr.getBorderWidth());
                    } else {
                        signatureWidget.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid);
                        signatureWidget.setWidgetBorderRGBColor(Color.BLACK);
                        signatureWidget.setBorderWidth(1);
                    }

                    signatureWidget.setFieldName(String.format("KMPDFKit-%d", System.currentTimeMillis()));

                    RectF newRect = new RectF();
                    // Converts the preview from zoomed view pixels back to unzoomed size; at a
                    // scale value of 1.5 the factor is about 0.667, so a 300-pixel side becomes
                    // 200 units.
                    KMMathUtils.scaleRectF(drawRect, newRect, 1f / pageView.getScaleValue());
                    // The page then maps the unzoomed rectangle into PDF page coordinates, taking
                    // crop mode into account.
                    newRect.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), newRect));
                    signatureWidget.setRect(newRect);

                    // update appearance
                    KMWidgetUtils.updateFormAp(signatureWidget);

                    // add annotation
                    pageView.addAnnotation(signatureWidget, true);
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    isDragging = false;
                    pageView.invalidate();
                    break;
                default:
                    break;
            }
            // All actions other than a declined finger-up are reported as handled.
            return true;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!isDragging) {
            return;
        }
        // drawRect is rebuilt from start and end on every draw, with the smaller coordinates as
        // left and top, so dragging up or left still gives a valid rectangle.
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
