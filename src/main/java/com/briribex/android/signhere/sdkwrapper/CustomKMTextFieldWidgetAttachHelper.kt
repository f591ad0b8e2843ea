/*
 * Passes touch events to the base text field attach helper only when canCreateWidget() is true;
 * otherwise it returns false.
 */
package com.briribex.android.signhere.sdkwrapper

import android.view.MotionEvent

import com.briribex.kmpdfreader.proxy.attach.form.KMTextFieldWidgetAttachHelper

class CustomKMTextFieldWidgetAttachHelper : KMTextFieldWidgetAttachHelper() {
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (canCreateWidget().not()) return false
        return super.onTouchEvent(event)
    }
}
