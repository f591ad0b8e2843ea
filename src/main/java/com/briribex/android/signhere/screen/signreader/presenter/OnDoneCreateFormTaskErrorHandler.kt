/*
 * Handles a failed create-form task by stopping the activity's progress indicator, then passing
 * the error first to AppNotSupportDialogFragment.showForError and then to ApiException.showError.
 */
package com.briribex.android.signhere.screen.signreader.presenter

import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment

class OnDoneCreateFormTaskErrorHandler(private val activity: SignReaderActivity) {
    operator fun invoke(e: Throwable) {
        activity.stopProgress()
        AppNotSupportDialogFragment.showForError(activity, e)
        ApiException.showError(e)
    }
}
