/*
 * Uploads the attachments queued for a task one at a time and reports the result on the main
 * thread. uploadAttachments reads the attachment list and the upload info for each attachment from
 * ActivityDataHolder on a pool thread. It keeps only attachments that have upload info and are not
 * deleted, then starts onUploadAttachment at index 0. Each successful upload starts the next
 * index, so files go strictly in order and the first failure ends the chain. Success and failure
 * both clear the shared "add_attach_list" entry and close the screen through the activity.
 */
package com.briribex.android.signhere.screen.upload.presenter

import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.responses.UploadInfoBean
import com.briribex.android.signhere.screen.template.bean.AttachBean
import com.briribex.android.signhere.screen.upload.UploadTaskActivity
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.threadpools.getThreadPool

class AttachmentUploadPresenter(ac: UploadTaskActivity) : UploadBasePresenter(ac) {

    fun uploadAttachments() {
        getThreadPool().execute {
            try {
                val uploadInfoMap = ActivityDataHolder.instance
                        .getData("UploadFileActivity_attachUploadInfo")
                        as Map<String, UploadInfoBean>?
                val pendingAttachments = (ActivityDataHolder.instance
                        .getData("add_attach_list")
                        as List<AttachBean>?)
                        ?.filter { uploadInfoMap != null && uploadInfoMap.containsKey(it.attachmentId) && !it.isDeleted }

                // The filter keeps nothing when the map is null, so a non-empty list here means
                // the map is non-null, which the !! below relies on.
                if (pendingAttachments.isNullOrEmpty()) {
                    onFailure(404036)
                } else {
                    onUploadAttachment(pendingAttachments, uploadInfoMap!!)
                }
            } catch (t: Throwable) {
                // Anything thrown while reading or filtering the holder data, such as a failed
                // cast, becomes an error code instead of escaping the pool thread.
                onFailure(extractErrorCode(t))
            }
        }
    }

    private fun onUploadAttachment(attachBeanList: List<AttachBean>,
                                   uploadInfoBeanMap: Map<String, UploadInfoBean>,
                                   currentIndex: Int = 0) {
        val attachBean = attachBeanList.getOrNull(currentIndex)
        if (attachBean == null) {
            onFailure(404036)
        } else {
            attachBean.getFile(activity) {
                // A null or missing file fails the whole batch with 404038, and no later
                // attachment is tried.
                if (it == null || !it.exists()) {
                    onFailure(404038)
                } else {
                    val uploadInfoBean = uploadInfoBeanMap[attachBean.attachmentId]
                    if (uploadInfoBean == null) {
                        onFailure(400401)
                        return@getFile
                    }

                    uploadFile(it, uploadInfoBean,
                            {
                                // Each attachment takes an equal share of the overall progress
                                val percent = 100 / attachBeanList.size
                                // Shown progress is the index times each file's share plus this
                                // file's progress scaled down, all with integer division: with 3
                                // files, file index 1 at 50 gives 33 * 1 + 16 = 49.
                                val step = it / attachBeanList.size
                                runOnMain { activity ->
                                    activity.showSendProgress(percent * currentIndex + step)
                                }
                            },
                            {
                                // Recursing only from the success callback keeps uploads
                                // sequential, and onSuccess fires once, after the last index.
                                val nextIndex = currentIndex + 1
                                if (attachBeanList.getOrNull(nextIndex) == null) {
                                    onSuccess()
                                } else {
                                    onUploadAttachment(attachBeanList, uploadInfoBeanMap, nextIndex)
                                }
                            },
                            { onFailure(extractErrorCode(it)) })
                }
            }
        }
    }

    private fun onSuccess() {
        runOnMain { activity ->
            ActivityDataHolder.instance.remove("add_attach_list")
            ToastUtil.showToast(R.string.upload_file_upload_success)
            EventBusUtils.instance.postEvent("upload_attach_done", "")

            activity.finishOrReturnToReader(false)
        }
    }

    private fun onFailure(errorCode: Int) {
        runOnMain { activity ->
            ActivityDataHolder.instance.remove("add_attach_list")
            showErrorToast(errorCode)

            activity.finishOrReturnToReader()
        }
    }
}
