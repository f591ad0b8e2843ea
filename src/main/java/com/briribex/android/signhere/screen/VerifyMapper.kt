/*
 * Picks the resend request for verification: the constructor flag selects email verification
 * through ApiClient, otherwise security verification through ApiService; apply ignores its Boolean
 * argument.
 */
package com.briribex.android.signhere.screen

import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.https.ApiService
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import retrofit2.Response

internal class VerifyMapper(private val emailVerify: Boolean) : Function<Boolean, ObservableSource<out Response<Void>>> {
    override fun apply(t: Boolean): ObservableSource<out Response<Void>> {
        return if (emailVerify) {
            ApiClient.resendEmailVerification()
        } else {
            ApiService.resendSecurityVerification()
        }
    }

}
