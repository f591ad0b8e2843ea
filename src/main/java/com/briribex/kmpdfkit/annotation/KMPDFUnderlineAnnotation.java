/*
 * Wraps a native underline markup annotation; its constructor is private.
 */
package com.briribex.kmpdfkit.annotation;

public class KMPDFUnderlineAnnotation extends KMPDFMarkupAnnotation {
    private KMPDFUnderlineAnnotation(long ptr) {
        super(ptr, Type.UNDERLINE);
    }
}
