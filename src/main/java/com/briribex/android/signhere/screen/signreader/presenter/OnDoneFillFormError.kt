/*
 * Handles a failed fill-form request for one signing task. Progress is stopped and the error goes
 * to AppNotSupportDialogFragment.showForError along with the task id. Then, on the main
 * dispatcher, an ApiException is handed back to the presenter with canUploadAttachment, and any
 * other Throwable is shown with ApiException.showError.
 */
package com.briribex.android.signhere.screen.signreader.presenter

import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OnDoneFillFormError(
    private val activity: SignReaderActivity,
    private val presenter: SignReaderPresenter,
    private val signingTaskBean: SignTaskBean,
    private val canUploadAttachment: Boolean
) {

    suspend operator fun invoke(error: Throwable) {
        activity.stopProgress()
        AppNotSupportDialogFragment.showForError(activity, error, signingTaskBean.task_id)

        // Only the presenter callback and the error display are switched to the main dispatcher;
        // the two calls above run on whatever dispatcher invoke was called from.
        withContext(Dispatchers.Main) {
            if (error is ApiException) {
                presenter.handleDoneFillFormApiException(error, canUploadAttachment)
            } else {
                ApiException.showError(error)
            }
        }
    }
}
