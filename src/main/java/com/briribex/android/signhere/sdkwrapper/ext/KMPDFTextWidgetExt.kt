/*
 * Classifies text widgets: a date field is recognized by the widget's special text-field flag, and
 * a link field by the field type that WidgetHelper reports.
 */
package com.briribex.android.signhere.sdkwrapper.ext

import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget

fun KMPDFTextWidget.isDateField(): Boolean {
    return textFieldSpecial == KMPDFTextWidget.PSOTextFiledSpecial.PSO_TextField_Date
}

fun KMPDFTextWidget.isLinkField(): Boolean {
    // A widget that WidgetHelper cannot resolve yields null here, so it is not treated as a link.
    return WidgetHelper.getWidgetFiled(this)?.fieldType == FieldType.LINK
}
