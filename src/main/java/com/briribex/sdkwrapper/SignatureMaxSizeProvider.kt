package com.briribex.sdkwrapper

import android.util.SizeF

/**
 * Supplies the largest size allowed for a signature image, looked up by its bitmap id; null when
 * none is known.
 */
interface SignatureMaxSizeProvider {
    fun provideSignatureMaxSize(signatureBitmapId: String?): SizeF?
}
