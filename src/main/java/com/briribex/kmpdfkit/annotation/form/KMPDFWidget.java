/*
 * Abstract base for native form field widgets, built on KMPDFAnnotation with type WIDGET. The
 * constructor records the concrete widget type and caches border color, background color and
 * border width. Those three getters return the cache without a validity check, and their setters
 * update it only after a successful write. Field name, type, flags, border style, check style and
 * check color are read from native on every call. updateFormCustomAp regenerates the appearance,
 * passing native a quarter-turn rotation count and an optional custom fallback font.
 */
package com.briribex.kmpdfkit.annotation.form;

import android.text.TextUtils;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.common.ColorUtils;
import com.briribex.kmpdfkit.document.KMPDFSdk;

import java.io.File;

/**
 * <pre>
 *       Base class of the interactive form field widget annotations.
 * </pre>
 */
public abstract class KMPDFWidget extends KMPDFAnnotation {

    /**
     * Set once by the subclass constructor, with no setter.
     */
    private PSOWidgetType widgetType;

    private int widgetBorderColor;

    private int widgetBgColor;

    private float borderWidth;

    public enum PSOBorderStyle {
        PSO_BS_Solid(0), //实体边框
        PSO_BS_Dashded(1), //虚线边框
        PSO_BS_Beveled(2), //凸起边框
        PSO_BS_Inset(3), //凹陷边框
        PSO_BS_Underline(4); //下划线模式
        public final int id;

        PSOBorderStyle(int code) {
            this.id = code;
        }

        /**
         * Like the other enum lookups here, an unmatched id returns a default constant instead of
         * null, in this case PSO_BS_Solid.
         */
        public static PSOBorderStyle valueOf(int id) {
            for (PSOBorderStyle type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return PSO_BS_Solid;
        }
    }

    public enum PSOCheckStyle {
        PSO_CK_Check(0), //对号
        PSO_CK_Circle(1), //圈
        PSO_CK_Cross(2), //叉
        PSO_CK_Diamond(3), //菱形
        PSO_CK_Square(4), //方框
        PSO_CK_Star(5); //星号

        public final int id;

        PSOCheckStyle(int code) {
            this.id = code;
        }

        public static PSOCheckStyle valueOf(int id) {
            for (PSOCheckStyle type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return PSO_CK_Check;
        }
    }

    public enum PSOWidgetType {
        PSO_Widget_PushButton(0),
        PSO_Widget_CheckBox(1),
        PSO_Widget_RadioButton(2),
        PSO_Widget_TextField(3),
        PSO_Widget_ComboBox(4),
        PSO_Widget_ListBox(5),
        PSO_Widget_SignatureFields(6),
        PSO_Widget_Unknown(0xFF);

        public final int id;

        PSOWidgetType(int code) {
            this.id = code;
        }

        /**
         * Unmatched ids map to PSO_Widget_Unknown, whose own id is 0xFF.
         */
        public static PSOWidgetType valueOf(int id) {
            for (PSOWidgetType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return PSO_Widget_Unknown;
        }
    }

    public KMPDFWidget(long annotPtr, PSOWidgetType widgetType) {
        super(annotPtr, KMPDFAnnotation.Type.WIDGET);
        this.widgetType = widgetType;

        widgetBorderColor = ColorUtils.parseColor(nativeGetWidgetBorderRGBColor(annotPtr));
        widgetBgColor = ColorUtils.parseColor(nativeGetWidgetBgRGBColor(annotPtr));
        // super.getBorderWidth() is called explicitly because this class's override returns the
        // borderWidth field, which is still 0 at this point, so the parent's value seeds the
        // cache.
        borderWidth = super.getBorderWidth();
    }

    @Override
    public float getBorderWidth() {
        // Returns the cached width even for an invalid widget, since no isValid() check is made.
        return borderWidth;
    }

    /**
     * 获取字段标志位
     */
    public int getFieldFlag() {
        // Flags come back as a raw int from native, and 0 for an invalid widget cannot be told
        // apart from no flags set.
        if (!isValid()) {
            return 0;
        }
        return nativeGetFieldFlag(annotPtr);
    }

    /**
     * 获取字段名称
     */
    public String getFieldName() {
        if (!isValid()) {
            return null;
        }
        return nativeGetFieldName(annotPtr);
    }

