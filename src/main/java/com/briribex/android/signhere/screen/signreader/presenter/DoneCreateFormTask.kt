/*
 * Saves the open PDF through the presenter, then creates a new form or updates an existing one on
 * the server, depending on isNewTaskForm. The request carries the file name, the OTP flag, a copy
 * of the presenter's multi-user widget list and the OTP info. After the reply, the returned task
 * data is posted on the event bus. Then, on the main thread, new forms and drafts turned into
 * tasks open the upload screen, while other updates show a saved toast and close the reader. The
 * progress indicator is shown before the save and stopped once the server replies.
 */
package com.briribex.android.signhere.screen.signreader.presenter

import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.bean.OTPTaskInfo
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.screen.upload.UploadTaskActivity
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.kmpdfkit.document.KMPDFDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitSingle
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext

class DoneCreateFormTask(
    private val activity: SignReaderActivity,
    private val isNewTaskForm: Boolean,
    private val bean: SignTaskBean?,
    private val isDraftToTask: Boolean,
    private val presenter: SignReaderPresenter,
    private val otpTaskInfo: OTPTaskInfo,
    private val document: KMPDFDocument
) {
    suspend fun run() {
        activity.showProgress(R.string.loading)

        // The server request is only built after this save has completed.
        val file = presenter.onSave().awaitSingle()

        // The update branch reads task_id from bean, so it needs a non-null bean; only new forms
        // may run without one.
        val request = if (isNewTaskForm) {
            ApiService.createForm(
                PDFOpenManager.fileName,
                PDFOpenManager.isOtpEnabled,
                presenter.multiUserWidgetInfoList.toMutableList(),
                otpTaskInfo
            )
        } else {
            ApiService.updateForm(
                bean!!.task_id.toString(),
                PDFOpenManager.fileName,
                PDFOpenManager.isOtpEnabled,
                presenter.multiUserWidgetInfoList.toMutableList(),
                otpTaskInfo
            )
        }
        // Takes the first response the request emits; data may be null and is handled as nullable
        // below.
        val response = request.awaitFirst()
        val data = response.data
        activity.stopProgress()

        // Event posting and screen changes run on the main dispatcher.
        withContext(Dispatchers.Main) {
            try {
                // Posted in both branches, before any navigation.
                EventBusUtils.instance.postEvent("update sign task information", data)

                if (isNewTaskForm || isDraftToTask) {
                    // Copies the bean's template_id into the returned data, so the flag below
                    // follows the source bean: bean.template_id 5 gives false, while a null bean
                    // with data.template_id 0 gives true.
                    if (bean != null) data?.template_id = bean.template_id

                    val readerActivity = presenter.signReaderActivity
                    // SIGN_TASK readers upload the stored sign-task path, and all other template
                    // types upload the open document's own path.
                    val filePath = if (activity.templateType == SignReaderActivity.TemplateType.SIGN_TASK) {
                        PDFOpenManager.signTaskFilePath
                    } else {
                        document.absolutePath
                    }
                    // presenter.isDraft picks between the draft and email upload modes.
                    val mode = if (presenter.isDraft) {
                        UploadTaskActivity.UploadMode.CREATE_FORM_DRAFT
                    } else {
                        UploadTaskActivity.UploadMode.CREATE_FORM_EMAIL
                    }

                    UploadTaskActivity.start(
                        readerActivity,
                        filePath,
                        data,
                        mode,
                        isNewTaskForm,
                        // true when the returned task is not based on a template
                        data != null && data.template_id == 0
                    )
                } else {
                    // A plain update of an existing form shows the saved message and closes the
                    // reader without opening the upload screen.
                    ToastUtil.showToast(com.briribex.android.signhere.R.string.save_succeed)
                    activity.finish()
                }
            } catch (e: Throwable) { }
        }
    }
}
