/*
 * Renders a signature form widget on top of the default widget drawing, adding centred gray
 * placeholder text while it is unsigned, followed by the required-field sign and a warning icon. A
 * tap inside the field either goes to the default widget handling, when add-annotation mode has
 * this widget type selected, or is passed to onSignatureWidgetFocused, which subclasses override
 * to start signing. refresh marks the widget dirty and repaints its page.
 */
package com.briribex.kmpdfreader.proxy.form;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;

public class KMPDFSignatureWidgetImpl extends KMPDFWidgetDefaultImpl {
    /**
     * Placeholder text size at scale 1, multiplied by the zoom scale when drawing.
     */
    private static final float PLACEHOLDER_DEFAULT_SIZE = 14.0f;

    private KMPDFSignatureWidget signatureWidget;
    /**
     * Starts empty, and an empty placeholder draws nothing.
     */
    private String placeholder = "";
    
    private final Paint placeholderPaint = new Paint();
    private final RectF placeholderRect = new RectF();
    private final Rect placeholderBounds = new Rect();
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFAnnotation annotation) {
        super.onInit(readerView, pageView, kmpdfPage, annotation);
        signatureWidget = (KMPDFSignatureWidget) annotation;
        placeholderPaint.setColor(Color.GRAY);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        super.onDraw(context, canvas, scale);

        drawPlaceholder(canvas, area, scale);

        drawRequiredSign(canvas, area, scale);

        drawWarningIcon(canvas, area, scale);
    }

    private void drawPlaceholder(Canvas canvas, RectF annotArea, float scale) {
        if (placeholder.isEmpty()) {
            return;
        }

        // Once the field holds a signature the placeholder is hidden, so it never overlaps the
        // signature's appearance.
        if (signatureWidget.isSigned()) {
            return;
        }

        KMMathUtils.scaleRectF(annotArea, placeholderRect, scale);
        // Text size, measured bounds and font metrics are recomputed on every draw because the
        // scale may have changed.
        placeholderPaint.setTextSize(PLACEHOLDER_DEFAULT_SIZE * scale);
        placeholderPaint.getTextBounds(placeholder, 0, placeholder.length(), placeholderBounds);
        placeholderPaint.getFontMetrics(fontMetrics);

        canvas.save();
        // Canvas.clipRect with a Region.Op argument is deprecated from API 26, so newer systems
        // use the plain intersecting clip. The clip keeps text wider than the field inside it.
        if (Build.VERSION.SDK_INT >= 26) {
            canvas.clipRect(placeholderRect);
        } else {
            canvas.clipRect(placeholderRect, Region.Op.INTERSECT);
        }
        // 文字在区域内水平和垂直居中
        canvas.drawText(placeholder,
                placeholderRect.left + (placeholderRect.width() - placeholderBounds.width()) * 0.5f,
                placeholderRect.top + (placeholderRect.height() - fontMetrics.descent - fontMetrics.ascent) * 0.5f,
                placeholderPaint);
        canvas.restore();
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area == null || !area.contains(x, y)) {
            return false;
        }

        if (!checkFocusable()) {
            return false;
        }

        if (signatureWidget != null && readerView != null && readerView instanceof KMPDFReaderView) {
            KMPDFReaderView kmpdfReaderView = (KMPDFReaderView) readerView;
            if (kmpdfReaderView.getTouchMode() == KMPDFReaderView.TouchMode.ADD_ANNOT &&
                    kmpdfReaderView.getCurrentFocusedType() == signatureWidget.getType() &&
                    kmpdfReaderView.getCurrentFocusedFormType() == signatureWidget.getWidgetType()) {
                return super.onSingleTapUp(x, y);
            }
        }

        // Any tap inside a focusable field outside that edit mode goes to the hook and is
        // consumed.
        onSignatureWidgetFocused(signatureWidget);
        return true;
    }

    public void refresh() {
        // Marks the widget's cached drawing as stale before invalidating, for example after a
        // signature has been applied.
        isDirty = true;
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    /**
     * 点击签名域时回调, 子类可重写以处理签名
     */
    public void onSignatureWidgetFocused(KMPDFSignatureWidget signatureWidget) {
    }
}
