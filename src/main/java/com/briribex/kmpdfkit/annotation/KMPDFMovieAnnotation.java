/*
 * Movie annotation handle that adds no members; KMPDFAnnotation supplies all behaviour.
 */
package com.briribex.kmpdfkit.annotation;

public class KMPDFMovieAnnotation extends KMPDFAnnotation {
    private KMPDFMovieAnnotation(long pointer) {
        super(pointer, KMPDFAnnotation.Type.MOVIE);
    }
}
