/*
 * Reports deletions, either of one KMPDFAnnotation or of a whole group passed as its
 * CustomGroupWidgetImpl.
 */
package com.briribex.android.signhere.screen.signreader.listener

import com.briribex.android.signhere.proxy.CustomGroupWidgetImpl
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation

interface OnDeleteAnnotationListener {
    fun onDeleteAnnotation(kmpdfAnnotation: KMPDFAnnotation)
    fun onDeleteGroup(customGroupWidgetImpl: CustomGroupWidgetImpl)
}
