package com.briribex.android.signhere.google.fcm

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Push registration. [enabled] turns Firebase Messaging's automatic registration on (once a user
 * is signed in) or off (on the onboarding screen, before anyone is); when on, the device token is
 * requested, which registers this device for the user's pushes.
 */
class FcmRegistrar(private val context: Context, private val enabled: Boolean) {
    fun register() {
        if (FirebaseApp.getApps(context).isEmpty()) return
        val messaging = FirebaseMessaging.getInstance()
        messaging.isAutoInitEnabled = enabled
        if (enabled) messaging.token
    }
}
