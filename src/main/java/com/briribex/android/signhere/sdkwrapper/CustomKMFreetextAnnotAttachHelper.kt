/*
 * Turns off touch handling for free-text annotations: every touch returns false without reaching
 * the base helper's handler.
 */
package com.briribex.android.signhere.sdkwrapper

import android.annotation.SuppressLint
import android.view.MotionEvent
import com.briribex.kmpdfreader.proxy.attach.KMFreetextAnnotAttachHelper

internal class CustomKMFreetextAnnotAttachHelper : KMFreetextAnnotAttachHelper() {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }
}
