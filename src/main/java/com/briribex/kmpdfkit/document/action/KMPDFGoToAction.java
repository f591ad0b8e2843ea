/*
 * Wraps a GoTo action that targets a location in a document. The destination is read from or
 * written to the native action against the given document, and both calls return null or false
 * once the handle is closed.
 */
package com.briribex.kmpdfkit.document.action;

import com.briribex.kmpdfkit.document.KMPDFDestination;
import com.briribex.kmpdfkit.document.KMPDFDocument;

/**
 * Goto类型跳转动作类，适用文档内跳转
 */
public class KMPDFGoToAction extends KMPDFAction {
    private KMPDFGoToAction(long ptr) {
        super(ActionType.PSO_PDFActionType_GoTo, ptr);
    }

    public KMPDFGoToAction() {
        super(ActionType.PSO_PDFActionType_GoTo);
    }

    public KMPDFDestination getDestination (KMPDFDocument pdfDocument) {
        if (!isValid()) return null;
        return nativeGetDestination(actionPtr, pdfDocument);
    }

    public boolean setDestination(KMPDFDocument pdfDocument, KMPDFDestination dest) {
        if (!isValid()) return false;
        // The destination is unpacked into page index, x, y and zoom, so dest must not be null.
        return nativeSetDestination(actionPtr, pdfDocument, dest.getPageIndex(), dest.getPosition_x(), dest.getPosition_y(), dest.getZoom());
    }
}
