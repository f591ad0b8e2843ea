/*
 * Editable settings of a signature field, whose value type is fixed and whose image is held as
 * text.
 */
package com.briribex.android.signhere.screen.signreader.model.fieldsetting

import com.briribex.android.signhere.sdkwrapper.model.field.FieldValueType

interface SignatureSetting {
    val pageIndex: Int
    val fieldName: String
    val fieldValueType: FieldValueType?
    var placeholder: String?
    var isRequired: Boolean
    var imageRaw: String?

    companion object {
        const val DEFAULT_IS_REQUIRED = true
    }
}
