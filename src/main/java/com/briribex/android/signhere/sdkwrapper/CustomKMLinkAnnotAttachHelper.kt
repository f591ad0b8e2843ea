/*
 * Turns off touch handling for link annotations: every touch returns false without reaching the
 * base helper's handler.
 */
package com.briribex.android.signhere.sdkwrapper

import android.annotation.SuppressLint
import android.view.MotionEvent
import com.briribex.kmpdfreader.proxy.attach.KMLinkAnnotAttachHelper

internal class CustomKMLinkAnnotAttachHelper : KMLinkAnnotAttachHelper() {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }
}
