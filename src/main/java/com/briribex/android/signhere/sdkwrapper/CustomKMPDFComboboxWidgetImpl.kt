/*
 * Combobox widget that declines every single tap by returning false, leaving the tap unhandled.
 */
package com.briribex.android.signhere.sdkwrapper

import com.briribex.kmpdfreader.proxy.form.KMPDFComboboxWidgetImpl

/** 鎖定注釋，不讓使用者修改 */
class CustomKMPDFComboboxWidgetImpl : KMPDFComboboxWidgetImpl() {
    override fun onSingleTapUp(x: Float, y: Float): Boolean {
        return false
    }
}
