/*
 * Classifies a checkbox widget by its style: tick style counts as a checkbox and circle style as a
 * radio button, while other styles match neither.
 */
package com.briribex.android.signhere.sdkwrapper.ext

import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget

fun KMPDFCheckboxWidget.isCheckBox(): Boolean {
    return checkBoxStyle == KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_TICK
}

fun KMPDFCheckboxWidget.isRadioButton(): Boolean {
    return checkBoxStyle == KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_CIRCLE
}