    /**
     * 获取字段类型
     */
    public String getFieldType() {
        if (!isValid()) {
            return null;
        }
        return nativeGetFieldType(annotPtr);
    }

    @Override
    public float getFilledTransparency() {
        return super.getFilledTransparency();
    }

    /**
     * 获取Widget的背景色
     */
    public int getWidgetBgRGBColor() {
        // Cached value, returned without an isValid() check, unlike getWidgetCheckColor, which
        // queries native each time.
        return widgetBgColor;
    }

    /**
     * 获取Widget的边框颜色
     */
    public int getWidgetBorderRGBColor() {
        return widgetBorderColor;
    }

    /**
     * 获取Widget的边框风格
     */
    public PSOBorderStyle getWidgetBorderStyle() {
        if (!isValid()) {
            return PSOBorderStyle.PSO_BS_Solid;
        }
        return PSOBorderStyle.valueOf(nativeGetWidgetBorderStyle(annotPtr));
    }

    /**
     * 获取Widget的选中字符的颜色
     */
    public int getWidgetCheckColor() {
        if (!isValid()) {
            return 0;
        }
        // Read and converted from native on every call.
        int checkColor = ColorUtils.parseColor(nativeGetWidgetCheckColor(annotPtr));
        return checkColor;
    }

    /**
     * 获取Widget字段的选中字符的风格
     */
    public PSOCheckStyle getWidgetCheckStyle() {
        // Invalid widgets report PSO_CK_Check, the same constant an unknown native code maps to.
        if (!isValid()) {
            return PSOCheckStyle.PSO_CK_Check;
        }
        return PSOCheckStyle.valueOf(nativeGetWidgetCheckStyle(annotPtr));
    }

    public PSOWidgetType getWidgetType() {
        return widgetType;
    }

    /**
     * 将表单内容重置为默认值。
     */
    public boolean resetForm() {
        // This base version does nothing and reports success. The checkbox, push-button, radio and
        // text subclasses override it with a native reset.
        return true;
    }

    @Override
    public boolean setBorderWidth(float borderWidth) {
        // The cache changes only if the superclass write succeeds, so a failed call leaves
        // getBorderWidth unchanged.
        boolean success = super.setBorderWidth(borderWidth);
        if (success) {
            this.borderWidth = borderWidth;
        }
        return success;
    }

    /**
     * 设置字段的标志位
     */
    public boolean setFieldFlag(int filedFlag) {
        if (!isValid()) {
            return false;
        }
        return nativeSetFieldFlag(annotPtr, filedFlag);
    }

    /**
     * 设置字段名称
     */
    public boolean setFieldName(String name) {
        if (!isValid() || TextUtils.isEmpty(name)) {
            return false;
        }
        return nativeSetFieldName(annotPtr, name);
    }

    /**
     * 设置字段类型
     */
    public boolean setFieldType(String fieldType) {
        if (!isValid() || TextUtils.isEmpty(fieldType)) {
            return false;
        }
        return nativeSetFieldType(annotPtr, fieldType);
    }

    @Override
    public boolean setFilledTransparency(float filledTransparency) {
        return super.setFilledTransparency(filledTransparency);
    }

    /**
     * 设置Widget的背景色
     */
    public boolean setWidgetBgRGBColor(int bgColor) {
        if (!isValid()) {
            return false;
        }
        // The int color is converted to float components and only the first three go to native as
        // r, g and b, while the int is cached unchanged.
        float[] colors = ColorUtils.toFloatArray(bgColor);
        boolean success = nativeSetWidgetBgRGBColor(annotPtr, colors[0], colors[1], colors[2]);
        if (success) {
            this.widgetBgColor = bgColor;
        }
        return success;
    }

    /**
     * 设置Widget的边框颜色
     */
    public boolean setWidgetBorderRGBColor(int borderColor) {
        if (!isValid()) {
            return false;
        }
        float[] colors = ColorUtils.toFloatArray(borderColor);
        boolean success = nativeSetWidgetBorderRGBColor(annotPtr, colors[0], colors[1], colors[2]);
        if (success) {
            this.widgetBorderColor = borderColor;
        }
        return success;
    }

