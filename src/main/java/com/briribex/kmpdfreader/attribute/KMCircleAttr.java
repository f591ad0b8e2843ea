/*
 * Holds the circle annotation's line and fill colours, their alphas, border width and border
 * style. It loads these from and stores them to the shared fetcher under "circle_"-prefixed keys.
 * When a border style is present, it owns the border width and the plain width field mirrors it.
 * The dash pattern is persisted as a comma-separated string and parsed back on load.
 */
package com.briribex.kmpdfreader.attribute;

import android.text.TextUtils;

import com.briribex.kmpdfkit.annotation.KMBorderStyle;

public class KMCircleAttr implements IAttributeCallback {
    private String moduleName;
    /**
     * Colours are kept apart from their alpha, which is a separate field.
     */
    private int lineColor = 0xdd2c00;
    private int lineAlpha = 0xff;
    private int bgColor = 0xdd2c00;
    /**
     * A background alpha of zero is the default before anything is loaded.
     */
    private int bgAlpha = 0x00;
    private float borderWidth = 10;

    /**
     * Null until set or loaded; while non-null, the border width accessors defer to it.
     */
    private KMBorderStyle borderStyle;

    private IAttributeDataFether attributeDataFether;

    /*package*/ KMCircleAttr(String moduleName) {
        this.moduleName = moduleName;
    }

    /* package */ void setAttributeDataFether(IAttributeDataFether attributeDataFether) {
        this.attributeDataFether= attributeDataFether;
    }


    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public int getLineAlpha() {
        return lineAlpha;
    }

    public void setLineAlpha(int lineAlpha) {
        this.lineAlpha = lineAlpha;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getBgAlpha() {
        return bgAlpha;
    }

    public void setBgAlpha(int bgAlpha) {
        this.bgAlpha = bgAlpha;
    }

    /**
     * Prefers the style's width, so after onload this returns the value loaded from
     * "circle_bs_borderWidth", not the one from "circle_borderWidth".
     */
    public float getBorderWidth() {
        if(null!=this.borderStyle) {
            return this.borderStyle.getBorderWidth();
        }

        return borderWidth;
    }

    /**
     * Writes both places so the style and the plain field stay equal.
     */
    public void setBorderWidth(float borderWidth) {
        if(null!=this.borderStyle) {
            this.borderStyle.setBorderWidth(borderWidth);
        }

        this.borderWidth = borderWidth;
    }

    public KMBorderStyle getBorderStyle() { return borderStyle; }

    /**
     * A null style leaves borderWidth unchanged; a non-null one overwrites it with the style's
     * width.
     */
    public void setBorderStyle(KMBorderStyle borderStyle) {
        this.borderStyle = borderStyle;
        if(null!=this.borderStyle) {
            this.borderWidth = this.borderStyle.getBorderWidth();
        }
    }

    /**
     * Requires the fetcher to be set first, since it is used without a null check.
     */
    @Override
    public void onload() {
        this.lineColor = this.attributeDataFether.getIntValue(this.moduleName, "circle_linecolor", 0xdd2c00);
        this.lineAlpha = this.attributeDataFether.getIntValue(this.moduleName, "circle_linealpha", 0xff);
        this.bgColor = this.attributeDataFether.getIntValue(this.moduleName, "circle_bgcolor",0xdd2c00);
        this.bgAlpha = this.attributeDataFether.getIntValue(this.moduleName, "circle_bgalpha",0x00);
        this.borderWidth = this.attributeDataFether.getFloatValue(this.moduleName, "circle_borderWidth",10);

        // Style id and width are kept under separate keys from the plain width. For example, if
        // stored "circle_borderWidth" is 5 and "circle_bs_borderWidth" is 10, getBorderWidth
        // returns 10 while the field holds 5.
        int styleID = this.attributeDataFether.getIntValue(this.moduleName,"circle_bs_id",0);
        float borderWidth = this.attributeDataFether.getFloatValue(this.moduleName,"circle_bs_borderWidth",10);

        // Assigned directly rather than through setBorderStyle, so the plain borderWidth is not
        // resynced here, and borderStyle is never null after onload.
        this.borderStyle = new KMBorderStyle();
        this.borderStyle.setStyle(KMBorderStyle.Style.valueOf(styleID));
        this.borderStyle.setBorderWidth(borderWidth);

        // The default "8,8" parses to {8.0, 8.0}. An empty stored string skips parsing, and the
        // style keeps the dash array it was built with.
        String dash = this.attributeDataFether.getString(this.moduleName,"circle_bs_dash","8,8");
        // An entry such as "8,x" throws NumberFormatException before setDashArr runs, so the whole
        // stored pattern is ignored rather than half applied.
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
        this.attributeDataFether.setIntValue(this.moduleName, "circle_linecolor", this.lineColor);
        this.attributeDataFether.setIntValue(this.moduleName, "circle_linealpha", this.lineAlpha);
        this.attributeDataFether.setIntValue(this.moduleName, "circle_bgcolor", this.bgColor);
        this.attributeDataFether.setIntValue(this.moduleName, "circle_bgalpha", this.bgAlpha);
        this.attributeDataFether.setFloatValue(this.moduleName, "circle_borderWidth", this.borderWidth);

        // Style keys are written only when a style exists; otherwise the previously stored style
        // values stay as they were.
        if(null!=this.borderStyle) {
            this.attributeDataFether.setIntValue(this.moduleName, "circle_bs_id",this.borderStyle.getStyle().id);
            this.attributeDataFether.setFloatValue(this.moduleName, "circle_bs_borderWidth",this.borderStyle.getBorderWidth());

            float[] dashArr = this.borderStyle.getDashArr();
            StringBuilder stringBuilder = new StringBuilder();

            // Floats append as text like "8.0", so {8, 8} is stored as "8.0,8.0", which
            // Float.valueOf reads back in onload.
            final int length = dashArr.length;
            for(int i = 0;i<length;i++) {
                if(i!= 0) {
                    stringBuilder.append(",");
                }
                stringBuilder.append(dashArr[i]);
            }

            this.attributeDataFether.setString(this.moduleName,"circle_bs_dash",stringBuilder.toString());
        }
    }
}
