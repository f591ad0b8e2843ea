/*
 * Squiggly annotation whose single tap always returns false, so taps are never consumed.
 */
package com.briribex.android.signhere.sdkwrapper

import com.briribex.kmpdfreader.proxy.KMPDFSquigglyAnnotImpl

class CustomKMPDFSquigglyAnnotImpl : KMPDFSquigglyAnnotImpl() {
    override fun onSingleTapUp(x: Float, y: Float): Boolean {
        return false
    }
}
