/*
 * Passes touch events to the base radio button attach helper only when canCreateWidget() is true;
 * otherwise it returns false.
 */
package com.briribex.android.signhere.sdkwrapper

import android.view.MotionEvent

import com.briribex.kmpdfreader.proxy.attach.form.KMRadiobuttonWidgetAttachHelper

class CustomKMRadiobuttonWidgetAttachHelper : KMRadiobuttonWidgetAttachHelper() {
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (canCreateWidget().not()) return false
        return super.onTouchEvent(event)
    }
}
