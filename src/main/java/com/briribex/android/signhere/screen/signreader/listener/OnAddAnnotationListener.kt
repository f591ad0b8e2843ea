/*
 * Pairs a newly added KMPDFAnnotation with the field model it stands for, with one method for
 * single widget fields and one for grouped fields.
 */
package com.briribex.android.signhere.screen.signreader.listener

import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation

interface OnAddAnnotationListener {
    fun onAddAnnotation(kmpdfAnnotation: KMPDFAnnotation, widgetField: WidgetField)
    fun onAddGroup(kmpdfAnnotation: KMPDFAnnotation, groupWidgetField: GroupWidgetField)
}
