/*
 * Wraps a ResetForm action; it adds only the two constructors that fix the type tag.
 */
package com.briribex.kmpdfkit.document.action;

/**
 * ResetForm类型动作类，表单重置
 */
public class KMPDFResetFormAction extends KMPDFAction {
    private KMPDFResetFormAction(long ptr) {
        super(ActionType.PSO_PDFActionType_ResetForm, ptr);
    }

    public KMPDFResetFormAction() {
        super(ActionType.PSO_PDFActionType_ResetForm);
    }
}
