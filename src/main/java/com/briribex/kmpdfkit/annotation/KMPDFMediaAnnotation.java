/*
 * Wraps a native annotation pointer and tags it with the MOVIE annotation type.
 */
package com.briribex.kmpdfkit.annotation;

public class KMPDFMediaAnnotation extends KMPDFAnnotation {
    private KMPDFMediaAnnotation(long pointer) {
        super(pointer, KMPDFAnnotation.Type.MOVIE);
    }
}
