/*
 * Editable settings of a link form field, with no defaults of its own.
 */
package com.briribex.android.signhere.screen.signreader.model.fieldsetting

interface LinkFieldSetting {
    val pageIndex: Int
    val fieldName: String
    var isRequired: Boolean
    var placeholder: String?
    var defaultValue: String?
    var isReadOnly: Boolean?
}
