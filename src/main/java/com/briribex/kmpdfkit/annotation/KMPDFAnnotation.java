/*
 * Wraps a native annotation handle, annotPtr, and forwards reads and writes of colours,
 * transparency, border, text, dates, rect, flags, media sources and the appearance stream to JNI
 * methods. Nearly every public method first checks isValid (a nonzero handle) and returns a fixed
 * fallback such as false, null, "", 0 or a default number instead of calling native code. The flag
 * bits and the appearance rotation are cached on the Java side, and close or a successful
 * removeFromPage zero the handle. The three update methods share one rule for the quarter-turn
 * rotation they hand to native code, driven by allowCorrectAnnotationAp and the attached page.
 */
package com.briribex.kmpdfkit.annotation;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;

import com.briribex.kmpdfkit.common.KMPDFDate;
import com.briribex.kmpdfkit.document.KMPDFSDKConfig;
import com.briribex.kmpdfkit.page.KMPDFPage;

import java.io.File;

public abstract class KMPDFAnnotation {
    /**
     * Bit masks meant to be combined with |, e.g. Print | Locked = 4 | 128 = 132, the kind of int
     * getFlag returns and setFlag takes.
     */
    public interface Flag {
        /** If set, do not display the annotation if it does not belong to one of the standard annotation types.*/
        int Invisible = 1 << 0;
        /** If set, do not display or show the annotation in response to user action.*/
        int Hidden = 1 << 1;
        /** If set, print the annotation when the page is printed.*/
        int Print = 1 << 2;
        /** If set, do not scale the annotation's appearance to match the magnification of the page.*/
        int NoZoom = 1 << 3;
        /** If set, do not rotate the annotation's appearance to match the rotation of the page. */
        int NoRotate = 1 << 4;
        /** If set, do not display the annotation on the screen or allow it to be opened by means of activating an object (for example, a link annotation) */
        int NoView = 1 << 5;
        /** If set, do not allow the annotation to interact with the user.*/
        int ReadOnly = 1 << 6;
        /** If set, do not allow the annotation to be deleted or its properties (including position and size) to be modified by the user.*/
        int Locked = 1 << 7;
        /** If set, invert the interpretation of the NoView flag for certain events. A typical use is to have an annotation that appears only when a mouse cursor is held over it.*/
        int ToggleNoView = 1 << 8;
        /** If set, do not allow the contents of the annotation to be modified by the user.*/
        int LockedContents = 1 << 9;
    }

    /**
     * Ids follow the order shown from 0 to 28; the type is fixed by the constructor and only read
     * back through getType.
     */
    public enum Type {
        UNKNOWN(0),
        TEXT(1),
        LINK(2),
        FREETEXT(3),
        LINE(4),
        SQUARE(5),
        CIRCLE(6),
        POLYGON(7),
        POLYLINE(8),
        HIGHLIGHT(9),
        UNDERLINE(10),
        SQUIGGLY(11),
        STRIKEOUT(12),
        STAMP(13),
        CARET(14),
        INK(15),
        POPUP(16),
        FILEATTACHMENT(17),
        SOUND(18),
        MOVIE(19),
        WIDGET(20),
        SCREEN(21),
        PRINTERMARK(22),
        TRAPNET(23),
        WATERMARK(24),
        _3D(25),
        RICHMEDIA(26),
        REDACT(27),
        INTERCHANGE(28),
        ;

        public final int id;

        Type(int id) {
            this.id = id;
        }
    }
    public enum MediaSourceType {
        MEDIA_SRC_TYPE_UNKNOWN(0),
        MEDIA_SRC_TYPE_URL(1),
        MEDIA_SRC_TYPE_STREAM(2),
        ;
        public final int id;
        MediaSourceType(int id) {
            this.id = id;
        }
        /**
         * Any id not listed, including negative ones, falls back to MEDIA_SRC_TYPE_UNKNOWN instead
         * of null.
         */
        public static MediaSourceType valueOf(int id) {
            for (MediaSourceType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return MEDIA_SRC_TYPE_UNKNOWN;
        }
    }
    /**
     * Copied from KMPDFSDKConfig in the constructor, so changing that setting later does not reach
     * existing objects; when false, the update methods always pass rotation 0.
     */
    private boolean allowCorrectAnnotationAp = false;
    /**
     * Java-side cache of the native flag bits: null until read, then filled by the constructor for
     * a valid handle, by getFlag, or by a successful setFlag.
     */
    private Integer flag;

