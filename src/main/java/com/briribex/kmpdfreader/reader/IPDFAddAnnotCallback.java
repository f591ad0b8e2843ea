/*
 * Lets the host learn that an annotation implementation was added on a page view.
 */
package com.briribex.kmpdfreader.reader;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl;

public interface IPDFAddAnnotCallback {
    void onAddAnnotation(KMPDFPageView kmpdfPageView, BaseAnnotImpl<KMPDFAnnotation> annotImpl);
}
