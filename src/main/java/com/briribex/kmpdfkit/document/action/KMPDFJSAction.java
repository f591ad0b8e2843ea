/*
 * Wraps a JavaScript action and exposes its script text, returning "" once the handle is closed.
 */
package com.briribex.kmpdfkit.document.action;

/**
 * JavaScript类型动作类
 */
public class KMPDFJSAction extends KMPDFAction {
    private KMPDFJSAction(long ptr) {
        super(ActionType.PSO_PDFActionType_JavaScript, ptr);
    }

    public KMPDFJSAction() {
        super(ActionType.PSO_PDFActionType_JavaScript);
    }

    public String getJavaScript() {
        if (!isValid()) return "";
        return nativeGetJavaScript(actionPtr);
    }
}
