/*
 * Reports a guest sign task failure: hides the progress indicator, then shows the not-supported
 * dialog and the API error message for the same throwable.
 */
package com.briribex.android.signhere.screen.signreader.presenter

import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment

internal fun handleGuestSignTaskError(activity: SignReaderActivity, e: Throwable) {
    activity.stopProgress()
    AppNotSupportDialogFragment.showForError(activity, e)
    ApiException.showError(e)
}
