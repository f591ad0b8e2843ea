/*
 * Editable settings of a checkbox form field, with the default for each setting kept in the
 * companion.
 */
package com.briribex.android.signhere.screen.signreader.model.fieldsetting

@Suppress("PropertyName")
interface CheckBoxSetting {
    val pageIndex: Int
    val fieldName: String
    val fieldGroupObjectId: String?
    var isRequired: Boolean
    var defaultValue: String?
    var isReadOnly: Boolean?

    companion object {
        const val DEFAULT_IS_REQUIRED = false
        // The default value is held as text, and isDefaultChecked parses it, so "false" means
        // unchecked.
        const val DEFAULT_DEFAULT_VALUE = "false"
        const val DEFAULT_IS_READ_ONLY = false
    }
}
