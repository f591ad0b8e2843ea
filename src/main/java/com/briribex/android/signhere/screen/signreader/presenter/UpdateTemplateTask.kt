/*
 * Builds a template request from the form tool's stages, the OTP flag, a name and tags, then
 * creates a new template or updates the one given by templateId, depending on isCreate. After the
 * server replies, progress stops. Then, on the main thread, creations open the upload screen, the
 * first tag is posted on the event bus, and the reader finishes.
 */
package com.briribex.android.signhere.screen.signreader.presenter

import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.requestbody.ReqCreateTemplateBody
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.proxy.RemoteSignFormModeProxy
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.screen.upload.UploadTaskActivity
import com.briribex.android.signhere.utils.FileUtils
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.kmpdfkit.document.KMPDFDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext

class UpdateTemplateTask(
    private val activity: SignReaderActivity,
    private val presenter: SignReaderPresenter,
    private val document: KMPDFDocument,
    private val tags: List<String>?,
    private val isCreate: Boolean,
    private val templateId: Int
) {
    suspend fun run() {
        activity.showProgress(R.string.loading)

        // The cast requires formToolPresenter to be a RemoteSignFormModeProxy; any other type
        // throws ClassCastException.
        val proxy = presenter.formToolPresenter as RemoteSignFormModeProxy
        val stages = proxy.reqCreateTemplateStages

        // The OTP flag is sent as an int: 1 when enabled, 0 otherwise.
        val otpTurn = if (PDFOpenManager.isOtpEnabled) 1 else 0
        // When PDFOpenManager.fileName is null, the name is taken from the document's path.
        val name = PDFOpenManager.fileName ?: FileUtils.getFileName(document.absolutePath)
        // Null tags become an empty list; non-null tags are sent as a new list.
        val tagsToSend = tags?.toList() ?: emptyList<String>()
        val body = ReqCreateTemplateBody(otpTurn, name, tagsToSend, stages)

        val request = if (isCreate) {
            ApiService.createTemplate(body)
        } else {
            // templateId is used only on this update path.
            ApiService.updateTemplate(templateId, body)
        }
        val taskBean = request.awaitFirst()
        activity.stopProgress()

        withContext(Dispatchers.Main) {
            // Only creations open the upload screen; updates go straight to the event and finish.
            if (isCreate) {
                UploadTaskActivity.launch(
                    presenter.signReaderActivity,
                    document.absolutePath,
                    taskBean,
                    UploadTaskActivity.UploadMode.TEMPLATE
                )
            }
            // Posts the first tag, or an empty string when tags are null or empty; for example,
            // ["a","b"] posts "a".
            val firstTag = (tags?.getOrNull(0)).orEmpty()
            EventBusUtils.instance.postEvent("template_tag_data_change", firstTag)
            activity.finish()
        }
    }
}
