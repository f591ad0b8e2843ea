/*
 * Free-text annotation that declines every single tap by returning false, leaving it unhandled.
 */
package com.briribex.android.signhere.sdkwrapper

import com.briribex.kmpdfreader.proxy.KMPDFFreetextAnnotImpl

/** 鎖定注釋，不讓使用者修改 */
class CustomKMPDFFreetextAnnotImpl : KMPDFFreetextAnnotImpl() {
    override fun onSingleTapUp(x: Float, y: Float): Boolean {
        return false
    }
}
