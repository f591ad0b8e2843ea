/*
 * Wraps a native text form field and mirrors its properties in Java fields: text, font name, size
 * and color, alignment, the multi-line and password flags, and the normal or date type.
 * readCachedAttributes loads them all from native, both in the constructor and after a successful
 * resetForm. Getters return the cached value after an isValid() check, and some re-read native
 * when their cache is empty. Setters write to native first and update the cache only when native
 * reports success.
 */
package com.briribex.kmpdfkit.annotation.form;

import android.text.TextUtils;

import com.briribex.kmpdfkit.annotation.KMTextAlignment;
import com.briribex.kmpdfkit.common.ColorUtils;

/**
 * <pre>
 *       A text field is a box or space for text fill-in data typically entered from a keyboard. //字段是文本填充数据的框或空间，通常是从键盘输入
 *       The field may be restricted to a single line or may contain multiple lines of text. //字段可能被限制为一行或可能包含多行的文字
 * </pre>
 */
public class KMPDFTextWidget extends KMPDFWidget {
    /**
     * Cached font color as one int, built from native float components by ColorUtils.parseColor.
     */
    private int color;
    private String fontName;
    private float fontSize;
    private KMTextAlignment alignment;
    private String text;
    private boolean isMultiLine; //是否支持多行
    private boolean isPassword;
    private PSOTextFiledSpecial textFiledSpecial;

    public enum PSOTextFiledSpecial {
        PSO_TextField_Normal(0),
        PSO_TextField_Date(1); //日期或时间类型输入框

        public final int id;

        PSOTextFiledSpecial(int code) {
            this.id = code;
        }

        /**
         * Any unrecognized native code maps to PSO_TextField_Normal, so this lookup never yields
         * null.
         */
        public static PSOTextFiledSpecial valueOf(int id) {
            for (PSOTextFiledSpecial type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return PSO_TextField_Normal;
        }
    }

    private KMPDFTextWidget(long annotPtr) {
        super(annotPtr, PSOWidgetType.PSO_Widget_TextField);

        // For a widget already invalid at construction, the fields stay at Java defaults (null, 0,
        // false), and the getters' isValid() checks answer instead.
        if (!isValid()) {
            return;
        }

        readCachedAttributes();
    }

    /**
     * Reads the cached text, font, colour, alignment and field flags from the native widget.
     */
    private void readCachedAttributes() {
        // Null text and font name are stored as empty strings, so after a load these two caches
        // are non-null and the lazy re-reads in getText and getFontName do not fire.
        text = nativeGetText(annotPtr);
        if (text == null) {
            text = "";
        }

        isMultiLine = nativeIsMultiLine(annotPtr);
        isPassword = nativeIsPassword(annotPtr);

        fontName = nativeGetFontName(annotPtr);
        if (fontName == null) {
            fontName = "";
        }

        fontSize = nativeGetFontSize(annotPtr);
        color = ColorUtils.parseColor(nativeGetFontRGBColor(annotPtr));

        // Justification and special type come back as int codes and are mapped through their
        // enums' valueOf lookups.
        alignment = KMTextAlignment.valueOf(nativeGetJustification(annotPtr));
        textFiledSpecial = PSOTextFiledSpecial.valueOf(nativeGetTextFieldSpecail(annotPtr));
    }

    /**
     * 获取文本输入框的字体名称
     */
    public String getFontName() {
        if (!isValid()) {
            return null;
        }
        // Native is asked again only while the cache is null, which happens when the constructor
        // skipped loading.
        if (fontName == null) {
            fontName = nativeGetFontName(annotPtr);
        }
        return fontName;
    }

    /**
     * 获取文本输入框的字体色颜色
     */
    public int getFontRGBColor() {
        if (!isValid()) {
            return 0;
        }
        return color;
    }

    /**
     * 获取文本输入框的字体大小
     */
    public float getFontSize() {
        if (!isValid()) {
            return 10;
        }
        // A cached size of zero or less is treated as not loaded and re-read from native, while
        // invalid widgets report 10.
        if (fontSize <= 0) {
            fontSize = nativeGetFontSize(annotPtr);
        }
        return fontSize;
    }

    /**
     * 获取文本输入框的水平对齐方式
     */
    public KMTextAlignment getJustification() {
        if (!isValid()) {
            return KMTextAlignment.ALIGNMENT_UNKNOWN;
        }
        // A null alignment means it was never loaded, so native is read once and the result
        // cached.
        if (alignment == null) {
            alignment = KMTextAlignment.valueOf(nativeGetJustification(annotPtr));
        }
        return alignment;
    }

    /**
     * 获取文本输入框输入的数据
     */
    public String getText() {
        if (!isValid()) {
            return null;
        }
        if (text == null) {
            text = nativeGetText(annotPtr);
        }
        return text;
    }

