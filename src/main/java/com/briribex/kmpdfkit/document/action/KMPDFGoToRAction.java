/*
 * Wraps a GoToR action, which pairs a file specification with a destination. Each getter and
 * setter checks the handle first and returns "", null or false once the action is closed.
 */
package com.briribex.kmpdfkit.document.action;

import com.briribex.kmpdfkit.document.KMPDFDestination;
import com.briribex.kmpdfkit.document.KMPDFDocument;

/**
 * GoToR类型跳转动作类，适用同路径不同文档跳转
 */
public class KMPDFGoToRAction extends KMPDFAction {
    private KMPDFGoToRAction(long ptr) {
        super(ActionType.PSO_PDFActionType_GoToR, ptr);
    }

    public KMPDFGoToRAction() {
        super(ActionType.PSO_PDFActionType_GoToR);
    }

    /**
     * Reads the native file path; returns "" after close.
     */
    public String getFileSpec () {
        if (!isValid()) return "";
        return nativeGetFilePath(actionPtr);
    }
    public KMPDFDestination getDestination(KMPDFDocument pdfDocument) {
      if (!isValid()) return null;
      return nativeGetDestination(actionPtr,  pdfDocument);
    }

    public boolean setFileSpec(String fileSpec) {
        if (!isValid()) return false;
        return nativeSetFilePath(actionPtr, fileSpec);

    }
    /**
     * Same unpacking as the GoTo setter: page index, x, y and zoom come from dest, which must not
     * be null.
     */
    public boolean setDestination(KMPDFDocument pdfDocument, KMPDFDestination dest) {
        if (!isValid()) return false;
        return nativeSetDestination(actionPtr, pdfDocument, dest.getPageIndex(), dest.getPosition_x(), dest.getPosition_y(), dest.getZoom());
    }
}
