/*
 * Stamp annotation whose single tap always returns false, so taps are never consumed.
 */
package com.briribex.android.signhere.sdkwrapper

import com.briribex.kmpdfreader.proxy.KMPDFStampAnnotImpl

class CustomKMPDFStampAnnotImpl : KMPDFStampAnnotImpl() {
    override fun onSingleTapUp(x: Float, y: Float): Boolean {
        return false
    }
}
