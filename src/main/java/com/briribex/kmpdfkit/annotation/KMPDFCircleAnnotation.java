/*
 * Specialises KMPDFAnnotation for circle annotations by reading line and fill colour, alpha,
 * width, rect and border style once in the constructor and serving the getters from those cached
 * fields. Each setter writes through the base class to native code first and updates its cached
 * field only when that returns true, so the cache follows the last successful write. Alphas are
 * cached as 0 to 255 integers, while native code works with 0 to 1 transparencies.
 */
package com.briribex.kmpdfkit.annotation;

import android.graphics.RectF;

import com.briribex.kmpdfkit.common.ColorUtils;

public class KMPDFCircleAnnotation extends KMPDFAnnotation {

    private float lineWidth;
    private int lineColor;
    private int lineAlpha;
    private int fillColor;
    private int fillAlpha;
    private RectF area;
    private KMBorderStyle borderStyle;

    private KMPDFCircleAnnotation(long pdfAnnoPtr) {
        super(pdfAnnoPtr, Type.CIRCLE);

        this.lineColor = ColorUtils.parseColor(this.getRGBColor());
        this.lineWidth = this.getBorderWidth();
        // Transparency is turned into a rounded 0 to 255 alpha, e.g. 0.5 * 255 + 0.5 = 128 and 0.6
        // * 255 + 0.5 = 153.5, which truncates to 153.
        this.lineAlpha = (int) (this.getTransparency()*255+0.5f);
        this.fillColor = ColorUtils.parseColor(this.getFilledRGBColor());
        this.fillAlpha = (int) (this.getFilledTransparency()*255+0.5f);
        this.area = super.getRect();
        // super.getBorderStyle is used because this class overrides getBorderStyle to return the
        // cache being filled here.
        this.borderStyle = super.getBorderStyle();
    }
    
    public int getBgAlpha() {
        return this.fillAlpha;
    }

    public int getBgColor() {
        return this.fillColor;
    }

    @Override
    public KMBorderStyle getBorderStyle() {
        return this.borderStyle;
    }

    public int getLineAlpha() {
        return this.lineAlpha;
    }

    public int getLineColor() {
        return this.lineColor;
    }

    public float getLineWidth() {
        // A cached border style takes precedence, and its width overwrites the cached lineWidth on
        // each call.
        if (borderStyle != null) {
            this.lineWidth = borderStyle.getBorderWidth();
        }
        return this.lineWidth;
    }

    @Override
    public RectF getRect() {
        return this.area;
    }

    public boolean setBgAlpha(int bgAlpha) {
        // Alpha 128 becomes 128 / 255 ≈ 0.502; an alpha above 255 gives a value over 1, which
        // setFilledTransparency rejects.
        boolean ret = this.setFilledTransparency(bgAlpha / 255.0f);
        if (ret) {
            this.fillAlpha = bgAlpha;
        }
        return ret;
    }

    public boolean setBgColor(int bgColor) {
        // The packed colour is split into float components for the base setter, which accepts only
        // 0 to 1 values.
        float[] tmp = ColorUtils.toFloatArray(bgColor);
        boolean ret =  this.setFilledRGBColor(tmp[0], tmp[1], tmp[2]);
        if (ret) {
            this.fillColor = bgColor;
        }
        return ret;
    }

    @Override
    public boolean setBorderStyle(KMBorderStyle borderStyle) {
        // Styles with no dash entries are rejected here, before any native call.
        if (borderStyle == null) {
            return false;
        }
        float[] dashArr = borderStyle.getDashArr();
        if (dashArr == null || dashArr.length <= 0) {
            return false;
        }
        boolean ret = super.setBorderStyle(borderStyle);
        if (ret) {
            this.borderStyle = borderStyle;
            this.lineWidth = borderStyle.getBorderWidth();
        }
        return ret;
    }

    public boolean setLineAlpha(int lineAlpha) {
        // Uses the same alpha-to-transparency division as setBgAlpha.
        boolean ret =  this.setTransparency(lineAlpha / 255.0f);
        if (ret) {
            this.lineAlpha = lineAlpha;
        }
        return ret;
    }

    public boolean setLineColor(int lineColor) {
        float[] tmp = ColorUtils.toFloatArray(lineColor);
        boolean ret = this.setRGBColor(tmp[0], tmp[1], tmp[2]);
        if (ret) {
            this.lineColor = lineColor;
        }
        return ret;
    }

    public boolean setLineWidth(float lineWidth) {
        // The width is written natively first. The cached style object is changed in place only
        // after that succeeds, and is written natively too when it has dashes; it is restored if
        // that write fails.
        boolean ret = this.setBorderWidth(lineWidth);
        if (ret && borderStyle != null) {
            float oldWidth = borderStyle.getBorderWidth();
            borderStyle.setBorderWidth(lineWidth);
            float[] dashArr = borderStyle.getDashArr();
            if (dashArr != null && dashArr.length > 0) {
                ret = this.setBorderStyle(borderStyle);
            }
            if (!ret) {
                borderStyle.setBorderWidth(oldWidth);
            }
        }
        if (ret) {
            this.lineWidth = lineWidth;
        }
        return  ret;
    }

    @Override
    public boolean setRect(RectF rect) {
        boolean ret = super.setRect(rect);
        // On success the cached RectF is changed in place, so a RectF obtained earlier from
        // getRect also shows the new bounds.
        if (ret) {
            this.area.set(rect);
        }
        return ret;
    }
}
