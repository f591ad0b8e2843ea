/*
 * Sends the filled form for one signing task and acts on the server's reply. It shows progress and
 * suspends on the fill-form call, which uses the presenter's encoded XFDF, verification info and
 * attachment upload info. It then stops progress and, on the main dispatcher, posts events that
 * pick and refresh the inbox tab and carry the updated task. If attachments may and can be
 * uploaded, it stores them and opens the upload screen. Otherwise it closes the OTP confirmation
 * screen and the reader.
 */
package com.briribex.android.signhere.screen.signreader.presenter

import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.screen.member.OTPConfirmActivity
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.upload.UploadTaskActivity
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitSingle
import kotlinx.coroutines.withContext

class OnDoneFillFormRequest(
    private val activity: SignReaderActivity,
    private val presenter: SignReaderPresenter,
    private val signingTaskBean: SignTaskBean,
    private val canUploadAttachment: Boolean
) {

    suspend operator fun invoke() {
        activity.showProgress(R.string.loading_sign_work)

        // awaitSingle suspends until the Rx Single emits and rethrows its error, so a failed
        // request ends invoke before any event is posted.
        val resTask = ApiService.fillForm(
            signingTaskBean.task_id.toString(),
            presenter.encodeXFDFStr,
            presenter.verifyInfo,
            presenter.attachmentUploadInfo
        ).awaitSingle()

        // A reply without data throws here, before stopProgress, so stopping the progress
        // indicator is left to whoever handles the exception.
        val data: SignTaskBean = resTask.data!!

        activity.stopProgress()

        withContext(Dispatchers.Main) {
            // 簽署完成，簽署後跳轉至收件匣分頁的選項
            val resultBoxTabOption = when (data.after_sign_category) {
                "waiting_for_me" -> 0
                "completed" -> 2
                else -> 1
            }
            // For example, "completed" posts tab 2, "waiting_for_me" posts 0, and null or any
            // other category posts 1.
            EventBusUtils.instance.postEvent("inbox current item setting", resultBoxTabOption)
            EventBusUtils.instance.postEvent("inbox_data_refresh", true)
            EventBusUtils.instance.postEvent("update sign task information", data)
            ToastUtil.showToast(R.string.upload_sign_finish)
            // The answer's upload slots for the files added to the task's attachments (per signer,
            // per request): they are uploaded, and the reader closes once they are stored.
            val slots = data.attachment_upload_info.orEmpty().values.flatMap { it.entries }.associate { it.key to it.value }
            // slots merges every inner map of attachment_upload_info, and if two inner maps share
            // a key, associate keeps the later value. All three conditions must hold, or control
            // falls through to closing both screens.
            if (canUploadAttachment && slots.isNotEmpty() && presenter.uploadAttachList.isNotEmpty()) {
                ActivityDataHolder.instance.put("add_attach_list", presenter.uploadAttachList)
                UploadTaskActivity.launchAttachments(activity, slots)
                // The reader activity is left open on this path, unlike on the fall-through path
                // below.
                ActivityNavigator.finishActivities(OTPConfirmActivity::class.java)
                return@withContext
            }
            ActivityNavigator.finishActivities(OTPConfirmActivity::class.java, SignReaderActivity::class.java)
        }
    }
}
