/*
 * Pairs the signature, guest signature and seal value kinds with string codes; parse matches a
 * code exactly and returns null for null or unknown input.
 */
package com.briribex.android.signhere.sdkwrapper.model.field

enum class FieldValueType(val value: String) {
    SIGNATURE("signature"),
    GUEST_SIGNATURE("guest_signature"),
    SEAL("seal");

    companion object {
        fun parse(value: String?): FieldValueType? {
            for (type in values()) {
                if (type.value == value)
                    return type
            }
            return null
        }
    }
}
