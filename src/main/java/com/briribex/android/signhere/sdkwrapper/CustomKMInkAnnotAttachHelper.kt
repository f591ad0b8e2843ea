/*
 * Turns off touch handling for ink annotations: every touch returns false without calling the base
 * helper's handler.
 */
package com.briribex.android.signhere.sdkwrapper

import android.annotation.SuppressLint
import android.view.MotionEvent
import com.briribex.kmpdfreader.proxy.attach.KMInkAnnotAttachHelper

internal class CustomKMInkAnnotAttachHelper : KMInkAnnotAttachHelper() {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }
}
