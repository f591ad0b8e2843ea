/*
 * Scans a vector of annotation impls for the first KMAnnotImpl whose wrapped annotation equals the
 * widget given at construction. It returns that impl typed as KMAnnotImpl<KMPDFAnnotation>.
 */
package com.briribex.android.signhere.sdkwrapper

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl
import com.briribex.kmpdfreader.proxy.KMAnnotImpl

import java.util.Vector

internal class WidgetImplLookup(
    private val kmpdfWidget: KMPDFAnnotation,
) : (Vector<BaseAnnotImpl<*>>) -> KMAnnotImpl<KMPDFAnnotation>? {

    override fun invoke(annotations: Vector<BaseAnnotImpl<*>>): KMAnnotImpl<KMPDFAnnotation>? {
        // Impls of other types never match. With no match, or with an empty vector, the result is
        // null.
        return annotations.find {
            (it as? KMAnnotImpl<*>)
                ?.onGetAnnotation() == kmpdfWidget
        } as? KMAnnotImpl<KMPDFAnnotation>
    }
}
