/*
 * An interface that returns a maximum signature SizeF for a given field name.
 */
package com.briribex.android.signhere.sdkwrapper

import android.util.SizeF

interface SignatureMaxSizeProvider {
    fun provideSignatureMaxSize(fieldName: String): SizeF
}