    /**
     * Native handle; 0 means invalid, and the wrapper methods test it through isValid before
     * calling native code.
     */
    public long annotPtr;
    private Type type;

    /**
     * Filled by getApRotation on first read and not refreshed there afterwards, so later native
     * changes to the rotation are not reflected in this value.
     */
    public Integer apRotation; // angle in degrees: 0, 90, 180, 270
    /**
     * Read by the update methods as a fallback source of rotation when the annotation has no
     * appearance stream; it may be null.
     */
    public KMPDFPage kmpdfPage;

    /**
     * The flag is read eagerly only for a nonzero handle; for 0 it stays null and getFlag returns
     * 0.
     */
    public KMPDFAnnotation(long annotPtr, Type type) {
        this.annotPtr = annotPtr;
        this.type = type;
        if (isValid()) {
            this.flag = nativeGetFlag(annotPtr);
        }
        this.allowCorrectAnnotationAp = KMPDFSDKConfig.allowCorrectAnnotationAp;
    }

    /**
     * 将背景色rgb 置空
     * @return
     */
    public boolean clearFilledRGBColor() {
        if (!isValid()) {
            return false;
        } else {
            return nativeClearFilledRGBColor(annotPtr);
        }
    }

    public void close() {
        // Unlike the other wrappers, this makes the native call without an isValid check;
        // afterwards the zeroed handle makes the checking methods return their fallbacks.
        nativeClose(annotPtr);
        annotPtr = 0;
    }

    public int getApRotation() {
        if (!isValid()) {
            return 0;
        }
        // Lazy initialisation is done under the page lock so the native read and the cache write
        // happen together.
        synchronized (KMPDFPage.lockObj) {
            if (apRotation == null) {
                // A native value of 3 gives 3 % 4 * 90 = 270, and 5 gives 1 * 90 = 90, so the
                // result stays in whole quarter turns.
                apRotation = nativeGetAPRotation(annotPtr) % 4 * 90;   //先做%操作，再乘90时，返回的这个rotation才是跟0~360相对应
            }
        }
        return apRotation;
    }

    /**
     * 将注释外观绘制到位图
     * @param bitmapDst:
     * @return
     */
    public boolean getAppearance(Bitmap bitmapDst) {
        synchronized (KMPDFPage.lockObj) {
            // Rejects a null or recycled bitmap before drawing, and holds the page lock for the
            // whole native draw.
            if (!isValid() || bitmapDst == null || bitmapDst.isRecycled()) {
                return false;
            } else {
                return nativeGetAppearance(annotPtr, bitmapDst);
            }
        }
    }

    /**
     * 按像素值将注释外观写入位图
     * @param bitmapDst:
     * @return
     */
    public boolean getAppearanceByPixel(Bitmap bitmapDst) {
        synchronized (KMPDFPage.lockObj) {
            if (!isValid() || bitmapDst == null || bitmapDst.isRecycled()) {
                return false;
            } else {
                int w = bitmapDst.getWidth();
                int h = bitmapDst.getHeight();
                // The native side produces pixels for exactly the bitmap's size, w by h.
                int [] pixels = nativeGetAppearancePixel(annotPtr, w, h);
                if (pixels == null) {
                    return false;
                } else {
                    // Copies the pixels row by row with stride w from offset 0; setPixels needs at
                    // least w * h entries, e.g. 40000 for a 200x200 bitmap.
                    bitmapDst.setPixels(pixels, 0, w, 0, 0, w, h);
                    return true;
                }
            }
        }
    }

    public float[] getBgRGBColor() {
        if (!isValid()) {
            return null;
        } else {
            return nativeGetBgRGBColor(annotPtr);
        }
    }

