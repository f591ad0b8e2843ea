package com.briribex.android.signhere.sdkwrapper

// Returns the given default placeholder
internal class SignatureFieldPlaceholder(
    private val defaultPlaceholder: String,
) : () -> String {
    /**
     * Always returns the string given at construction.
     */
    override fun invoke(): String {
        return defaultPlaceholder
    }
}
