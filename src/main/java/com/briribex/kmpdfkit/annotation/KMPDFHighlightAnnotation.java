/*
 * Highlight annotation handle; the markup base reads its quad rects, color and alpha.
 */
package com.briribex.kmpdfkit.annotation;

public class KMPDFHighlightAnnotation extends KMPDFMarkupAnnotation {
    private KMPDFHighlightAnnotation(long pointer) {
        super(pointer, KMPDFAnnotation.Type.HIGHLIGHT);
    }
}
