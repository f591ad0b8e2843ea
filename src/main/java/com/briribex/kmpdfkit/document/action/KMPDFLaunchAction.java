/*
 * Wraps a Launch action whose file specification can be read or written, returning "" or false
 * once the handle is closed.
 */
package com.briribex.kmpdfkit.document.action;

/**
 * Launch类型动作类，启动外部应用
 */
public class KMPDFLaunchAction extends KMPDFAction {
    private KMPDFLaunchAction(long ptr) {
        super(ActionType.PSO_PDFActionType_Launch, ptr);
    }
    public KMPDFLaunchAction() {
        super(ActionType.PSO_PDFActionType_Launch);
    }

    public String getFileSpec(){
        if (!isValid()) return "";
        return nativeGetFilePath(actionPtr);

    }
    public boolean setFileSpec(String fileSpec) {
        if (!isValid()) return false;
        return nativeSetFilePath(actionPtr, fileSpec);
    }
}
