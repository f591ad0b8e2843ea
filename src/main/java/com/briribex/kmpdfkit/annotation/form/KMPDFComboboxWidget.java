package com.briribex.kmpdfkit.annotation.form;

/**
 * <pre>
 *       A combo box displays a drop-down list of available choices.
 *       Optionally, a combo box may be editable.
 * </pre>
 */
public class KMPDFComboboxWidget extends KMPDFWidgetItems {

    /**
     * Private; instances are only created through this constructor with a native annotation
     * pointer.
     */
    private KMPDFComboboxWidget(long annotPtr) {
        super(annotPtr, PSOWidgetType.PSO_Widget_ComboBox);
    }

    /**
     * 判断当前组合框字段是否可编辑
     */
    public boolean isEditable() {
        // Returns false for an invalid widget, the same as for a non-editable one.
        if (!isValid()) {
            return false;
        }
        return nativeIsEditable(annotPtr);
    }

    private native boolean nativeIsEditable(long annotPtr);
}
