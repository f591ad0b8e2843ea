package com.briribex.kmpdfreader.proxy;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;

/**
 * annotation attribute change interface.
 */
public interface IAnnotationAttrChange<Annotation extends KMPDFAnnotation> {

    /**
     * Called when one of the annotation's attributes changes.
     */
    void onAnnotAttrChange();

    /**
     *
     * @return the current annotation related with this proxy.
     */
    Annotation onGetAnnotation();
}
