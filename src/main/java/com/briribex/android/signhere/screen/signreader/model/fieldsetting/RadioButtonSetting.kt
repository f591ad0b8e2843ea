/*
 * Editable settings of a radio button form field, matching CheckBoxSetting in its members and
 * defaults.
 */
package com.briribex.android.signhere.screen.signreader.model.fieldsetting

@Suppress("PropertyName")
interface RadioButtonSetting {
    val pageIndex: Int
    val fieldName: String
    val fieldGroupObjectId: String?
    var isRequired: Boolean
    var defaultValue: String?
    var isReadOnly: Boolean?

    companion object {
        const val DEFAULT_IS_REQUIRED = false
        // Held as text and parsed by isDefaultChecked.
        const val DEFAULT_DEFAULT_VALUE = "false"
        const val DEFAULT_IS_READ_ONLY = false
    }
}
