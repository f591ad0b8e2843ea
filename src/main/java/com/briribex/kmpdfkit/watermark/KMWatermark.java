/*
 * Wraps a native watermark handle held as a long and forwards watermark settings and lifecycle
 * calls to JNI methods. Each forwarding method first checks that the handle is nonzero. When it is
 * zero, setters and lifecycle calls return false and getters return a fixed default without
 * calling native code. release() zeroes the handle once native close succeeds, and clear()
 * releases on success, so after either the object answers only with defaults. Alignment enums
 * travel to native code as int ids and are mapped back through their valueOf(int), while text
 * colors are converted between a packed int and float components through ColorUtils.
 */
package com.briribex.kmpdfkit.watermark;

import android.graphics.Bitmap;

import com.briribex.kmpdfkit.common.ColorUtils;

/**
 * KMPDFium Watermark function class
 */
public abstract class KMWatermark {

    /**
     * Fixed at construction with no setter, so getType keeps reporting it even after the handle is
     * released.
     */
    private Type type;
    /**
     * Native handle; zero means no live native object, and every forwarding method checks it
     * before any native call.
     */
    private long watermarkPtr;

    /**
     * Stores the handle without validation; an object built with zero answers every call with its
     * default or false.
     */
    public KMWatermark(Type type, long watermarkPtr) {
        this.type = type;
        this.watermarkPtr = watermarkPtr;
    }

    /**
     * @return the type of this watermark
     */
    public Type getType() {
        return type;
    }

    public enum Type {
        WATERMARK_TYPE_UNKWON(-1),
        WATERMARK_TYPE_TEXT(0),
        WATERMARK_TYPE_IMG(1);

        /**
         * Linear scan over the constants; an id with no match, such as 5, yields
         * WATERMARK_TYPE_UNKWON rather than null or an exception.
         */
        public static Type valueOf(int id) {
            for (Type t : values()) {
                if (t.id == id) {
                    return t;
                }
            }

            return WATERMARK_TYPE_UNKWON;
        }

        /**
         * Numeric code that valueOf(int) matches against.
         */
        public int id;
        Type(int id) {
            this.id = id;
        }
    }

    // General functions

    /**
     * Remove watermark from pdf; on success this object is released
     * and its pointer becomes invalid
     */
    public boolean clear() {
        // Without a handle there is nothing to remove, so native code is never reached.
        if (watermarkPtr == 0) {
            return false;
        }

        boolean result = nativeClear(watermarkPtr);
        // Releases only on success; if the native clear fails the handle stays set, so isValid
        // remains true and the caller can still release it.
        if (result) {
            release();
        }
        return result;
    }

    /**
     * @return true if watermarkPtr is not zero, otherwise false
     */
    public boolean isValid() {
        return (watermarkPtr != 0);
    }

    /**
     * Create watermark
     */
    public boolean create() {
        if (watermarkPtr == 0) {
            return false;
        }

        // Returns the native result directly; unlike clear, a success here leaves the handle in
        // place.
        return nativeCreate(watermarkPtr);
    }

    /**
     * Release the object
     */
    public boolean release() {
        if (watermarkPtr == 0) {
            return false;
        }

        // A second release after a successful one returns false at the zero check without calling
        // native close again.
        boolean result = nativeClose(watermarkPtr);
        // The handle is zeroed only on success; a failed close leaves it set, so every other
        // method keeps forwarding to it.
        if (result) {
            watermarkPtr = 0;
        }

        return result;
    }

    /**
     * Call this method if need to re-apply new settings
     */
    public boolean update() {
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeUpdate(watermarkPtr);
    }

    // basic

    /**
     * Sets the pages of pdf to be watermarked
     *
     * @param pages page string
     */
    public boolean setPages(String pages) {
        if (watermarkPtr == 0) {
            return false;
        }

        // The page string goes to native code unparsed; its format is not checked on the Java
        // side.
        return nativeSetPages(watermarkPtr, pages);
    }

    /**
     * @return pages to be watermarked page string
     */
    public String getPages() {
        if (watermarkPtr == 0) {
            // The empty-string default cannot be told apart from an empty page string returned by
            // native code.
            return "";
        }

        return nativeGetPages(watermarkPtr);
    }

    /**
     * Set the opacity of watermark
     */
    public boolean setOpacity(float opacity) {
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeSetOpacity(watermarkPtr, opacity);
    }

