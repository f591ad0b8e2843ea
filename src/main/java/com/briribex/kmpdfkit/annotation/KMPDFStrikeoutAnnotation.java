/*
 * Wraps a native strikeout markup annotation; its constructor is private.
 */
package com.briribex.kmpdfkit.annotation;

public class KMPDFStrikeoutAnnotation extends KMPDFMarkupAnnotation {
    private KMPDFStrikeoutAnnotation(long ptr) {
        super(ptr, Type.STRIKEOUT);
    }
}
