package com.briribex.android.signhere.screen.member.helper

import android.app.Activity

/** Holds the sign-in screen while it is open; [release] lets go of it when the screen finishes. */
class SignInHelper(activity: Activity) {
    private var activity: Activity? = activity

    fun release() {
        activity = null
    }
}