    /**
     * 判断文本输入框的特殊属性
     */
    public PSOTextFiledSpecial getTextFieldSpecial() {
        if (!isValid()) {
            return PSOTextFiledSpecial.PSO_TextField_Normal;
        }
        // A null cache triggers a native read, and unknown codes from that read become
        // PSO_TextField_Normal.
        if (textFiledSpecial == null) {
            textFiledSpecial = PSOTextFiledSpecial.valueOf(nativeGetTextFieldSpecail(annotPtr));
        }
        return textFiledSpecial;
    }

    public boolean isMultiLine() {
        if (!isValid()) {
            return false;
        }
        return isMultiLine;
    }

    public boolean isPassword() {
        if (!isValid()) {
            return false;
        }
        return isPassword;
    }

    /**
     * 将文本输入框重置为默认值。
     */
    @Override
    public boolean resetForm() {
        if (!isValid()) {
            return false;
        }
        boolean success = nativeResetForm(annotPtr);
        // The caches are reloaded only on success, so after a failed reset they keep their
        // previous values.
        if (success) {
            readCachedAttributes();
        }
        return success;
    }

    /**
     * 设置文本输入框的字体名称
     */
    public boolean setFontName(String fontName) {
        // Null or empty names are refused before the native call.
        if (!isValid() || TextUtils.isEmpty(fontName)) {
            return false;
        }
        boolean success = nativeSetFontName(annotPtr, fontName);
        if (success) {
            this.fontName = fontName;
        }
        return success;
    }

    /**
     * 设置文本输入框的字体色颜色
     */
    public boolean setFontRGBColor(int color) {
        if (!isValid()) {
            return false;
        }
        // The int color is split into float components and only the first three go to native,
        // while the int itself is cached as given.
        float[] colors = ColorUtils.toFloatArray(color);
        boolean success = nativeSetFontRGBColor(annotPtr, colors[0], colors[1], colors[2]);
        if (success) {
            this.color = color;
        }
        return success;
    }

    /**
     * 设置文本输入框的字体大小
     */
    public boolean setFontSize(float fontSize) {
        // Zero and negative sizes are refused, which also keeps the getFontSize lazy re-read from
        // firing after a set.
        if (!isValid() || fontSize <= 0) {
            return false;
        }
        boolean success = nativeSetFontSize(annotPtr, fontSize);
        if (success) {
            this.fontSize = fontSize;
        }
        return success;
    }

    /**
     * 设置文本输入框的水平对齐方式
     */
    public boolean setJustification(KMTextAlignment alignment) {
        if (!isValid()) {
            return false;
        }
        // Native receives the enum's id, not the constant.
        boolean success = nativeSetJustification(annotPtr, alignment.id);
        if (success) {
            this.alignment = alignment;
        }
        return success;
    }

    public boolean setMultiLine(boolean multiLine) {
        if (!isValid()) {
            return false;
        }
        boolean success = nativeSetMultiLine(annotPtr, multiLine);
        if (success) {
            isMultiLine = multiLine;
        }
        return success;
    }

    /**
     * 设置文本输入框输入的数据
     */
    public boolean setText(String text) {
        if (!isValid()) {
            return false;
        }
        // Null is normalized to "" so native never receives null and the cached text stays
        // non-null.
        if (TextUtils.isEmpty(text)) {
            text = ""; //为空时设为空字符串
        }
        boolean success = nativeSetText(annotPtr, text);
        if (success) {
            this.text = text;
        }
        return success;
    }

    /**
     * 设置文本输入框的特殊属性(是否为日期类型)
     */
    public boolean setTextFieldSpecial(boolean isDateTime) {
        if (!isValid()) {
            return false;
        }
        boolean success = nativeSetTextFieldSpecial(annotPtr, isDateTime);
        if (success) {
            // Native takes a boolean, so the cache maps true to PSO_TextField_Date and false to
            // PSO_TextField_Normal.
            textFiledSpecial = (isDateTime) ? PSOTextFiledSpecial.PSO_TextField_Date
                    : PSOTextFiledSpecial.PSO_TextField_Normal;
        }
        return success;
    }

    private native String nativeGetFontName(long annotPtr);

    private native boolean nativeSetFontName(long annotPtr, String fontName);

    private native float[] nativeGetFontRGBColor(long annotPtr);

    private native boolean nativeSetFontRGBColor(long annotPtr, float r, float g, float b);

    private native float nativeGetFontSize(long annotPtr);

    private native boolean nativeSetFontSize(long annotPtr, float fontSize);

    private native int nativeGetJustification(long annotPtr);

    private native boolean nativeSetJustification(long annotPtr, int enumId);

    private native boolean nativeIsMultiLine(long annotPtr);

    private native boolean nativeSetMultiLine(long annotPtr, boolean isMultiLine);

    private native boolean nativeIsPassword(long annotPtr);

    private native boolean nativeResetForm(long annotPtr);

    private native String nativeGetText(long annotPtr);

    private native boolean nativeSetText(long annotPtr, String text);

    private native int nativeGetTextFieldSpecail(long annotPtr);

    private native boolean nativeSetTextFieldSpecial(long annotPtr, boolean isDateTime);

}