    /**
     * 获取注释的边框风格
     * @return
     */
    public KMBorderStyle getBorderStyle() {
        if (!isValid()) {
            return null;
        } else {
            return nativeGetBorderStyle(annotPtr);
        }
    }

    public float getBorderWidth() {
        if (!isValid()) {
            // An invalid handle reports width 1.0 rather than 0.
            return 1.0f;
        } else {
            return nativeGetBorderWidth(annotPtr);
        }
    }

    public float[] getBordorRGBColor() {
        if (!isValid()) {
            return null;
        } else {
            return nativeGetBordorRGBColor(annotPtr);
        }
    }

    /**
     * 获取注释的描述内容
     * @return
     */
    public String getContent() {
        // An invalid handle yields an empty string here, whereas getName and getTitle yield null.
        return !isValid() ? "" : nativeGetContent(annotPtr);
    }

    /**
     * 获取注释的创建时间
     * @return
     */
    public KMPDFDate getCreationDate() {
        if (!isValid()) {
            return null;
        } else {
            String kmpdfDateStdStr = nativeGetCreationDate(annotPtr);
            // The native date string is parsed by KMPDFDate.standardDateStr2Date, the inverse of
            // the toStandardDate conversion used by the setters.
            return KMPDFDate.standardDateStr2Date(kmpdfDateStdStr);
        }
    }

    public float[] getFilledRGBColor() {
        if (!isValid()) {
            return null;
        } else {
            return nativeGetFilledRGBColor(annotPtr);
        }
    }

    public float getFilledTransparency() {
        if (!isValid()) {
            return 1.0f;
        } else {
            float transparency = nativeGetFilledTransparency(annotPtr);
            // Only values above 1 are clamped, e.g. 1.2 becomes 1.0; smaller values are returned
            // unchanged.
            if (transparency > 1.0f) {
                transparency = 1.0f;
            }
            return transparency;
        }
    }

    public int getFlag() {
        if (!isValid()) {
            return 0;
        } else {
            // Uses the cached bits when present, so native calls happen at most once unless
            // setFlag replaces the cache.
            if (flag == null) {
                flag = nativeGetFlag(annotPtr);
            }
            return flag;
        }
    }

    public MediaSourceType getMediaSrcType() {
        if (!isValid()) {
            return MediaSourceType.MEDIA_SRC_TYPE_UNKNOWN;
        } else {
            // An unrecognised native id becomes MEDIA_SRC_TYPE_UNKNOWN through
            // MediaSourceType.valueOf.
            int id = nativeGetMediaSrcType(annotPtr);
            return MediaSourceType.valueOf(id);
        }
    }

    /**
     * 获取注释的名称
     * @return
     */
    public String getName() {
        return !isValid() ? null : nativeGetName(annotPtr);
    }

    public String getOverLayText() {
        if (!isValid()) {
            return null;
        } else {
            return nativeGetOverLayText(annotPtr);
        }
    }

    public float[] getRGBColor() {
        if (!isValid()) {
            return null;
        } else {
            return nativeGetRGBColor(annotPtr);
        }
    }
    /**
     * 获取注释的最近修改时间
     * @return
     */
    public KMPDFDate getRecentlyModifyDate() {
        if (!isValid()) {
            return null;
        } else {
            String kmpdfDateStdStr = nativeGetRecentlyModifyDate(annotPtr);
            return KMPDFDate.standardDateStr2Date(kmpdfDateStdStr);
        }
    }

    /**
     * 获取注释的区域
     * @return
     */
    public RectF getRect() {
        if (!isValid()) {
            return null;
        }

       return nativeGetRect(annotPtr);
    }

    public String getRichMediaUrl() {
        if (!isValid()) {
            return null;
        } else {
            return nativeGetRichMediaUrl (annotPtr);
        }
    }

    public String getTitle() {
        if (!isValid()) {
            return null;
        } else {
            return nativeGetTitle(annotPtr);
        }
    }

