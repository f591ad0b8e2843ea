/*
 * Turns off touch handling for highlight annotations: every touch returns false, and the base
 * helper's handler never runs.
 */
package com.briribex.android.signhere.sdkwrapper

import android.annotation.SuppressLint
import android.view.MotionEvent
import com.briribex.kmpdfreader.proxy.attach.KMHighlightAnnotAttachHelper

internal class CustomKMHighlightAnnotAttachHelper : KMHighlightAnnotAttachHelper() {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }
}
