/*
 * Lets the user place a new checkbox form field by dragging a rectangle over a PDF page view.
 * onTouchEvent records the drag's start and end points and requests redraws, onDraw orders those
 * points into drawRect and strokes it as a red preview, and on finger-up onTouchEvent maps
 * drawRect to page coordinates, creates and styles the widget, and adds it to the page view.
 * onInit and setKMPDFPage must both run before touches are handled.
 */
package com.briribex.kmpdfreader.proxy.attach.form;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.attribute.KMReaderAttribute;
import com.briribex.kmpdfreader.attribute.form.KMCheckboxAttr;
import com.briribex.kmpdfreader.proxy.attach.IAnnotAttachHelper;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.utils.KMWidgetUtils;

public class KMCheckboxWidgetAttachHelper implements IAnnotAttachHelper {
    protected KMPDFReaderView readerView;
    protected KMReaderAttribute readerAttribute;
    protected KMPDFPageView pageView;
    protected KMPDFPage kmpdfPage;
    protected KMCheckboxAttr checkboxAttr;
    private PointF start = new PointF();
    private PointF end = new PointF();
    private Paint linePaint = new Paint();
    /**
     * Filled only by onDraw and read on finger-up, so the widget's bounds are the rectangle from
     * the last preview draw, not from the final touch point.
     */
    private RectF drawRect = new RectF();
    /**
     * Gates both the preview and widget creation; it is set once a move passes the threshold and
     * cleared on finger-up and cancel.
     */
    private boolean isDragging = false;

    @Override
    public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        readerAttribute = readerView.getReaderAttribute();
        checkboxAttr = readerAttribute.getAnnotAttribute().getCheckboxAttr();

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
        if (readerView == null || pageView == null || kmpdfPage == null) {
            return false;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    start.set(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Both axes must move more than 10 pixels from the start: from (100, 100), a
                    // move to (150, 105) is ignored because the vertical change is only 5, so a
                    // purely horizontal drag never begins.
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
                    // Cleared before the early returns below, so a finger-up that yields no widget
                    // still ends the drag.
                    isDragging = false;

                    RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    // An empty page size cannot be mapped to page space, so no widget is added.
                    if (pageSize.isEmpty()) {
                        return false;
                    }

                    // The cast relies on addFormWidget returning a checkbox widget for this type
                    // constant.
                    KMPDFCheckboxWidget checkboxWidget = (KMPDFCheckboxWidget) kmpdfPage.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox);
                    if (checkboxWidget == null || !checkboxWidget.isValid()) {
                        return false;
                    }
                    // Reader-level checkbox settings win; without them the widget is checked,
                    // draws a tick on white with a black border and check, and has a border width
                    // of 10.
                    if (checkboxAttr != null) {
                        checkboxWidget.setChecked(checkboxAttr.isChecked());
                        checkboxWidget.setCheckBoxStyle(checkboxAttr.getCheckboxStyle());
                        checkboxWidget.setWidgetCheckStyle(checkboxAttr.getCheckStyle());
                        checkboxWidget.setWidgetBorderStyle(checkboxAttr.getBorderStyle());
                        checkboxWidget.setWidgetBgRGBColor(checkboxAttr.getBgColor());
                        checkboxWidget.setWidgetBorderRGBColor(checkboxAttr.getBorderColor());
                        checkboxWidget.setWidgetCheckColor(checkboxAttr.getCheckColor());
                        checkboxWidget.setBorderWidth(checkboxAttr.getBorderWidth());
                    } else {
                        checkboxWidget.setChecked(true);
                        checkboxWidget.setCheckBoxStyle(KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_TICK);
                        checkboxWidget.setWidgetCheckStyle(KMPDFWidget.PSOCheckStyle.PSO_CK_Check);
                        checkboxWidget.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid);
                        checkboxWidget.setWidgetBgRGBColor(Color.WHITE);
                        checkboxWidget.setWidgetBorderRGBColor(Color.BLACK);
                        checkboxWidget.setWidgetCheckColor(Color.BLACK);
                        checkboxWidget.setBorderWidth(10);
                    }

                    checkboxWidget.setFieldName(String.format("KMPDFKit-%d", System.currentTimeMillis()));

                    RectF newRect = new RectF();
                    // drawRect is in zoomed view pixels, so it is scaled by the reciprocal of the
                    // view's scale value; at a scale value of 2 the factor is 0.5 and a
                    // 200-pixel-wide drag becomes 100 units wide.
                    KMMathUtils.scaleRectF(drawRect, newRect, 1f / pageView.getScaleValue());
                    newRect.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), newRect));
                    checkboxWidget.setRect(newRect);

                    // update appearance
                    KMWidgetUtils.updateFormAp(checkboxWidget);

                    // add annotation
                    pageView.addAnnotation(checkboxWidget, true);
                    return true;
                }
                // Drops the drag and redraws so the preview vanishes, as onDraw returns early when
                // not dragging.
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
        // Orders the corners so the rectangle is valid for any drag direction: start (300, 400)
        // and end (100, 150) give left 100, right 300, top 150, bottom 400.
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