    /**
     * @return opacity of watermark
     */
    public float getOpacity() {
        if (watermarkPtr == 0) {
            // Returns 1.0f when there is no handle.
            return 1.0f;
        }

        return nativeGetOpacity(watermarkPtr);
    }

    /**
     * watermark size scaling factor (multiply the original size)
     */
    public boolean setScale(float scale) {
        // A zero or negative scale is rejected before reaching native code, so setScale(0f)
        // returns false and leaves the stored scale unchanged.
        if (watermarkPtr == 0 || scale <= 0.0f) {
            return false;
        }

        return nativeSetScale(watermarkPtr, scale);
    }

    /**
     * watermark size scaling factor (multiply the original size)
     */
    public float getScale() {
        if (watermarkPtr == 0) {
            return 1.0f;
        }

        return nativeGetScale(watermarkPtr);
    }


    /**
     * Vertical distance between two watermarks
     */
    public boolean setVerticalSpacing(float verticalSpacing) {
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeSetVerticalSpacing(watermarkPtr, verticalSpacing);
    }

    public float getVerticalSpacing() {
        // Spacing, rotation and offset getters all fall back to 0.0f when there is no handle.
        if (watermarkPtr == 0) {
            return 0.0f;
        }

        return nativeGetVerticalSpacing(watermarkPtr);
    }

    /**
     * Horizontal distance between two watermarks
     */
    public boolean setHorizontalSpacing(float horizontalSpacing) {
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeSetHorizontalSpacing(watermarkPtr, horizontalSpacing);
    }

    public float getHorizontalSpacing() {
        if (watermarkPtr == 0) {
            return 0.0f;
        }

        return nativeGetHorizontalSpacing(watermarkPtr);
    }
    /**
     * The rotation angle
     */
    public boolean setRotation(float rotation) {
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeSetRotation(watermarkPtr, rotation);
    }

    public float getRotation() {
        if (watermarkPtr == 0) {
            return 0.0f;
        }

        return nativeGetRotation(watermarkPtr);
    }

    /**
     * Set whether to put watermark at the front or the back
     */
    public boolean setFront(boolean isFront) {
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeSetFront(watermarkPtr, isFront);
    }

    public boolean isFront() {
        // Without a handle this returns false, which is the same answer as a watermark placed at
        // the back.
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeIsFront(watermarkPtr);
    }

    /**
     * Set watermark to fill the entire page
     */
    public boolean setFullScreen(boolean isFullScreen) {
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeSetFullScreen(watermarkPtr, isFullScreen);
    }

    public boolean isFullScreen() {
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeIsFullScreen(watermarkPtr);
    }

    /**
     * The left, right and center horizontal alignment positions of watermark
     */
    public enum Horizalign {
        /**
         * Each id is the int handed to native code by setHorizalign.
         */
        WATERMARK_HORIZALIGN_UNKOWN(-1), // UNKNOWN
        WATERMARK_HORIZALIGN_LEFT(0),
        WATERMARK_HORIZALIGN_CENTER(1),
        WATERMARK_HORIZALIGN_RIGHT(2);


        /**
         * Maps the int from native code back to a constant; an unrecognised code becomes
         * WATERMARK_HORIZALIGN_UNKOWN.
         */
        public static Horizalign valueOf(int id) {
            for (Horizalign t : values()) {
                if (t.id == id) {
                    return t;
                }
            }

            return WATERMARK_HORIZALIGN_UNKOWN;
        }

        public int id;

        Horizalign(int id) {
            this.id = id;
        }
    }
    public boolean setHorizalign(Horizalign align) {
        if (watermarkPtr == 0) {
            return false;
        }

        // A null align throws NullPointerException here, but only after the handle check has
        // passed.
        return nativeSetHorizalign(watermarkPtr, align.id);
    }

    public Horizalign getHorizalign() {
        if (watermarkPtr == 0) {
            return Horizalign.WATERMARK_HORIZALIGN_UNKOWN;
        }

        // Any code outside -1..2 from native code comes back as WATERMARK_HORIZALIGN_UNKOWN.
        return Horizalign.valueOf(nativeGetHorizalign(watermarkPtr));
    }

    /*
     * The top, bottom and middle vertical alignment of watermark
     */
    public enum Vertalign {
        WATERMARK_VERTALIGN_UNKOWN(-1), // UNKNOWN
        WATERMARK_VERTALIGN_TOP(0),
        WATERMARK_VERTALIGN_CENTER(1),
        WATERMARK_VERTALIGN_BOTTOM(2);

