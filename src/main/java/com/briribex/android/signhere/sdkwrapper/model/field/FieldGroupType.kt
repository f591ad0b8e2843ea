/*
 * Pairs the two group kinds, checkbox and radio, with string codes, and parse does an exact,
 * case-sensitive lookup that returns null when nothing matches.
 */
package com.briribex.android.signhere.sdkwrapper.model.field

enum class FieldGroupType(val value: String) {
    CHECKBOX("checkbox"),
    RADIO("radio");

    companion object {
        fun parse(value: String?): FieldGroupType? {
            for (format in values()) {
                if (format.value == value)
                    return format
            }
            return null
        }
    }
}
