/*
 * Wraps a native square annotation and keeps Java-side copies of its line color, line alpha, fill
 * color, fill alpha, line width, rectangle and border style. The constructor reads each value once
 * through the inherited native getters, and the getters here return these copies. Each setter
 * first pushes the new value through the inherited native setter. It updates its copy only when
 * that call returns true, so a failed write leaves the copy unchanged.
 */
package com.briribex.kmpdfkit.annotation;

import android.graphics.RectF;

import com.briribex.kmpdfkit.common.ColorUtils;

public class KMPDFSquareAnnotation extends KMPDFAnnotation {

    private int lineColor;
    private int lineAlpha;
    private int fillColor;
    private int fillAlpha;
    private float lineWidth;
    private RectF area;
    private KMBorderStyle borderStyle;

    private KMPDFSquareAnnotation(long ptr) {
        super(ptr, Type.SQUARE);
        lineColor = ColorUtils.parseColor(getRGBColor());
        // Converts a 0–1 transparency to a rounded 0–255 alpha: 0.5 gives 127.5 + 0.5 = 128.
        lineAlpha = (int) (getTransparency() * 255 + 0.5f);

        fillColor = ColorUtils.parseColor(getFilledRGBColor());
        fillAlpha = (int) (getFilledTransparency() * 255 + 0.5f);

        lineWidth = getBorderWidth();

        area = super.getRect();
        borderStyle = super.getBorderStyle();
    }

    @Override
    public RectF getRect() {
        // Returns the cached rectangle object itself, so a caller who changes it alters this cache
        // without any native call.
        return area;
    }

    @Override
    public boolean setRect(RectF rect) {
        boolean ok = super.setRect(rect);
        if (ok)
            area.set(rect);
        return ok;
    }

    @Override
    public KMBorderStyle getBorderStyle() {
        return borderStyle;
    }

    @Override
    public boolean setBorderStyle(KMBorderStyle style) {
        boolean ok = false;
        if (style == null) return false;
        float[] dashArr = style.getDashArr();
        // Only a non-null, non-empty dash array of even length is accepted: lengths 2 or 4 pass,
        // while 0 or 3 return false without a native call.
        if (dashArr != null && dashArr.length > 0 && (dashArr.length % 2 != 1)) {
            ok = super.setBorderStyle(style);
            if (ok) {
                // Keeps a reference to the caller's style object, which setLineWidth later changes
                // in place.
                borderStyle = style;
                lineWidth = borderStyle.getBorderWidth();
            }
        }
        return ok;
    }

    public int getBgAlpha() {
        return fillAlpha;
    }

    public int getBgColor() {
        return fillColor;
    }

    public int getLineAlpha() {
        return lineAlpha;
    }

    public int getLineColor() {
        return lineColor;
    }

    public float getLineWidth() {
        // The cached border style's width takes precedence and is copied into lineWidth on each
        // call.
        if (borderStyle != null)
            lineWidth = borderStyle.getBorderWidth();
        return lineWidth;
    }

    public boolean setBgAlpha(int alpha) {
        // A 0–255 alpha maps back to a 0–1 transparency; for example, 128 becomes about 0.502.
        boolean ok = setFilledTransparency(alpha / 255f);
        if (ok) fillAlpha = alpha;
        return ok;
    }

    public boolean setBgColor(int color) {
        float[] rgb = ColorUtils.toFloatArray(color);
        boolean ok = setFilledRGBColor(rgb[0], rgb[1], rgb[2]);
        if (ok) fillColor = color;
        return ok;
    }

    public boolean setLineAlpha(int alpha) {
        boolean ok = setTransparency(alpha / 255f);
        if (ok) lineAlpha = alpha;
        return ok;
    }

    public boolean setLineColor(int color) {
        float[] rgb = ColorUtils.toFloatArray(color);
        boolean ok = setRGBColor(rgb[0], rgb[1], rgb[2]);
        if (ok) lineColor = color;
        return ok;
    }

    public boolean setLineWidth(float width) {
        boolean ok;
        // The cached style object is changed in place before the native calls; its old width is
        // put back if they fail.
        float oldWidth = borderStyle != null ? borderStyle.getBorderWidth() : lineWidth;
        if (borderStyle != null)
            borderStyle.setBorderWidth(width);

        // The width is applied on its own and then again through the border style, if one is
        // cached that setBorderStyle accepts; if setBorderWidth fails, setBorderStyle is not called.
        float[] dashArr = borderStyle != null ? borderStyle.getDashArr() : null;
        boolean styleAccepted = dashArr != null && dashArr.length > 0 && dashArr.length % 2 != 1;
        // The setBorderStyle called here is this class's override, which on success also replaces
        // borderStyle and lineWidth.
        ok = setBorderWidth(width) && (!styleAccepted || setBorderStyle(borderStyle));
        if (ok) lineWidth = width;
        else if (borderStyle != null) borderStyle.setBorderWidth(oldWidth);
        return ok;
    }
}