    /**
     * 设置Widget的边框风格
     */
    public boolean setWidgetBorderStyle(PSOBorderStyle borderStye) {
        if (!isValid()) {
            return false;
        }
        // Not cached, because getWidgetBorderStyle reads native again and no local state needs
        // updating.
        return nativeSetWidgetBorderStyle(annotPtr, borderStye.id);
    }

    /**
     * 设置Widget字段的选中字符的颜色
     */
    public boolean setWidgetCheckColor(int checkColor) {
        if (!isValid()) {
            return false;
        }
        float[] colors = ColorUtils.toFloatArray(checkColor);
        // Only three components are sent, and nothing is cached because the getter always asks
        // native.
        return nativeSetWidgetCheckColor(annotPtr, colors[0], colors[1], colors[2]);
    }

    /**
     * 设置Widget字段的选中字符的风格
     */
    public boolean setWidgetCheckStyle(PSOCheckStyle checkStyle) {
        if (!isValid()) {
            return false;
        }
        return nativeSetWidgetCheckStyle(annotPtr, checkStyle.id);
    }


    /**
     * Regenerates the appearance without forcing.
     */
    public boolean updateFormAp() {
        return updateFormCustomAp(false);
    }

    public boolean updateFormCustomAp(boolean isforceUpdate) {
        if (!isValid()) {
            return false;
        }
        // Rotation stays 0 unless isAllowCorrectAnnotationAp() allows correction.
        int rotation = 0;
        boolean allowCorrectRoation = isAllowCorrectAnnotationAp();
        if (allowCorrectRoation) {
            // An existing appearance supplies its own rotation, otherwise the page's is used.
            // Degrees are divided by 90, so 270 becomes 3 and 180 becomes 2, with integer division
            // dropping any remainder.
            if (hasAp()) { //有ap则利用ap的rotation
                rotation = getApRotation() / 90;
            } else if (kmpdfPage != null && kmpdfPage.isValid()) {
                rotation = kmpdfPage.getRotation() / 90;
            }
        }
        String path = KMPDFSdk.getCostomFontPath();
        String customFontsPath = path;
        String fallbackFontname = null;
        // With a custom font directory such as dir, native gets dir plus the separator plus
        // "DroidSansFallback.ttf", and the fallback name "DroidSans". With a null or empty
        // directory it gets that value unchanged and a null fallback name.
        if (!TextUtils.isEmpty(path)) {
            fallbackFontname = "DroidSans";
            customFontsPath = path + File.separator + "DroidSansFallback.ttf";
        }
        // isforceUpdate passes straight through, and the boolean result is native's.
        return nativeUpdateFormCustomAp(annotPtr, isforceUpdate, rotation, customFontsPath, fallbackFontname);
    }

    private native int nativeGetFieldFlag(long annotPtr);

    private native String nativeGetFieldName(long annotPtr);

    private native boolean nativeSetFieldName(long annotPtr, String fieldName);

    private native String nativeGetFieldType(long annotPtr);

    private native boolean nativeSetFieldType(long annotPtr, String fieldType);

    private native boolean nativeSetFieldFlag(long annotPtr, int filedFlag);

    private native int nativeGetWidgetBorderStyle(long annotPtr);

    private native boolean nativeSetWidgetBorderStyle(long annotPtr, int borderStyleValue);

    private native float[] nativeGetWidgetBorderRGBColor(long annotPtr);

    private native boolean nativeSetWidgetBorderRGBColor(long annotPtr, float r, float g, float b);

    private native float[] nativeGetWidgetBgRGBColor(long annotPtr);

    private native boolean nativeSetWidgetBgRGBColor(long annotPtr, float r, float g, float b);

    private native int nativeGetWidgetCheckStyle(long annotPtr);

    private native boolean nativeSetWidgetCheckStyle(long annotPtr, int checkStyle);

    private native float[] nativeGetWidgetCheckColor(long annotPtr);

    private native boolean nativeSetWidgetCheckColor(long annotPtr, float r, float g, float b);

    private native boolean nativeUpdateFormAp(long annotPtr, int rotaion, String customFontsPath, String fallbackFontname);

    private native boolean nativeUpdateFormCustomAp(long annotPtr, boolean ifForceUpdate, int rotaion, String customFontsPath, String fallbackFontname);

}
