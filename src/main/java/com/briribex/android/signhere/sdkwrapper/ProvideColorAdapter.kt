package com.briribex.android.signhere.sdkwrapper

// Forwards to the given color provider
internal class ProvideColorAdapter(
    private val provideColor: (fieldName: String) -> Int?,
) : (String) -> Int? {
    override fun invoke(fieldName: String): Int? {
        // Returns whatever the wrapped provider gives, so null passes through unchanged.
        return provideColor(fieldName)
    }
}
