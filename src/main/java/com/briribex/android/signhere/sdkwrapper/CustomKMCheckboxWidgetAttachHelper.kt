/*
 * Lets checkbox widgets be created by touch only while the annotation controller allows it;
 * otherwise touches go unhandled.
 */
package com.briribex.android.signhere.sdkwrapper

import android.view.MotionEvent
import com.briribex.kmpdfreader.proxy.attach.form.KMCheckboxWidgetAttachHelper

internal class CustomKMCheckboxWidgetAttachHelper : KMCheckboxWidgetAttachHelper() {

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!canCreateWidget()) return false
        return super.onTouchEvent(event)
    }
}
