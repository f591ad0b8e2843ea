/*
 * Wraps a SubmitForm action; it adds only the two constructors that fix the type tag.
 */
package com.briribex.kmpdfkit.document.action;

/**
 * SubmitForm类型动作类，表单发送
 */
public class KMPDFSubmitFormAction extends KMPDFAction {
    private KMPDFSubmitFormAction(long ptr) {
        super(ActionType.PSO_PDFActionType_SubmitForm, ptr);
    }
    public KMPDFSubmitFormAction() {
        super(ActionType.PSO_PDFActionType_SubmitForm);
    }
}
