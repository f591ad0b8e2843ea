/*
 * Wraps a native stamp annotation holding one of several stamp kinds: a standard stamp named by a
 * fixed string, a text stamp, an image loaded from a path, or a digital stamp. Setters check that
 * the handle is valid and the input complete. They then pass strings, integer codes, float colors
 * and a quarter-turn rotation count to native methods. The four content setters raise
 * shouldUpdateAp, but setStampSignature does not. The overridden updateAp regenerates the
 * appearance only while that flag is up, so repeated calls after one change do the work once.
 */
package com.briribex.kmpdfkit.annotation;

import android.text.TextUtils;

import com.briribex.kmpdfkit.common.ColorUtils;
import com.briribex.kmpdfkit.page.KMPDFPage;

public class KMPDFStampAnnotation extends KMPDFAnnotation {
    // Standard Stamp content list
    public static enum StandardStamp {
        NOTAPPROVED("NotApproved"),
        APPROVED("Approved"),
        COMPLETED("Completed"),
        FINAL("Final"),
        DRAFT("Draft"),
        CONFIDENTIAL("Confidential"),
        NOTFORPUBLICRELEASE("NotForPublicRelease"),
        FORPUBLICRELEASE("ForPublicRelease"),
        FORCOMMENT("ForComment"),
        VOID("Void"),
        PRELIMINARYRESULTS("PreliminaryResults"),
        INFORMATIONONLY("InformationOnly"),
        ACCEPTED("Accepted"),
        REJECTED("Rejected"),
        WITNESS("Witness"),
        INITIALHERE("InitialHere"),
        SIGNHERE("SignHere"),
        REVISED("revised"),
        PRIVATEACCEPTED("PrivateMark#1"),
        PRIVATEREJECTED("PrivateMark#2"),
        PRIVATERADIOMARK("PrivateMark#3"),
        /**
         * Its empty content makes setStandardStamp reject it.
         */
        UNKNOWN("");

        public final String content;

        StandardStamp(String c) {
            this.content = c;
        }

