package com.briribex.android.signhere.screen.signreader.presenter

import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.utils.extension.hideLoadingDialog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment

/**
 * Same sequence as the guest handler: drop the loading dialog first so it never covers the error
 * dialog or message.
 */
internal fun handleSelfSignedError(activity: SignReaderActivity, throwable: Throwable) {
    activity.hideLoadingDialog()
    AppNotSupportDialogFragment.showForError(activity, throwable)
    ApiException.showError(throwable)
}
