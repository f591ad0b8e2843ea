/*
 * Lets an activity sign in with Google in two steps. Step one gets a client and any cached account
 * at once. Step two runs the sign-in intent, and its result is delivered later through the
 * activity. The pending ResolveCallback is the only state: resolveAccount stores it and
 * handleActivityResult consumes it once, so the activity must forward its results there.
 */
package com.briribex.android.signhere.screen.member.helper

import android.app.Activity
import android.content.Intent
import com.briribex.android.signhere.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

/**
 * Google sign-in for the sign-in and sign-up screens: [signIn] hands over the account already
 * signed in on this device (or null) with the client; [resolveAccount] runs Google's sign-in screen,
 * whose result the activity passes on to [handleActivityResult].
 */
class GoogleSignInHelper {

    /**
     * A fun interface, so callers may pass a lambda.
     */
    fun interface AccountCallback {
        fun onAccount(account: GoogleSignInAccount?, googleSignInClient: GoogleSignInClient)
    }

    interface ResolveCallback {
        fun onError(msg: String)
        fun onResolved(account: GoogleSignInAccount)
    }

    /**
     * Set by resolveAccount and cleared on the first matching result; a second resolveAccount
     * before that replaces the first callback.
     */
    private var resolveCallback: ResolveCallback? = null

    fun signIn(activity: Activity, callback: AccountCallback) {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        // The callback runs synchronously here; the account is null when nobody has signed in on
        // this device.
        callback.onAccount(GoogleSignIn.getLastSignedInAccount(activity), GoogleSignIn.getClient(activity, options))
    }

    fun resolveAccount(activity: Activity, client: GoogleSignInClient, callback: ResolveCallback) {
        resolveCallback = callback
        // The sign-in screen's result comes back to the activity's onActivityResult under
        // REQUEST_SIGN_IN.
        activity.startActivityForResult(client.signInIntent, REQUEST_SIGN_IN)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are ignored, so the activity can forward every result here.
        if (requestCode != REQUEST_SIGN_IN) return
        val callback = resolveCallback ?: return
        // The callback is cleared before it is used, so one result is delivered once; a result
        // with no pending callback is dropped.
        resolveCallback = null
        try {
            // getResult throws ApiException when sign-in fails or is cancelled.
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            if (account != null) callback.onResolved(account) else callback.onError("no account")
        } catch (e: ApiException) {
            // Without a message, the status code is sent as the text.
            callback.onError(e.message ?: e.statusCode.toString())
        }
    }

    private companion object {
        /**
         * The request code matched in handleActivityResult.
         */
        const val REQUEST_SIGN_IN = 9001
    }
}
