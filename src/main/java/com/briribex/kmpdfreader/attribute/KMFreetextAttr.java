/*
 * Holds the free-text annotation's font, size, colour, alignment, alpha and border style. It loads
 * them from and stores them to the shared fetcher under "freetext_"-prefixed keys. The text
 * attribute and alignment stay null until onload runs. So setTextAttribute and onstore depend on
 * onload having been called first. The border dash pattern round-trips as a comma-separated
 * string, as in the circle holder.
 */
package com.briribex.kmpdfreader.attribute;

import android.text.TextUtils;

import com.briribex.kmpdfkit.annotation.KMBorderStyle;
import com.briribex.kmpdfkit.annotation.KMPDFFreetextAnnotation;
import com.briribex.kmpdfkit.annotation.KMTextAttribute;

public class KMFreetextAttr implements IAttributeCallback {
    private String moduleName;

    /**
     * Null until onload creates it; this holder keeps the only instance and hands out clones.
     */
    private KMTextAttribute textAttribute;

    private int alpha = 0xff;
    private KMPDFFreetextAnnotation.Alignment alignment;

    private KMBorderStyle borderStyle;

    private IAttributeDataFether attributeDataFether;

    /*package*/ KMFreetextAttr(String moduleName) {
        this.moduleName = moduleName;
    }

    /* package */ void setAttributeDataFether(IAttributeDataFether attributeDataFether) {
        this.attributeDataFether= attributeDataFether;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * A clone is returned so callers cannot change the stored font settings without going through
     * setTextAttribute. It returns null before onload.
     */
    public KMTextAttribute getTextAttribute() {
        if (null != this.textAttribute) {
            return this.textAttribute.clone();
        }

        return null;
    }

    /**
     * Copies font size, colour and name into the existing object instead of keeping the caller's
     * instance. So the stored object must already exist, which means onload must have run.
     */
    public void setTextAttribute(KMTextAttribute textAttribute) {
        this.textAttribute.setFontSize(textAttribute.getFontSize());
        this.textAttribute.setColor(textAttribute.getColor());
        this.textAttribute.setFontName(textAttribute.getFontName());
    }

    public KMPDFFreetextAnnotation.Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(KMPDFFreetextAnnotation.Alignment alignment) {
        this.alignment = alignment;
    }

    /**
     * Unlike the text attribute, the live border style is returned, so callers' changes to it are
     * what onstore saves.
     */
    public KMBorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(KMBorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    @Override
    public void onload() {
        // The default font name is obtained from the helper for Helvetica with both flags false.
        String fontName = this.attributeDataFether.getString(this.moduleName, "freetext_fontname",
                KMTextAttribute.KMFontNameHelper.obtainFontName(
                        KMTextAttribute.KMFontNameHelper.FontType.Helvetica,false, false));


        // Font size falls back to 40 when nothing is stored.
        float fontSize = this.attributeDataFether.getFloatValue(this.moduleName, "freetext_fontsize",40.0f);


        int color = this.attributeDataFether.getIntValue(this.moduleName, "freetext_color", 0xdd2c00);

        this.textAttribute = new KMTextAttribute(fontName,fontSize,color);


        // The alignment is stored as its numeric id and mapped back through Alignment.valueOf,
        // defaulting to id 0. onstore writes alignment.id, so the two match.
        this.alignment = KMPDFFreetextAnnotation.Alignment.valueOf(this.attributeDataFether.getIntValue(this.moduleName, "freetext_alignment", 0));


        this.alpha = this.attributeDataFether.getIntValue(this.moduleName, "freetext_alpha",0xff);

        // Border style id and width fall back to 0 and 10. A fresh style is created each load, so
        // borderStyle is non-null afterwards.
        int styleID = this.attributeDataFether.getIntValue(this.moduleName,"freetext_bs_id",0);
        float borderWidth = this.attributeDataFether.getFloatValue(this.moduleName,"freetext_bs_borderWidth",10);

        this.borderStyle = new KMBorderStyle();
        this.borderStyle.setStyle(KMBorderStyle.Style.valueOf(styleID));
        this.borderStyle.setBorderWidth(borderWidth);

        // Default "8,8" becomes {8.0, 8.0}. An empty string skips parsing, and one bad number,
        // caught below, leaves the style's own dash array.
        String dash = this.attributeDataFether.getString(this.moduleName,"freetext_bs_dash","8,8");
        try {
            if(!TextUtils.isEmpty(dash)) {
                String[] strings = dash.split(",");
                final int length = strings.length;
                float[] dashArr = new float[length];

                for(int i=0;i<length;i++) {
                    dashArr[i] = Float.valueOf(strings[i]);
                }

                this.borderStyle.setDashArr(dashArr);
            }
        } catch (NumberFormatException e) {
            //  ignore;
        }

    }

    @Override
    public void onstore() {
        // Dereferences textAttribute and alignment, both of which are only set by onload or the
        // setters, so this needs onload to have run first.
        this.attributeDataFether.setString(this.moduleName, "freetext_fontname", this.textAttribute.getFontName());
        this.attributeDataFether.setFloatValue(this.moduleName, "freetext_fontsize", this.textAttribute.getFontSize());
        this.attributeDataFether.setIntValue(this.moduleName, "freetext_color",this.textAttribute.getColor());

        this.attributeDataFether.setIntValue(this.moduleName, "freetext_alignment", this.alignment.id);

        this.attributeDataFether.setIntValue(this.moduleName, "freetext_alpha", this.alpha);


        // Skips the border keys when the style is null, so earlier stored values remain.
        if(null!=this.borderStyle) {
            this.attributeDataFether.setIntValue(this.moduleName, "freetext_bs_id",this.borderStyle.getStyle().id);
            this.attributeDataFether.setFloatValue(this.moduleName, "freetext_bs_borderWidth",this.borderStyle.getBorderWidth());

            float[] dashArr = this.borderStyle.getDashArr();
            StringBuilder stringBuilder = new StringBuilder();

            // The dash array is joined with commas in the same float text form that onload parses
            // back.
            final int length = dashArr.length;
            for(int i = 0;i<length;i++) {
                if(i!= 0) {
                    stringBuilder.append(",");
                }
                stringBuilder.append(dashArr[i]);
            }

            this.attributeDataFether.setString(this.moduleName,"freetext_bs_dash",stringBuilder.toString());
        }
    }
}
