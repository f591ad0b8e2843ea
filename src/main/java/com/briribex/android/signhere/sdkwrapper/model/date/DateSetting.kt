/*
 * Pairs each date setting with its string code, and parse returns the entry whose code equals the
 * input exactly.
 */
package com.briribex.android.signhere.sdkwrapper.model.date

enum class DateSetting(val value: String) {
    CURRENT_ONLY("current_only"),
    PAST_ENABLE("past_enable"),
    FUTURE_ENABLE("future_enable"),
    NO_LIMIT("no_limit");

    companion object {
        fun parse(value: String?): DateSetting? {
            for (format in values()) {
                if (format.value == value)
                    return format
            }
            // Null, unknown or differently cased codes give null.
            return null
        }
    }
}
