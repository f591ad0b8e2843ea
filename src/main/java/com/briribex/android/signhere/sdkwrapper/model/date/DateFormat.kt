/*
 * Lists the supported date and date-time patterns and maps a pattern string back to its entry.
 */
package com.briribex.android.signhere.sdkwrapper.model.date

import java.util.Locale

enum class DateFormat(val value: String) {
    DATE_FORMAT_1("yyyy/mm/dd"),
    DATE_FORMAT_2("dd/mm/yyyy"),
    DATE_FORMAT_3("yyyy-mm-dd"),
    DATE_FORMAT_4("mm-dd-yyyy"),
    DATE_FORMAT_5("yyyy/mm/dd HH:MM"),
    DATE_FORMAT_6("dd/mm/yyyy HH:MM"),
    DATE_FORMAT_7("yyyy-mm-dd HH:MM"),
    DATE_FORMAT_8("mm-dd-yyyy HH:MM");

    companion object {
        // Case-insensitive lookup by format pattern
        fun parse(value: String?): DateFormat? {
            if (value != null) {
                // Both sides are lowercased with a fixed locale, so "YYYY/MM/DD" matches
                // DATE_FORMAT_1 and "yyyy/mm/dd hh:mm" matches DATE_FORMAT_5.
                val tempValue = value.lowercase(Locale.US)
                for (format in values()) {
                    if (format.value.lowercase(Locale.US) == tempValue)
                        return format
                }
            }
            // Null or unmatched input returns null.
            return null
        }
    }
}
