/*
 * Keeps the highlight colour and alpha, loading and storing them under "highlight_" keys through
 * the shared fetcher.
 */
package com.briribex.kmpdfreader.attribute;

public class KMHighlightAttr implements IAttributeCallback {

    private String moduleName;
    private int color = 0xdd2c00;
    /**
     * A default alpha of 127, against 0xff for ink and circle lines, makes highlights start
     * semi-transparent.
     */
    private int alpha = 127;


    private IAttributeDataFether attributeDataFether;

    /*package*/ KMHighlightAttr(String moduleName) {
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

    /**
     * Stored values replace any setter changes made since the last onstore; missing keys fall back
     * to the same values as the field initialisers.
     */
    @Override
    public void onload() {
        this.color = this.attributeDataFether.getIntValue(this.moduleName, "highlight_color", 0xdd2c00);
        this.alpha = this.attributeDataFether.getIntValue(this.moduleName, "highlight_alpha",127);
    }

    @Override
    public void onstore() {
        this.attributeDataFether.setIntValue(this.moduleName,"highlight_color",this.color);
        this.attributeDataFether.setIntValue(this.moduleName,"highlight_alpha",this.alpha);
    }
}