    public float getTransparency() {
        if (!isValid()) {
            // The invalid-handle fallback here is 0.6, unlike the 1.0 that getFilledTransparency
            // returns.
            return 0.6f;
        } else {
            float transparency = nativeGetTransparency(annotPtr);
            if (transparency > 1.0f) {
                transparency = 1.0f;
            }
            // Clamped to 1.0 at most, in the same way as getFilledTransparency.
            return transparency;
        }
    }

    public Type getType()  { return this.type; }

    public boolean hasAp() {
        if (!isValid()) {
            return false;
        } else {
            // Checked under the page lock, while the update methods call nativeHasAp without it.
            synchronized (KMPDFPage.lockObj) {
                return nativeHasAp(annotPtr);
            }
        }
    }

    public boolean hasSoundSource() {
        if (!isValid()) {
            return false;
        } else {
            return nativeHasSoundSource(annotPtr);
        }
    }

    public boolean isAllowCorrectAnnotationAp() {
        return allowCorrectAnnotationAp;
    }

    /**
     * Only tests for a nonzero handle; it does not query native code.
     */
    public boolean isValid(){
        return annotPtr != 0;
    }

    /**
     * 加载多媒体源
     * @param richMediaAssetId
     * @param path
     * @return
     */
    public String loadRichMediaSource(String richMediaAssetId, String path) {
        // Both the id and the path must be non-empty; otherwise an empty string is returned
        // without any native call.
        if (!isValid() || TextUtils.isEmpty(richMediaAssetId) || TextUtils.isEmpty(path)) {
            return "";
        } else {
            return nativeLoadRichMediaSource(annotPtr, richMediaAssetId, path);
        }
    }

    public String loadSoundSource(String soundId, String path) {
        if (!isValid() || TextUtils.isEmpty(soundId) || TextUtils.isEmpty(path)) {
            return "";
        } else {
            return nativeLoadSoundSource(annotPtr, soundId, path);
        }
    }

    /**
     * 移除注释的外观流
     * @return
     */
    public boolean removeAp() {
        if (!isValid()) {
            return false;
        }
        synchronized (KMPDFPage.lockObj) {
            // Runs under the page lock, like the other appearance reads.
            return nativeRemoveAp(annotPtr);
        }
    }

    /**
     * 页面中移除一个注释
     * @return
     */
    public boolean removeFromPage() {
        if (!isValid()) {
            return false;
        }
        // The handle is zeroed only after the native removal succeeds; on failure the object stays
        // valid and usable.
        if (!nativeRemoveFromPage(annotPtr)) {
            return false;
        }
        annotPtr = 0;
        return true;
    }

    public void setAllowCorrectAnnotationAp(boolean allowCorrectAnnotationAp) {
        this.allowCorrectAnnotationAp = allowCorrectAnnotationAp;
    }

    public boolean setBgRGBColor(float r, float g, float b) {
        // Each component must lie in 0.0 to 1.0, so a colour given as 255 is rejected and must be
        // passed as 1.0f.
        if (!isValid() || r < 0.0f || r > 1.0f || g < 0.0f || g > 1.0f || b < 0.0f || b > 1.0f) {
            return false;
        }
        return nativeSetBgRGBColor(annotPtr, r, g, b);
    }

    /**
     * 设置注释的边框风格
     * @param borderStyle
     * @return
     */
    public boolean setBorderStyle(KMBorderStyle borderStyle) {
        if (!isValid()) {
            return false;
        }
        // The style object is passed to native code as given, with no null check at this level.
        return nativeSetBorderStyle(annotPtr, borderStyle);
    }
    /**
     * 设置注释的边框宽度
     * @param width
     * @return
     */
    public boolean setBorderWidth(float width) {
        if (!isValid()) {
            return false;
        }
        return nativeSetBorderWidth(annotPtr, width);
    }

    /**
     * 设置注释的边框rgb
     * @param red
     * @param green
     * @param blue
     * @return
     */

