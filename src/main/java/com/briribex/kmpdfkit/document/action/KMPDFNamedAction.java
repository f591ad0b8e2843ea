/*
 * Wraps a Named action whose name string can be read or written through the native handle. Both
 * calls return "" or false once the action is closed.
 */
package com.briribex.kmpdfkit.document.action;

/**
 *
 * NamedAction类型跳转动作类
 */
public class KMPDFNamedAction extends KMPDFAction {
    private KMPDFNamedAction(long ptr) {
        super(ActionType.PSO_PDFActionType_Named, ptr);
    }

    public KMPDFNamedAction() {
        super(ActionType.PSO_PDFActionType_Named);
    }

    public String getNamedAction(){
        if (!isValid()) return "";
        return nativeGetNamedAction(actionPtr);
    }

    public boolean setNamedAction(String namedAction){
        if (!isValid()) return false;
        return nativeSetNamedAction(actionPtr, namedAction);

    }
}
