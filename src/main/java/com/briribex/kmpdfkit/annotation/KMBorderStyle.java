/*
 * Holds an annotation border description (a style code, a width and an optional dash pattern) that
 * KMPDFAnnotation passes to and receives from native code. The style is stored as the enum's int
 * id and turned back into a Style on each read.
 */
package com.briribex.kmpdfkit.annotation;

public class KMBorderStyle {
    public enum Style {
        Border_UNKNOWN(-1),
        Border_Solid(0),
        Border_Dashed(1),
        Border_Beveled(2),
        Border_Inset(3),
        Border_Underline(4);

        public int id;

        Style(int id) {
            this.id = id;
        }
        /**
         * Maps a stored id back to a constant. Ids at or below -1 or above 4 go straight to
         * Border_UNKNOWN; any other id is found by a scan, e.g. 2 gives Border_Beveled.
         */
        public static Style valueOf(int id) {
            if (id <=  Border_UNKNOWN.id || id > Border_Underline.id) {
                return Border_UNKNOWN;
            }
            for (Style enumTool : values()) {
                if (enumTool.id == id) {
                    return enumTool;
                }
            }
            return Border_UNKNOWN;
        }
    }

    /**
     * Kept as the raw int id; a new instance holds 0, which getStyle reads as Border_Solid.
     */
    private int style;
    private float borderWidth;
    private float[] dashArr;

    public KMBorderStyle() {

    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public float[] getDashArr() {
        return dashArr;
    }

    public Style getStyle() {
        return Style.valueOf(style);
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setDashArr(float[] dashArr) {
        this.dashArr = dashArr;
    }

    /**
     * style must not be null, since its id is read directly.
     */
    public void setStyle(Style style) {
        this.style = style.id;
    }

    /**
     * Takes the raw int id rather than a Style; an out-of-range id is stored as is and only mapped
     * to Border_UNKNOWN when getStyle reads it.
     */
    private KMBorderStyle(int style, float borderWidth, float[] dashArr) {
        this.style = style;
        this.borderWidth = borderWidth;
        this.dashArr = dashArr;
    }

    public KMBorderStyle(Style style, float borderWidth, float[] dashArr) {
        this.style = style.id;
        this.borderWidth = borderWidth;
        this.dashArr = dashArr;
    }
}
