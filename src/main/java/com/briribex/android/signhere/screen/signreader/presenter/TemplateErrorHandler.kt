/*
 * Handles a failed template operation for the reader screen by stopping the progress indicator,
 * then passing the error to AppNotSupportDialogFragment.showForError and ApiException.showError in
 * that order.
 */
package com.briribex.android.signhere.screen.signreader.presenter

import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment

class TemplateErrorHandler(
    private val activity: SignReaderActivity
) {
    fun handle(e: Throwable) {
        activity.stopProgress()
        AppNotSupportDialogFragment.showForError(activity, e)
        ApiException.showError(e)
    }
}