    public boolean setBordorRGBColor(float red, float green, float blue) {
        // Same 0.0 to 1.0 range rule as setBgRGBColor, checked before any native call.
        if (!isValid() || red < 0.0f || red > 1.0f || green < 0.0f || green > 1.0f || blue < 0.0f || blue > 1.0f ) {
            return false;
        }
        return nativeSetBordorRGBColor(annotPtr, red, green, blue);
    }

    /**
     * 设置注释的描述内容
     * @param text
     * @return
     */
    public boolean setContent(String text) {
        if (!isValid()) {
            return false;
        } else {
            return nativeSetContent(annotPtr, text);
        }
    }

    /**
     * 设置注释的创建时间
     * @param dateTime
     * @return
     */
    public boolean setCreationDate(KMPDFDate dateTime) {
        // dateTime must not be null, since isValid is called on it; an invalid date returns false
        // without a native call.
        if (!isValid() || !dateTime.isValid()) {
            return false;
        }
        // The date is converted to its standard string form before being handed to native code.
        return nativeSetCreationDate(annotPtr, KMPDFDate.toStandardDate(dateTime));
    }

    /**
     * 设置注释的填充区域的颜色 rgb值 0.0~1.0
     * @param red
     * @param green
     * @param blue
     * @return
     */
    public boolean setFilledRGBColor(float red, float green, float blue) {
        if (!isValid() || red < 0.0f || red > 1.0f || green < 0.0f || green > 1.0f || blue < 0.0f || blue > 1.0f ) {
            return false;
        }
        return nativeSetFilledRGBColor(annotPtr, red, green, blue);
    }

    public boolean setFilledTransparency(float transparency) {
        // Values outside 0 to 1 are rejected, not clamped as the getters do.
        if (!isValid() || transparency < 0.0f || transparency > 1.0) {
            return false;
        }
        return nativeSetFilledTransparency(annotPtr, transparency);
    }

    public boolean setFlag(int flag) {
        if (!isValid()) {
            return false;
        }
        // The cached flag is replaced only when the native write reports success, so a failed
        // write leaves getFlag returning the old bits.
        boolean ret = nativeSetFlag(annotPtr, flag);
        if (ret) {
            this.flag = flag;
        }
        return ret;
    }

    /**
     * 设置一个注释的名字
     * @param text
     * @return
     */
    public boolean setName(String text) {
        // Empty or null names are rejected before reaching native code.
        if (!isValid() || TextUtils.isEmpty(text)) {
            return false;
        }

        return nativeSetName(annotPtr, text);
    }

    /**
     * 设置注释的覆盖文本
     * @param text
     * @return
     */
    public boolean setOverLayText(String text) {
        if (!isValid() || TextUtils.isEmpty(text)) {
            return false;
        } else {
            return nativeSetOverLayText(annotPtr, text);
        }
    }

    public boolean setRGBColor(float r, float g, float b) {
        if (!isValid() || r < 0.0f || r > 1.0f || g < 0.0f || g > 1.0f || b < 0.0f || b > 1.0f) {
            return false;
        } else {
            return nativeSetRGBColor(annotPtr, r, g, b);
        }
    }
    /**
     * 设置注释的最近修改时间
     * @param dateTime
     * @return
     */
    public boolean setRecentlyModifyDate(KMPDFDate dateTime) {
        if (!isValid() || !dateTime.isValid()) {
            return false;
        }
        return nativeSetRecentlyModifyDate(annotPtr,  KMPDFDate.toStandardDate(dateTime));
    }

