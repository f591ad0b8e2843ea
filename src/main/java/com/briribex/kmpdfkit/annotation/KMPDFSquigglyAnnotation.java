/*
 * Wraps a native squiggly markup annotation; its constructor is private.
 */
package com.briribex.kmpdfkit.annotation;

public class KMPDFSquigglyAnnotation extends KMPDFMarkupAnnotation {
    private KMPDFSquigglyAnnotation(long ptr) {
        super(ptr, Type.SQUIGGLY);
    }
}
