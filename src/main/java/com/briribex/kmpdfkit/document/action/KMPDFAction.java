/*
 * Base wrapper around a native PDF action handle held in actionPtr, with a Java-side type tag. One
 * constructor wraps an existing handle with a known type; the other allocates a new native action
 * and sets its type, falling back to the Error type when that fails. Subclasses check isValid
 * before passing actionPtr to the native getters and setters, and close frees the handle once and
 * zeroes it, so later calls return empty or false defaults.
 */
package com.briribex.kmpdfkit.document.action;

import com.briribex.kmpdfkit.document.KMPDFDestination;
import com.briribex.kmpdfkit.document.KMPDFDocument;

public abstract class KMPDFAction {
    /**
     * native 动作指针
     */
    public long actionPtr;
    // enums
    public enum ActionType {
        /**
         * Each id is the value passed to nativeSetType; GoTo sends 1, and Error (255) is assigned
         * locally when setting the type fails.
         */
        PSO_PDFActionType_Unknown(0),
        PSO_PDFActionType_GoTo(1),
        PSO_PDFActionType_GoToR(2),
        PSO_PDFActionType_GoToE(3),
        PSO_PDFActionType_Launch(4),
        PSO_PDFActionType_Thread(5),
        PSO_PDFActionType_URI(6),
        PSO_PDFActionType_Sound(7),
        PSO_PDFActionType_Movie(8),
        PSO_PDFActionType_Hide(9),
        PSO_PDFActionType_Named(10),
        PSO_PDFActionType_SubmitForm(11),
        PSO_PDFActionType_ResetForm(12),
        PSO_PDFActionType_ImportData(13),
        PSO_PDFActionType_JavaScript(14),
        PSO_PDFActionType_SetOCGState(15),
        PSO_PDFActionType_Rendition(16),
        PSO_PDFActionType_Trans(17),
        PSO_PDFActionType_GoTo3DView(18),
        PSO_PDFActionType_UOP(19),
        PSO_PDFActionType_Error(255);
        public int id;

        ActionType(int id) {
            this.id = id;
        }
    }

    /**
     * Fixed at construction and never re-read from the native action.
     */
    private ActionType actionType;

    public KMPDFAction(ActionType actionType, long ptr) {
        this.actionType = actionType;
        this.actionPtr = ptr;
    }

    public KMPDFAction(ActionType actionType) {
        // A failed nativeSetType leaves the handle in place but tags the object as Error, so
        // isValid can still return true for it.
        actionPtr = nativeInit();
        boolean set = nativeSetType(actionPtr, actionType.id);
        if (set) {
            this.actionType = actionType;
        } else {
            this.actionType = ActionType.PSO_PDFActionType_Error;
        }
    }

    /**
     * 获取动作类型
     */
    public ActionType getActionType() {
        return actionType;
    }

    /**
     * 获取动作是否有效
     */
    public boolean isValid() {
        // Checks only the handle, not whether the type was set successfully.
        return actionPtr != 0;
    }

    /**
     * 关闭当前动作
     */
    public void close() {
        // Zeroing after the native close keeps a second close from reaching the native side.
        if (actionPtr != 0) {
            nativeClose(actionPtr);
            actionPtr = 0;
        }
    }

    private native boolean nativeClose(long pPDFAction);

    public native int nativeGetType(long pPDFAction);

    public native String nativeGetFilePath(long pPDFAction);

    public native String nativeGetUriPath(long pPDFAction);

    public native String nativeGetJavaScript(long pPDFAction);

    public native int nativeGetSubActionCount(long pPDFAction);

    public native KMPDFAction nativeGetSubAction(long pPDFAction, int index);

    public native KMPDFDestination nativeGetDestination(long pPDFAction, KMPDFDocument pPDFDocument);

    public native boolean nativeGetHideStatus(long pPDFAction);

    public native int nativeGetFlags(long pPDFAction);

    public native String nativeGetNamedAction(long pPDFAction);

    // set
    public native boolean nativeSetDestination(long pPDFAction, KMPDFDocument pPDFDocument, int pageIndex, float positionX, float positionY, float zoom);

    public native boolean nativeSetFilePath(long pPDFAction, String filename);

    public native boolean nativeSetUriPath(long pPDFAction, String uri);

    public native boolean nativeSetHideStatus(long pPDFAction, boolean hide);

    public native boolean nativeSetFlags(long pPDFAction, int flag);

    public native boolean nativeSetType(long pPDFAction, int type);

    public native boolean nativeSetNamedAction(long pPDFAction, String namedAction);


    private native long nativeInit();

}
