/*
 * Supplier that returns the placeholder string given at construction, unchanged.
 */
package com.briribex.android.signhere.sdkwrapper

internal class TextFieldPlaceholder(
    private val defaultPlaceholder: String,
) : () -> String {
    override fun invoke(): String {
        return defaultPlaceholder
    }
}
