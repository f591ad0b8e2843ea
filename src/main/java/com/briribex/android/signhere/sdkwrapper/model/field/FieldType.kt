/*
 * Pairs each field kind with its string code, and parse returns the matching entry.
 */
package com.briribex.android.signhere.sdkwrapper.model.field

enum class FieldType(val value: String) {
    SIGNATURE("signature"),
    TEXT_FIELD("textfield"),
    DATE_FIELD("datefield"),
    CHECKBOX("checkbox"),
    RADIO("radio"),
    LINK("link"),
    IMAGE("image");

    companion object {
        fun parse(value: String?): FieldType? {
            for (type in values()) {
                // The comparison is exact and case-sensitive, so "Link" or null yields null and
                // only "link" gives LINK.
                if (type.value == value)
                    return type
            }
            return null
        }
    }
}
