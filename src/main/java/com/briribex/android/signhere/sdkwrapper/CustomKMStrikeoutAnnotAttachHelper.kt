/*
 * Attach helper that returns false for every touch event and never calls the base handler.
 */
package com.briribex.android.signhere.sdkwrapper

import android.view.MotionEvent

import com.briribex.kmpdfreader.proxy.attach.KMStrikeoutAnnotAttachHelper

class CustomKMStrikeoutAnnotAttachHelper : KMStrikeoutAnnotAttachHelper() {
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }
}
