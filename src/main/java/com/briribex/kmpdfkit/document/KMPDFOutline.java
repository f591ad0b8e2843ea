package com.briribex.kmpdfkit.document;

/**
 * The outline (table of contents) tree of a document; only native code builds it.
 */
public class KMPDFOutline {
    private long outlinePtr;

    private KMPDFOutline(long outlinePtr) {
        this.outlinePtr = outlinePtr;
    }

    public void release() {
        if (outlinePtr != 0) {
            nativeRelease(outlinePtr);
        }
        outlinePtr = 0;
    }

    private native boolean nativeRelease(long outlinePtr);
}
