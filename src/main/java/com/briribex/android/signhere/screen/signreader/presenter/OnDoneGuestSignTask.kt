/*
 * Submits a guest signing of the open PDF and hands the result to the upload screen. It shows
 * progress, sends a ReqGuestSignBody holding PDFOpenManager.fileName and the stage list, and
 * suspends for the reply. A null reply is shown as a network error. Otherwise, on the main
 * dispatcher, sign-task templates first store the signer names and the attachment list in
 * ActivityDataHolder. Then UploadTaskActivity starts in GUEST_SIGN mode with the document path and
 * the reply.
 */
package com.briribex.android.signhere.screen.signreader.presenter

import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.requestbody.ReqGuestSignBody
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.screen.upload.UploadTaskActivity
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.kmpdfkit.document.KMPDFDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitSingle
import kotlinx.coroutines.withContext

class OnDoneGuestSignTask(
    private val activity: SignReaderActivity,
    private val presenter: SignReaderPresenter,
    private val stagesList: List<*>,
    private val kmpdfDocument: KMPDFDocument,
) {

    suspend operator fun invoke() {
        activity.showProgress(R.string.loading_sign_work)
        val resTask = ApiService.guestSign(
            ReqGuestSignBody().apply {
                file_name = PDFOpenManager.fileName
                stage = stagesList
            }
        ).awaitSingle()
        // This is reached only when the request completes; if awaitSingle throws, progress is not
        // stopped here and the exception leaves invoke.
        activity.stopProgress()

        if (resTask == null) {
            // response data是空的
            ApiException.showError(Throwable(activity.getString(R.string.cannot_network)))
        } else {
            withContext(Dispatchers.Main) {
                // Only the SIGN_TASK template stores data for the upload screen, and a signer
                // without a name is stored as an empty string in UserNameList.
                if (activity.templateType == SignReaderActivity.TemplateType.SIGN_TASK) {
                    // + 取得上傳名單
                    ActivityDataHolder.instance.put("UserNameList", activity.getSigningTasks().map { it.name ?: "" })
                    ActivityDataHolder.instance.put("add_attach_list", presenter.uploadAttachList)
                }

                // Every non-null reply starts the upload screen, whatever the template type.
                UploadTaskActivity.start(
                    presenter.signReaderActivity,
                    kmpdfDocument.absolutePath,
                    resTask,
                    UploadTaskActivity.UploadMode.GUEST_SIGN
                )
            }
        }
    }
}
