package com.briribex.android.signhere.sdkwrapper.model.text

import java.io.Serializable

/**
 * The named validation of a text field, kept as the name the settings carry. No pattern is known
 * here for a name, so [regex] is null and the check uses the field's validationRegex.
 */
data class TextValidation(val value: String) : Serializable {
    val regex: String?
        get() = null

    companion object {
        /**
         * Null gives null; any other string is kept as it is.
         */
        fun parse(value: String?): TextValidation? = value?.let { TextValidation(it) }
    }
}
