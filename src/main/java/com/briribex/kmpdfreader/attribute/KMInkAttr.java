/*
 * Keeps the ink stroke colour, alpha, stroke width and eraser width. It loads them from and stores
 * them to the shared fetcher under "ink_" keys. The defaults in onload equal the field
 * initialisers, so a holder loaded from empty storage matches a freshly built one.
 */
package com.briribex.kmpdfreader.attribute;

public class KMInkAttr implements IAttributeCallback {
    private String moduleName;
    private int color = 0xdd2c00;
    private int alpha = 0xff;
    private float borderWidth = 10;
    /**
     * The eraser width is kept here with the ink settings and persisted alongside them, defaulting
     * to twice the stroke width.
     */
    private float eraseWidth = 20;

    private IAttributeDataFether attributeDataFether;

    /*package*/ KMInkAttr(String moduleName) {
        this.moduleName = moduleName;
    }

    /* package */ void setAttributeDataFether(IAttributeDataFether attributeDataFether) {
        this.attributeDataFether= attributeDataFether;
    }


    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }


    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public float getEraseWidth() {
        return eraseWidth;
    }

    public void setEraseWidth(float eraseWidth) {
        this.eraseWidth = eraseWidth;
    }

    /**
     * Needs the fetcher set first; each missing key yields the default shown, for example 10 for
     * the stroke width and 20 for the eraser width.
     */
    @Override
    public void onload() {
        this.color = this.attributeDataFether.getIntValue(this.moduleName, "ink_color", 0xdd2c00);
        this.alpha = this.attributeDataFether.getIntValue(this.moduleName, "ink_alpha", 0xff);
        this.borderWidth = this.attributeDataFether.getFloatValue(this.moduleName, "ink_borderwidth", 10);
        this.eraseWidth = this.attributeDataFether.getFloatValue(this.moduleName, "ink_erasewidth", 20);
    }

    /**
     * Writes four separate keys; with KMAttributeDataFether each one is its own synchronous
     * commit.
     */
    @Override
    public void onstore() {
        this.attributeDataFether.setIntValue(this.moduleName,"ink_color",this.color);
        this.attributeDataFether.setIntValue(this.moduleName,"ink_alpha",this.alpha);
        this.attributeDataFether.setFloatValue(this.moduleName,"ink_borderwidth",this.borderWidth);
        this.attributeDataFether.setFloatValue(this.moduleName,"ink_erasewidth",this.eraseWidth);
    }
}
