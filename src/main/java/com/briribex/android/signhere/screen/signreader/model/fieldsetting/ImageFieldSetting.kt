/*
 * Editable settings of an image form field, which holds its image as text.
 */
package com.briribex.android.signhere.screen.signreader.model.fieldsetting

interface ImageFieldSetting {
    val pageIndex: Int
    val fieldName: String
    var imageRaw: String?
    var placeholder: String?
    var isRequired: Boolean
}