        /**
         * Same lookup as Horizalign.valueOf: an unmatched id falls back to
         * WATERMARK_VERTALIGN_UNKOWN.
         */
        public static Vertalign valueOf(int id) {
            for (Vertalign t : values()) {
                if (t.id == id) {
                    return t;
                }
            }

            return WATERMARK_VERTALIGN_UNKOWN;
        }

        public int id;

        Vertalign(int id) {
            this.id = id;
        }
    }
    public boolean setVertalign(Vertalign align) {
        if (watermarkPtr == 0) {
            return false;
        }

        // As with setHorizalign, a null align fails on reading its id.
        return nativeSetVertalign(watermarkPtr, align.id);
    }

    public Vertalign getVertalign() {
        if (watermarkPtr == 0) {
            return Vertalign.WATERMARK_VERTALIGN_UNKOWN;
        }

        return Vertalign.valueOf(nativeGetVertalign(watermarkPtr));
    }

    /**
     * The horizontal offset of watermark
     */
    public boolean setHorizOffset(float horizOffset) {
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeSetHorizOffset(watermarkPtr, horizOffset);
    }

    public float getHorizOffset() {
        if (watermarkPtr == 0) {
            return 0.0f;
        }

        return nativeGetHorizOffset(watermarkPtr);
    }

    /**
     * The vertical offset of watermark
     */
    public boolean setVertOffset(float vertOffset) {
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeSetVertOffset(watermarkPtr, vertOffset);
    }

    public float getVertOffset() {
        if (watermarkPtr == 0) {
            return 0.0f;
        }

        return nativeGetVertOffset(watermarkPtr);
    }


    // text

    /**
     * Text watermarked
     */
    public boolean setText(String text) {
        // The text goes to native code unchanged, with no null or empty check here.
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeSetText(watermarkPtr, text);
    }

    /**
     * @return text of watermark
     */
    public String getText() {
        if (watermarkPtr == 0) {
            return "";
        }

        return nativeGetText(watermarkPtr);
    }

    /**
     * Sets font name
     */
    public boolean setFontName(String fontName) {
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeSetFontName(watermarkPtr, fontName);
    }

    /**
     * @return font name
     */
    public String getFontName() {
        if (watermarkPtr == 0) {
            return "";
        }

        return nativeGetFontName(watermarkPtr);
    }

    /** RGB values(0xRRGGBB) watermarked */
    public boolean setTextRGBColor(int rgbColor) {
        if (watermarkPtr == 0) {
            return false;
        }

        // ColorUtils splits the packed 0xRRGGBB int into a float array, and only its first three
        // entries are passed on, as r, g and b.
        float[] rgb = ColorUtils.toFloatArray(rgbColor);
        return snativeSetTextRGBColor(watermarkPtr, rgb[0], rgb[1], rgb[2]);
    }

    /**
     * @return text color
     */
    public int getTextRGBColor() {
        if (watermarkPtr == 0) {
            // Without a handle this returns 0, which reads as black in 0xRRGGBB, so a missing
            // handle cannot be told apart from a black text color.
            return 0;
        }
        // Native code returns float components, and ColorUtils.parseColor packs them back into one
        // int.
        return ColorUtils.parseColor(nativeGetTextRGBColor(watermarkPtr));
    }

    /**
     * The size of watermark font
     */
    public boolean setFontSize(float fontSize) {
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeSetFontSize(watermarkPtr, fontSize);
    }

    /**
     * @return font size
     */
    public float getFontSize() {
        if (watermarkPtr == 0) {
            // Returns -1.0f, unlike the 0.0f or 1.0f defaults of the other float getters.
            return -1.0f;
        }

        return nativeGetFontSize(watermarkPtr);
    }

    // image


    /**
     * Sets the watermark image from an image file and a mask file
     */
    public boolean setImage(String imageFile, String maskFile, int scaleWidth, int scaleHeight) {
        if (watermarkPtr == 0) {
            return false;
        }

        // File paths and target size pass through untouched; whether either file exists is not
        // checked on the Java side.
        return nativeSetImage(watermarkPtr, imageFile, maskFile, scaleWidth, scaleHeight);
    }

