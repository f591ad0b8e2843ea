/*
 * Wraps a native radio-button form field with no cached state. isChecked, setChecked and resetForm
 * each check isValid() and then call native directly, returning false for an invalid widget.
 */
package com.briribex.kmpdfkit.annotation.form;

/**
 * <pre>
 *       A Radiobutton is a group of mutually exclusive choices. //一组互斥的点
 * </pre>
 */
public class KMPDFRadiobuttonWidget extends KMPDFWidget {

    private KMPDFRadiobuttonWidget(long annotPtr) {
        super(annotPtr, PSOWidgetType.PSO_Widget_RadioButton);
    }

    /**
     * 判断单选按钮是否选中
     */
    public boolean isChecked() {
        if (!isValid()) {
            return false;
        }
        return nativeIsChecked(annotPtr);
    }

    /**
     * 将表单内容重置为默认值。
     */
    @Override
    public boolean resetForm() {
        if (!isValid()) {
            return false;
        }
        return nativeResetForm(annotPtr);
    }

    /**
     * 设置单选按钮是否选中
     */
    public boolean setChecked(boolean checked) {
        if (!isValid()) {
            return false;
        }
        // The native result is returned as is, and this class keeps no record of the checked
        // state.
        return nativeSetChecked(annotPtr, checked);
    }

    private native boolean nativeResetForm(long annotPtr);

    private native boolean nativeIsChecked(long annotPtr);

    private native boolean nativeSetChecked(long annotPtr, boolean isChecked);

}
