/*
 * Describes the editable settings of a date form field on a given page, and gives in its companion
 * the font-size limits and a default for each setting.
 */
package com.briribex.android.signhere.screen.signreader.model.fieldsetting

import com.briribex.android.signhere.sdkwrapper.model.date.DateFormat
import com.briribex.android.signhere.sdkwrapper.model.date.DateSetting
import com.briribex.android.signhere.sdkwrapper.model.text.TextAlignment

interface DateFieldSetting {
    val pageIndex: Int
    val fieldName: String
    var isRequired: Boolean
    var placeholder: String?
    var defaultValue: String?
    var dateSetting: DateSetting?
    var dateFormat: DateFormat?
    var fontSize: Int?
    var alignment: TextAlignment?
    var zone: Float?
    var isFixedFontSize: Boolean?
    var isFixedAlignment: Boolean?
    var isReadOnly: Boolean?

    companion object {
        // These are the font-size bounds, and the default of 14 lies between them.
        const val MIN_FONT_SIZE = 8
        const val MAX_FONT_SIZE = 34

        // Date fields start as required, unlike checkboxes and radio buttons, whose required
        // default is false.
        const val DEFAULT_IS_REQUIRED = true
        const val DEFAULT_DEFAULT_VALUE = ""
        const val DEFAULT_IS_MULTI_LINE = false
        const val DEFAULT_FONT_SIZE = 14
        const val DEFAULT_IS_FIXED_FONT_SIZE = false
        const val DEFAULT_IS_FIXED_ALIGNMENT = false
        const val DEFAULT_IS_READ_ONLY = false
        val DEFAULT_ALIGNMENT = TextAlignment.LEFT
        val DEFAULT_DATE_SETTING = DateSetting.CURRENT_ONLY
        val DEFAULT_DATE_FORMAT = DateFormat.DATE_FORMAT_1
    }
}