    public boolean setImage(Bitmap image, int scaleWidth, int scaleHeight) {
        if (watermarkPtr == 0) {
            return false;
        }

        // Bitmap.getPixels throws on a recycled bitmap, so a null or recycled image is rejected
        // before any pixels are read.
        if (image == null || image.isRecycled()) {
            return false;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        // Holds one packed ARGB int per pixel; a 100x50 bitmap gives 5000 entries.
        int[] pixels = new int[width * height];
        // Stride equals width, so row y starts at index y*width, and the whole bitmap is copied
        // starting at its top-left corner.
        image.getPixels(pixels, 0, width, 0, 0, width, height);

        // Sends both the source size, needed to read the flat pixel array, and the requested
        // scaled size.
        return nativeSetImageByPixels(watermarkPtr, pixels, width, height, scaleWidth, scaleHeight);
    }

    /**
     * @return image of watermark
     */
    public Bitmap getImage() {
        if (watermarkPtr == 0) {
            // Returns null when there is no handle, so callers must check the result before using
            // the bitmap.
            return null;
        }

        return nativeGetImage(watermarkPtr);
    }

    /**
     * Save image data to image file
     */
    public boolean saveImage(String imagePath, String imageFilename) {
        if (watermarkPtr == 0) {
            return false;
        }

        return nativeSaveImage(watermarkPtr, imagePath, imageFilename);
    }

    // jni
    public native boolean nativeCreate(long ptr);
    /**
     * Each native method takes the raw handle as ptr; the wrappers above pass watermarkPtr only
     * after checking that it is nonzero.
     */
    public native boolean nativeUpdate(long ptr);
    public native boolean nativeClose(long ptr);
    public native boolean nativeClear(long ptr);

    public native boolean nativeSetPages(long ptr, String pages);
    public native String nativeGetPages(long ptr);
    public native boolean nativeSetText(long ptr, String text);
    public native String nativeGetText(long ptr);

    public native boolean nativeSetFontName(long ptr, String fontName);
    public native String nativeGetFontName(long ptr);

    /**
     * The width and height parameters receive setImage's scaleWidth and scaleHeight.
     */
    public native boolean nativeSetImage(long ptr, String imagePath, String maskFile, int width, int height);
    /**
     * srcWidth and srcHeight describe the flat pixels array, while width and height are the
     * requested scaled size.
     */
    public native boolean nativeSetImageByPixels(long ptr, int[] pixels, int srcWidth, int srcHeight, int width, int height);

    public native Bitmap nativeGetImage(long ptr);
    public native boolean nativeSaveImage(long ptr, String imagePath, String imageFilename);

    /**
     * Returns the color components that getTextRGBColor packs into an int through
     * ColorUtils.parseColor.
     */
    public native float[] nativeGetTextRGBColor(long ptr);
    public native boolean snativeSetTextRGBColor(long ptr, float r, float g, float b);
    public native boolean nativeSetFontSize(long ptr, float fontSize);
    public native float nativeGetFontSize(long ptr);
    public native boolean nativeSetOpacity(long ptr, float opacity);
    public native float nativeGetOpacity(long ptr);
    public native boolean nativeSetScale(long ptr, float scale);
    public native float nativeGetScale(long ptr);

    public native boolean nativeSetVerticalSpacing(long ptr, float verticalSpacing);
    public native float nativeGetVerticalSpacing(long ptr);
    public native boolean nativeSetHorizontalSpacing(long ptr, float horizontalSpacing);
    public native float nativeGetHorizontalSpacing(long ptr);
    public native boolean nativeSetRotation(long ptr, float rotation);
    public native float nativeGetRotation(long ptr);

    public native boolean nativeSetFront(long ptr, boolean isFront);
    public native boolean nativeIsFront(long ptr);

    public native boolean nativeSetFullScreen(long ptr, boolean isFullScreen);
    public native boolean nativeIsFullScreen(long ptr);

    /**
     * align carries Horizalign.id, and nativeGetHorizalign's result is mapped back through
     * Horizalign.valueOf.
     */
    public native boolean nativeSetHorizalign(long ptr, int align);
    public native int nativeGetHorizalign(long ptr);

    /**
     * align carries Vertalign.id, and nativeGetVertalign's result is mapped back through
     * Vertalign.valueOf.
     */
    public native boolean nativeSetVertalign(long ptr, int align);
    public native int nativeGetVertalign(long ptr);

    public native boolean nativeSetHorizOffset(long ptr, float horizOffset);
    public native float nativeGetHorizOffset(long ptr);
    public native boolean nativeSetVertOffset(long ptr, float vertOffset);
    public native float nativeGetVertOffset(long ptr);
}
