/*
 * Wraps a URI action whose target string is read or written through the native handle.
 */
package com.briribex.kmpdfkit.document.action;

/**
 * Uri类型动作类，调用外部浏览器
 */
public class KMPDFUriAction extends KMPDFAction {
    private KMPDFUriAction(long ptr) {
        super(ActionType.PSO_PDFActionType_URI, ptr);
    }

    public KMPDFUriAction() {
        super(ActionType.PSO_PDFActionType_URI);
    }

    /**
     *获取uri路径
     * @return 返回uri路径
     */
    public String getUri(){
        // Returns "" after close, which callers cannot tell apart from an empty URI.
        if (!isValid()) return "";
        return nativeGetUriPath(actionPtr);
    }

    /**
     * 设置uri路径
     * @param uri uri路径
     */
    public boolean setUri(String uri){
        // Returns false after close or when the native setter rejects the value.
        if (!isValid()) return false;
        return nativeSetUriPath(actionPtr, uri);
    }
}
