/*
 * Describes the editable settings of a text form field, including length, line mode, alignment,
 * font and validation, with limits and defaults in the companion.
 */
package com.briribex.android.signhere.screen.signreader.model.fieldsetting

import com.briribex.android.signhere.sdkwrapper.model.text.TextAlignment
import com.briribex.android.signhere.sdkwrapper.model.text.TextValidation

interface TextFieldSetting {
    val pageIndex: Int
    val fieldName: String
    var isRequired: Boolean
    var placeholder: String?
    var defaultValue: String?
    var length: Int?
    var isMultiLine: Boolean?
    var alignment: TextAlignment?
    var fontSize: Int?
    var validation: TextValidation?
    var validationRegex: String?
    var isFixedFontSize: Boolean?
    var isFixedAlignment: Boolean?
    var isReadOnly: Boolean?

    companion object {
        // Same font-size range as date fields, from 8 to 34, and the default of 14 lies inside it.
        const val MIN_FONT_SIZE = 8
        const val MAX_FONT_SIZE = 34
        // DEFAULT_TEXT_LENGTH reuses this cap, so the default length equals the cap of 500.
        const val MAX_TEXT_LENGTH = 500

        const val DEFAULT_IS_REQUIRED = true
        const val DEFAULT_TEXT_LENGTH = MAX_TEXT_LENGTH
        const val DEFAULT_IS_MULTI_LINE = true
        const val DEFAULT_DEFAULT_VALUE = ""
        const val DEFAULT_FONT_SIZE = 14
        const val DEFAULT_IS_FIXED_FONT_SIZE = false
        const val DEFAULT_IS_FIXED_ALIGNMENT = false
        const val DEFAULT_IS_READ_ONLY = false
        val DEFAULT_ALIGNMENT = TextAlignment.LEFT
    }
}
