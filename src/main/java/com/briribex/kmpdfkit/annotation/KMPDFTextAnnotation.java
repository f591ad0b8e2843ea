/*
 * Wraps a native text annotation handle; its constructor is private.
 */
package com.briribex.kmpdfkit.annotation;

public class KMPDFTextAnnotation extends KMPDFAnnotation {
    private KMPDFTextAnnotation(long ptr) {
        super(ptr, Type.TEXT);
    }
}
