package com.briribex.kmpdfkit.annotation.form;

/**
 * <pre>
 *       Base class of the choice fields (combo box, list box), which offer a list of items.
 * </pre>
 */
public abstract class KMPDFWidgetItems extends KMPDFWidget {

    public KMPDFWidgetItems(long annotPtr, PSOWidgetType widgetType) {
        super(annotPtr, widgetType);
    }

    /**
     * 获取字段的全部选项
     */
    public KMWidgetItem[] loadWidgetItems() {
        if (!isValid()) {
            return null;
        }
        return nativeLoadWidgetItems(annotPtr);
    }

    /**
     * 选中指定索引的选项
     */
    public boolean selectItem(int index) {
        if (!isValid()) {
            return false;
        }
        return nativeSelectItem(annotPtr, index);
    }

    private native KMWidgetItem[] nativeLoadWidgetItems(long annotPtr);

    private native boolean nativeSelectItem(long annotPtr, int index);
}
