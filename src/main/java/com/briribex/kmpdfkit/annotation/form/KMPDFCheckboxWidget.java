/*
 * Wraps a native checkbox form field and keeps its style and checked state in two Java fields,
 * which the constructor loads from the native widget. Getters answer from those fields once
 * isValid() passes. Setters write through to native and update the field only when native reports
 * success. resetForm reloads both fields from native after the reset.
 */
package com.briribex.kmpdfkit.annotation.form;

/**
 * <pre>
 *       A checkbox field represents an available option that can be toggled on or off.
 * </pre>
 */
public class KMPDFCheckboxWidget extends KMPDFWidget {

    /**
     * 标识检查框具有选中或未选中的状态。
     */
    private boolean isChecked;

    /**
     * 检查框的风格样式，无法识别时为 PSO_CHECKBOX_TICK
     */
    private PSOCheckboxStyle checkboxStyle;

    public enum PSOCheckboxStyle {
        PSO_CHECKBOX_TICK(0),
        PSO_CHECKBOX_CIRCLE(1); //圆
        public final int id;

        PSOCheckboxStyle(int code) {
            this.id = code;
        }

        /**
         * Maps a native style code to a constant by matching id, so any code not listed, such as
         * 7, falls back to PSO_CHECKBOX_TICK rather than null.
         */
        public static PSOCheckboxStyle valueOf(int id) {
            for (PSOCheckboxStyle type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return PSO_CHECKBOX_TICK;
        }
    }

    /**
     * Both cached fields are filled here, so the getters below need no native call.
     */
    private KMPDFCheckboxWidget(long annotPtr) {
        super(annotPtr, PSOWidgetType.PSO_Widget_CheckBox);

        checkboxStyle = PSOCheckboxStyle.valueOf(nativeGetCheckBoxStyle(annotPtr));
        isChecked = nativeIsChecked(annotPtr);
    }

    /**
     * 获取当前检查框的风格样式
     */
    public PSOCheckboxStyle getCheckBoxStyle() {
        // Returns null, not a default style, once the widget is no longer valid.
        if (!isValid()) {
            return null;
        }
        return checkboxStyle;
    }

    /**
     * 判断检查框是否选中
     */
    public boolean isChecked() {
        if (!isValid()) {
            return false;
        }
        return isChecked;
    }

    /**
     * 将表单内容重置为默认值。
     */
    @Override
    public boolean resetForm() {
        if (!isValid()) {
            return false;
        }
        // Both fields are re-read even when the reset fails, so the cache follows whatever state
        // native is left in.
        boolean success = nativeResetForm(annotPtr);
        checkboxStyle = PSOCheckboxStyle.valueOf(nativeGetCheckBoxStyle(annotPtr));
        isChecked = nativeIsChecked(annotPtr);
        return success;
    }

    /**
     * 设置检查框的风格样式
     */
    public boolean setCheckBoxStyle(PSOCheckboxStyle style) {
        if (!isValid()) {
            return false;
        }
        boolean success = nativeSetCheckBoxStyle(annotPtr, style.id);
        if (success) {
            checkboxStyle = style;
        }
        return success;
    }

    /**
     * 设置检查框是否选中
     */
    public boolean setChecked(boolean checked) {
        if (!isValid()) {
            return false;
        }
        // Cached state changes only on success; resetForm re-reads this cache from the native
        // state after a reset.
        boolean success = nativeSetChecked(annotPtr, checked);
        if (success) {
            isChecked = checked;
        }
        return success;
    }

    private native int nativeGetCheckBoxStyle(long annotPtr);

    private native boolean nativeResetForm(long annotPtr);

    private native boolean nativeSetCheckBoxStyle(long annotPtr, int boxStye);

    private native boolean nativeIsChecked(long annotPtr);

    private native boolean nativeSetChecked(long annotPtr, boolean isChecked);

}
