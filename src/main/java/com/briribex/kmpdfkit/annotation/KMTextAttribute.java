/*
 * Holds a font name, size and color for annotation text, with a copy method and a nested helper
 * that works on font names by substring. The helper classifies a name as Courier, Helvetica or
 * Times and detects bold and italic words in it. It also builds a standard font name from a family
 * plus bold and italic flags, so a name can be taken apart and rebuilt. It also loads one fixed
 * fallback typeface from the app's assets.
 */
package com.briribex.kmpdfkit.annotation;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

public class KMTextAttribute {
    private float fontSize;
    private int color;

    private String fontName;

    public KMTextAttribute(String fontName, float fontSize, int color) {
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.color = color;
    }

    /**
     * Builds a new instance from the three fields instead of calling Object.clone, so later setter
     * calls on either object do not affect the other.
     */
    public KMTextAttribute clone() {
        KMTextAttribute attr = new KMTextAttribute(this.fontName, this.fontSize, this.color);
        return attr;
    }

    public int getColor() {
        return color;
    }

    public String getFontName() {
        return fontName;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public static class KMFontNameHelper {
        public enum FontType {
            Unknown,
            Courier,
            Helvetica,
            Times_Roman
        }

        private static final String Font_Folder = "fonts";
        private static final String File_Type = ".ttf";

        public static final String Font_Default_Type = "Helvetica";
        public static final String Font_Favorite_Type = "Courier";

        /**
         * Checks are case-sensitive substring tests in this order: Courier, Helvetica, then Times.
         * For example, "Times-BoldItalic" gives Times_Roman, while "helvetica", null or empty give
         * Unknown.
         */
        public static FontType getFontType(String fontName) {
            if (TextUtils.isEmpty(fontName))
                return FontType.Unknown;

            if (fontName.contains(FontType.Courier.name()))
                return FontType.Courier;
            else if (fontName.contains(FontType.Helvetica.name()))
                return FontType.Helvetica;
            else if (fontName.contains("Times"))
                return FontType.Times_Roman;
            else return FontType.Unknown;

        }

        /**
         * fontName is only checked for being non-empty; every non-empty name loads the same fixed
         * .ttf asset, whose path is built from Font_Folder and File_Type.
         */
        public static Typeface getInnerTypeface(Context context, String fontName) {
            if (context == null)
                return Typeface.DEFAULT;
            if (TextUtils.isEmpty(fontName))
                return Typeface.DEFAULT;
            Typeface typeface;
            // A RuntimeException from asset loading, such as a missing font file, yields
            // Typeface.DEFAULT instead of propagating.
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), Font_Folder + "/" + "DroidSansFallback" + File_Type);

            } catch (RuntimeException e) {
                return Typeface.DEFAULT;
            }
            if (typeface == null)
                typeface = Typeface.DEFAULT;
            return typeface;
        }

        //the two functions just judge whether the font contains bold or italic words
        // Times-BoldItalic, Courier-BoldOblique
        public static boolean isBold(String fontName) {
            if (TextUtils.isEmpty(fontName))
                return false;
            if (fontName.contains("Bold"))
                return true;
            else return false;
        }

        /**
         * Oblique counts as italic, so "Courier-BoldOblique" is both bold and italic.
         */
        public static boolean isItalic(String fontName) {
            if (TextUtils.isEmpty(fontName))
                return false;
            if (fontName.contains("Italic") || fontName.contains("Oblique"))
                return true;
            else return false;
        }

        /**
         * fontType must be non-null, since switching on a null enum throws NullPointerException.
         * Unknown and plain Helvetica both yield "Helvetica", because the Helvetica case falls
         * through to default when neither flag is set.
         */
        public static String obtainFontName(FontType fontType, boolean bold, boolean italic) {
            String mBase14FontName;
            switch (fontType) {
                case Courier:
                    if (!bold && !italic) {
                        mBase14FontName = "Courier";
                    } else if (bold && !italic) {
                        mBase14FontName = "Courier-Bold";
                    } else if (!bold && italic) {
                        mBase14FontName = "Courier-Oblique";
                    } else {
                        mBase14FontName = "Courier-BoldOblique";
                    }
                    break;
                case Helvetica:
                    if (bold || italic) {
                        if (bold && !italic) {
                            mBase14FontName = "Helvetica-Bold";
                        } else if (!bold && italic) {
                            mBase14FontName = "Helvetica-Oblique";
                        } else {
                            mBase14FontName = "Helvetica-BoldOblique";
                        }
                        break;
                    }
                // Reached by fall-through from plain Helvetica and directly by Unknown; its place
                // before the Times_Roman case does not change which case matches.
                default:
                    mBase14FontName = "Helvetica";
                    break;
                case Times_Roman:
                    if (!bold && !italic) {
                        mBase14FontName = "Times-Roman";
                    } else if (bold && !italic) {
                        mBase14FontName = "Times-Bold";
                    } else if (!bold && italic) {
                        mBase14FontName = "Times-Italic";
                    } else {
                        mBase14FontName = "Times-BoldItalic";
                    }
                    break;
            }
            return mBase14FontName;
        }

    }
}
