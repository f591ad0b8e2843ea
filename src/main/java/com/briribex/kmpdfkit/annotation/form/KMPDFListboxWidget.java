package com.briribex.kmpdfkit.annotation.form;

/**
 * <pre>
 *       A list box field represents a scrollable list of available choices.
 * </pre>
 */
public class KMPDFListboxWidget extends KMPDFWidgetItems {

    /**
     * Adds nothing beyond the shared item handling; only fixes the widget type to list box.
     */
    private KMPDFListboxWidget(long annotPtr) {
        super(annotPtr, PSOWidgetType.PSO_Widget_ListBox);
    }
}