        /**
         * Matches the exact, case-sensitive content string, and a null or unmatched name gives
         * UNKNOWN; for example, "Revised" misses REVISED, whose content is lowercase.
         */
        public static StandardStamp str2Enum(String name) {
            for (StandardStamp t : StandardStamp.values()) {
                if (TextUtils.equals(t.content, name)) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }

    // Stamp Type list
    public static enum StampType {
        UNKNOWN_STAMP(0),
        STANDARD_STAMP(1),
        IMAGE_STAMP(2),
        TEXT_STAMP(3),
        DIGITAL_STAMP(4);

        public final int id;

        StampType(int id) {
            this.id = id;
        }

        /**
         * Overloads the enum's built-in valueOf(String) with a linear search by id; an unmatched
         * id such as 9 gives UNKNOWN_STAMP.
         */
        public static StampType valueOf(int id) {
            for (StampType type : StampType.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return UNKNOWN_STAMP;
        }
    }

    // text stamp shape list
    public enum TextStampShape {
        TEXTSTAMP_RECT(0),
        TEXTSTAMP_LEFT_TRIANGLE(1),
        TEXTSTAMP_RIGHT_TRIANGLE(2),
        TEXTSTAMP_NONE(3);

        public final int id;

        TextStampShape(int value) {
            this.id = value;
        }

        /**
         * Ids outside 0–3 fall back to TEXTSTAMP_NONE rather than null.
         */
        public static TextStampShape valueOf(int value) {
            for (TextStampShape t : TextStampShape.values()) {
                if (t.id == value) {
                    return t;
                }
            }
            return TEXTSTAMP_NONE;
        }
    }

    // text stamp color list
    public enum TextStampColor {
        TEXTSTAMP_WHITE(0),
        TEXTSTAMP_RED(1),
        TEXTSTAMP_GREEN(2),
        TEXTSTAMP_BLUE(3);

        public final int id;

        TextStampColor(int value) {
            this.id = value;
        }

        /**
         * Ids outside 0–3 fall back to TEXTSTAMP_WHITE, so an unknown color code reads as white.
         */
        public static TextStampColor valueOf(int value) {
            for (TextStampColor t : TextStampColor.values()) {
                if (t.id == value) {
                    return t;
                }
            }
            return TEXTSTAMP_WHITE;
        }
    }

    /**
     * Raised by the content setters and cleared by updateAp; it starts false, so updateAp on a
     * freshly wrapped stamp does nothing.
     */
    private boolean shouldUpdateAp = false;

    private KMPDFStampAnnotation(long ptr) {
        super(ptr, Type.STAMP);
    }

    @Override
    public boolean updateAp() {
        if (shouldUpdateAp) {
            // The flag is cleared before the regeneration, so the next call does not retry a
            // failed super.updateAp.
            shouldUpdateAp = false;
            return super.updateAp();
        }
        // Nothing pending counts as success.
        return true;
    }

    // get immediate info
    public StampType getStampType() {
        if (!isValid()) {
            return StampType.UNKNOWN_STAMP;
        }
        // Native codes go through StampType.valueOf, so an unexpected code reads as UNKNOWN_STAMP.
        return StampType.valueOf(nativeGetStampType(annotPtr));
    }

    public boolean isStampSignature() {
        if (!isValid()) {
            return false;
        }
        return nativeIsStampSignature(annotPtr);
    }

    public boolean setStampSignature(boolean s) {
        if (!isValid()) {
            return false;
        }
        return nativeSetStampSignature(annotPtr, s);
    }


    /**
     * Standard Stamps
     */
    public StandardStamp getStandardStamp() {
        if (!isValid()) {
            return StandardStamp.UNKNOWN;
        }
        return StandardStamp.str2Enum(nativeGetStandardStamp(annotPtr));
    }

    public boolean setStandardStamp(final StandardStamp standardStamp) {
        // UNKNOWN is rejected here because its content is empty.
        if (!isValid() || standardStamp == null || TextUtils.isEmpty(standardStamp.content))
            return false;
        // rotationDir counts quarter turns by integer division: 270 degrees gives 3 and 90 gives
        // 1. An existing appearance's rotation wins over the page's. Unless
        // isAllowCorrectAnnotationAp returns true, both are ignored and the value stays 0.
        int rotationDir = 0;
        if (isAllowCorrectAnnotationAp()) {
            if (hasAp()) {
                rotationDir = getApRotation() / 90;
            } else if (kmpdfPage != null && kmpdfPage.isValid()) {
                rotationDir = kmpdfPage.getRotation() / 90;
            }
        }

        // The flag is raised before the native call, so it stays set even when that call returns
        // false.
        shouldUpdateAp = true;
        return nativeSetStandardStamp(annotPtr, standardStamp.content, rotationDir);
    }

    /**
     * Text stamp
     */
    public TextStamp getTextStamp() {
        if (!isValid()) {
            return null;
        }
        return nativeGetTextStamp(annotPtr);
    }

    public boolean setTextStamp(final TextStamp textStamp) {
        if (!isValid() || textStamp == null ||
                textStamp.content == null || textStamp.date == null) {
            return false;
        }
        // Rotation is worked out exactly as in setStandardStamp.
        int rotationDir = 0;
        if(isAllowCorrectAnnotationAp()) {
            if (hasAp()) {
                rotationDir = getApRotation() / 90;
            } else if (kmpdfPage != null && kmpdfPage.isValid()) {
                rotationDir = kmpdfPage.getRotation() / 90;
            }
        }

        shouldUpdateAp = true;
        // Shape and color are passed as their integer ids; the TextStamp constructor's fallbacks
        // keep both enums non-null.
        return nativeSetTextStamp(annotPtr, textStamp.content, textStamp.date,
                textStamp.textStampShape.id, textStamp.textStampColor.id, rotationDir);
    }
    /**
     * Image Stamp
     */
    public boolean setImageStamp(String imagePath) {
        // Only an empty-path check happens here; whether the file can be read is left to the
        // native call.
        if (!isValid() || TextUtils.isEmpty(imagePath)) {
            return false;
        }

        shouldUpdateAp = true;
        return nativeSetImageStamp(annotPtr, imagePath);
    }

    /**
     * digital stamp
     */

    public DigitalStamp getDigitalStamp() {
        if (!isValid()) {
            return null;
        }
        return nativeGetDigitalStamp(annotPtr);
    }

    public boolean setDigitalStamp(final DigitalStamp digitalStamp) {
        // unit, date and fullName must all be non-null; color and alpha are ints and need no
        // check.
        if (!isValid() || digitalStamp == null
                || digitalStamp.unit == null
                || digitalStamp.date == null
                || digitalStamp.fullName == null) {
            return false;
        }
        int rotationDir = 0;
        if (isAllowCorrectAnnotationAp()) {
            if (hasAp()) {
                rotationDir = getApRotation() / 90;
            } else if (kmpdfPage != null && kmpdfPage.isValid()) {
                rotationDir = kmpdfPage.getRotation() / 90;
            }
        }

        shouldUpdateAp = true;
        // The packed color is split into three floats, and the 0–255 alpha is scaled to 0–1: 255
        // gives 1.0 and 51 gives 0.2.
        float[] rgb = ColorUtils.toFloatArray(digitalStamp.color);
        float alpha = digitalStamp.alpha / 255f;
        return nativeSetDigitalStamp(
                annotPtr, digitalStamp.unit,
                digitalStamp.date, digitalStamp.fullName,
                rgb[0], rgb[1], rgb[2],
                alpha, rotationDir);
    }

    /**
     * Holder for text stamp input whose private fields the outer class reads directly; the
     * constructor turns integer shape and color codes into enums using their valueOf fallbacks.
     */
    public static class TextStamp {
        private String content;
        private String date;
        private TextStampShape textStampShape;
        private TextStampColor textStampColor;

        public TextStamp(String content, String date, int textStampShape, int textStampColor) {
            this.content = content;
            this.date = date;
            this.textStampShape = TextStampShape.valueOf(textStampShape);
            this.textStampColor = TextStampColor.valueOf(textStampColor);
        }
    }

    /**
     * Holder for digital stamp input; color is a packed int and alpha a 0–255 value, both
     * converted by setDigitalStamp before the native call.
     */
    public static class DigitalStamp {
        private String unit;
        private String date;
        private String fullName;
        private int color;
        private int alpha;

        public DigitalStamp(String unit, String date, String fullName, int color, int alpha) {
            this.unit = unit;
            this.date = date;
            this.fullName = fullName;
            this.color = color;
            this.alpha = alpha;
        }
    }

    // native
    private native int nativeGetStampType(long annot);

    private native boolean nativeIsStampSignature(long annot);

    private native boolean nativeSetStampSignature(long annot, boolean s);

    // standard stamp
    private native String nativeGetStandardStamp(long annot);

    /**
     * rotate receives the quarter-turn count computed by the setter.
     */
    private native boolean nativeSetStandardStamp(long annot, String t, int rotate);

    // text stamp
    private native TextStamp nativeGetTextStamp(long annot);

    private native boolean nativeSetTextStamp(long annot, String text, String time, int textStampShape, int textStampColor, int rotate);

    // image stamp
    private native boolean nativeSetImageStamp(long annot, String filePath);

    // digital stamp
    private native DigitalStamp nativeGetDigitalStamp(long annot);

    private native boolean nativeSetDigitalStamp(long annot, String unit, String date, String fullName, float r, float g, float b, float a, int rotate);

}