    /**
     * 设置注释的区域
     * @param rect
     * @return
     */
    public boolean setRect(RectF rect) {
        if (!isValid()) {
            return false;
        }
        // rect must not be null; its four edges are passed separately as left, top, right, bottom.
        return nativeSetRect(annotPtr, rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * 设置音视频路径
     * @param path
     * @return
     */
    public boolean setSoundPath(String path) {
        if (!isValid() || TextUtils.isEmpty(path)) {
            return false;
        }

        // The file must exist at call time; only its path string is passed to native code.
        File soundFile = new File(path);
        if (!soundFile.exists()) {
            return false;
        }
        return nativeSetSoundPath(annotPtr, path);
    }

    /**
     * 设置注释的标题
     * @param text
     * @return
     */
    public boolean setTitle(String text) {
        if (!isValid() || TextUtils.isEmpty(text)) {
            return false;
        } else {
            return nativeSetTitle(annotPtr, text);
        }
    }

    /**
     * 设置注释的透明度
     * @param transparency
     * @return
     */
    public boolean setTransparency(float transparency) {
        // Values outside 0 to 1 are rejected without a native call.
        if (!isValid() || transparency < 0.0f || transparency > 1.0f) {
            return false;
        } else {
            return nativeSetTransparency(annotPtr, transparency);
        }
    }

    /**
     * 更新注释的外观
     * @return
     */
    public boolean updateAp() {
        if (!isValid()) {
            return false;
        }

        // Counts quarter turns, not degrees, and stays 0 when appearance correction is off.
        int rotation = 0;      //表示0~3
        if (allowCorrectAnnotationAp) {
            // An existing appearance stream's own rotation wins over the page rotation.
            if (nativeHasAp(annotPtr)) {
                rotation = nativeGetAPRotation(annotPtr);
            } else {
                if (kmpdfPage != null && kmpdfPage.isValid()) {
                    // A page rotated 270 degrees gives 270 / 90 = 3; a null or invalid page leaves
                    // 0.
                    rotation = kmpdfPage.getRotation() / 90;
                }
            }
        }
        return nativeUpdateAp(annotPtr, rotation);
    }

    /**
     * 通过位图pixel像素值更新注释ap
     * @param appearBmp
     * @return
     */
    public boolean updateApWithBitmap(Bitmap appearBmp) {
        if (!isValid()) {
            return false;
        }
        if (appearBmp == null || appearBmp.isRecycled()) {
            return false;
        }
        // The bitmap is copied into one int array of w * h ARGB values in row order, e.g. 20000
        // ints for 200x100.
        int w = appearBmp.getWidth(), h = appearBmp.getHeight();
        int pixels[] = new int[w * h];
        appearBmp.getPixels(pixels, 0, w, 0, 0, w,h);

        // The rotation follows the same rule as in updateAp.
        int rotation = 0;
        if (allowCorrectAnnotationAp) {
            if (nativeHasAp(annotPtr)) {
                rotation = nativeGetAPRotation(annotPtr);
            } else {
                if (kmpdfPage != null && kmpdfPage.isValid()) {
                    rotation = kmpdfPage.getRotation() / 90;
                }
            }
        }
        return nativeUpdateApWithBitmapPixel(annotPtr, pixels, w, h, rotation);
    }

    /**
     * 根据本地的外观图片更新注释ap
     * @param localApImagePath
     * @return
     */
    public boolean updateApWithImage(String localApImagePath, String alphaMaskApPath) {
        if (!isValid()) {
            return false;
        }
        // Both the appearance image and the alpha mask image are required, as non-empty paths to
        // existing files.
        if (TextUtils.isEmpty(localApImagePath) || TextUtils.isEmpty(alphaMaskApPath)) {
            return false;
        }
        File appearImageFile = new File(localApImagePath);
        File alphawMaskApImageFile = new File(alphaMaskApPath);
        if (!appearImageFile.exists() || !alphawMaskApImageFile.exists()){
            return false;
        }

        // The rotation follows the same rule as in updateAp.
        int rotation = 0;
        if (allowCorrectAnnotationAp) {
            if (nativeHasAp(annotPtr)) {
                rotation = nativeGetAPRotation(annotPtr);
            } else {
                if (kmpdfPage != null && kmpdfPage.isValid()) {
                    rotation = kmpdfPage.getRotation() / 90;
                }
            }
        }
        return nativeUpdateApWithImage(annotPtr, localApImagePath, alphaMaskApPath, rotation);
    }
    // Java2C
    private native boolean nativeClearFilledRGBColor(long annotPtr);

    private native boolean nativeClose(long annotPtr);

    /**
     * The result is used raw as a quarter-turn count by the update methods and reduced modulo 4
     * and scaled to degrees by getApRotation.
     */
    private native int nativeGetAPRotation(long annotPtr);

    /**
     * 将注释外观绘制到位图
     * @param bitmapDst:
     * @return
     */
    private native boolean nativeGetAppearance(long annotPtr, Bitmap bitmapDst);

    /**
     * 取出页面上外观流
     * @param annotPtr
     * @param dstW
     * @param dstH
     * @return
     */
    private native int [] nativeGetAppearancePixel(long annotPtr, int dstW, int dstH);

    private native float[] nativeGetBgRGBColor(long annotPtr);

    private native KMBorderStyle nativeGetBorderStyle(long annotPtr);

    private native float nativeGetBorderWidth(long annotPtr);

    private native float[] nativeGetBordorRGBColor(long annotPtr);

    private native String nativeGetContent(long annotPtr);

    private native String nativeGetCreationDate(long annotPtr);

    private native float[] nativeGetFilledRGBColor(long annotPtr);

    private native float nativeGetFilledTransparency(long annotPtr);

    private native int nativeGetFlag(long annotPtr);

    private native int nativeGetMediaSrcType(long annotPtr);

    private native String nativeGetName(long annotPtr);

    private native String nativeGetOverLayText(long annotPtr);

    private native float[] nativeGetRGBColor(long annotPtr);

    private native String nativeGetRecentlyModifyDate(long annotPtr);

    private native RectF nativeGetRect(long annotPtr);

    private native String nativeGetRichMediaUrl(long annotPtr);

    private native String nativeGetTitle(long annotPtr);

    private native float nativeGetTransparency(long annotPtr);

    private native boolean nativeHasAp(long annotPtr);

    private native boolean nativeHasSoundSource(long annotPtr);

    private native String nativeLoadRichMediaSource(long annotPtr, String richMediaAssetId, String path);

    private native String nativeLoadSoundSource(long annotPtr, String soundId, String path);

    private native boolean nativeRemoveAp(long annotPtr);

    private native boolean nativeRemoveFromPage(long annotPtr);

    private native boolean nativeSetBgRGBColor(long annotPtr, float r, float g, float b);

    private native boolean nativeSetBorderStyle(long annotPtr, KMBorderStyle borderStyle);

    private native boolean nativeSetBorderWidth(long annotPtr, float width);

    private native boolean nativeSetBordorRGBColor(long annotPtr, float red, float green, float blue);

    private native boolean nativeSetContent(long annotPtr, String text);

    private native boolean nativeSetCreationDate(long annotPtr, String dateTime);

    private native boolean nativeSetFilledRGBColor(long annotPtr, float red, float green, float blue);

    private native boolean nativeSetFilledTransparency(long annotPtr, float transparency);

    private native boolean nativeSetFlag(long annotPtr, int flag);

    private native boolean nativeSetName(long annotPtr, String text);

    private native boolean nativeSetOverLayText(long annotPtr, String text);

    private native boolean nativeSetRGBColor(long annotPtr, float r, float g, float b);

    private native boolean nativeSetRecentlyModifyDate(long annotPtr, String dateTime);

    private native boolean nativeSetRect(long annotPtr, float left, float top, float right, float bottom);

    private native boolean nativeSetSoundPath(long annotPtr, String path);

    private native boolean nativeSetTitle(long annotPtr, String text);

    private native boolean nativeSetTransparency(long annotPtr, float transparency);

    /**
     * rotation is the quarter-turn count worked out in updateAp.
     */
    private native boolean nativeUpdateAp(long annotPtr, int rotation);

    /**
     * 根据外观流像素值和宽高更新注释ap
     * @param pixels
     * @return
     */
    private native boolean nativeUpdateApWithBitmapPixel(long annotPtr, int[] pixels, int w, int h, int rotation);

    /**
     * 根据本地的外观图片更新注释ap
     * @param localApImagePath
     * @return
     */
    private native boolean nativeUpdateApWithImage(long annotPtr, String localApImagePath, String alphaMaskApPath, int rotation);


}
