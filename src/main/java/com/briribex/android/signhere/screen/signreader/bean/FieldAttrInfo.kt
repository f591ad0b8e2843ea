/*
 * Holds a form field's attribute settings as integer codes and converts them to and from booleans
 * and string keys. In required, 0 means required and 1 means optional. In dataSet, any
 * unrecognised key is stored as 3.
 */
package com.briribex.android.signhere.screen.signreader.bean

/**
 *  屬性設定轉換物件
 */
class FieldAttrInfo(
    var fieldName: String = "",
    var required: Int = 0,    // 1: false、0: true
    var dataSet: Int = 0    // 0: 當前, 1: 過去, 2: 未來, 3: 無限制
) {
    fun setRequired(required: Boolean) {
        this.required = if (required) { 0 } else { 1 }
    }

    fun setDataSet(dataSet: String) {
        // An unknown key falls to 3, so dataSet_2 then reads it back as "no_limit".
        this.dataSet = when (dataSet) {
            "current_only" -> { 0 }
            "past_enable" -> { 1 }
            "future_enable" -> { 2 }
            else -> { 3 }
        }
    }

    val dataSet_2: String
        get() = when(dataSet) {
            0 -> { "current_only" }
            1 -> { "past_enable" }
            2 -> { "future_enable" }
            else -> { "no_limit" }
        }

    /**
     * Any code other than 1 counts as required, so out-of-range values read as required.
     */
    val isRequired: Boolean
        get() = required != 1

    val isCurrent: Boolean
        get() = dataSet == 0

    val isPast: Boolean
        get() = dataSet == 1

    val isFuture: Boolean
        get() = dataSet == 2

    val isLimit: Boolean
        get() = dataSet == 3
}
