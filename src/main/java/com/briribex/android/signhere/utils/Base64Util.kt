/*
 * Encodes bytes as Base64 without line breaks, and decodes Base64 back into UTF-8 text.
 */
package com.briribex.android.signhere.utils

import android.util.Base64

object Base64Util {
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    fun decodedString(encoded: String): String = String(Base64.decode(encoded, Base64.DEFAULT))
}
