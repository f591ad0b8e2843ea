package com.briribex.sdkwrapper

/**
 * Gives the image file of the signature placed in a field, by field name; null when it has none.
 */
interface SignaturePathProvider {
    fun provideSignaturePath(fieldName: String?): String?
}
