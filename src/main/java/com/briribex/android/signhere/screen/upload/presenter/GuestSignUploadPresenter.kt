/*
 * Uploads a guest's signed document together with any attachments still owed by the listed
 * signers. startUpload checks the local file, then on a pool thread reads the attachment list and
 * signer names from ActivityDataHolder and pairs each matching, not-yet-uploaded attachment with
 * its upload info from the sign task. Attachments upload one at a time, each success starting the
 * next, and the last success uploads the signed document itself. Progress is split evenly across
 * all files. Every failure goes through showError and the final success through showSuccess, and
 * both clear "add_attach_list" on the main thread.
 */
package com.briribex.android.signhere.screen.upload.presenter

import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.screen.template.bean.AttachBean
import com.briribex.android.signhere.screen.template.activity.TemplateActivity
import com.briribex.android.signhere.screen.upload.UploadTaskActivity
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.threadpools.getThreadPool

import java.io.File

/**
 * 訪客版檔案上傳的 presenter
 *
 */
class GuestSignUploadPresenter(
    ac: UploadTaskActivity
) : UploadBasePresenter(
    activity = ac
) {

    /**
     * Kept so that showError can delete a failed task by its task_id and uploadSelfSign can read
     * upload_info; while null, showError closes the screen instead.
     */
    private var signTask: SignTaskBean? = null
    private var originalFilePath: String? = null
    /**
     * The file check runs on the caller's thread, so an empty or missing path fails with 404038
     * before any background work starts.
     */
    fun startUpload(signTask: SignTaskBean?, originalFilePath_: String) {
        this.signTask = signTask
        this.originalFilePath = originalFilePath_

        if (originalFilePath_.isEmpty() || !File(originalFilePath_).exists()) {
            showError(404038)
            return
        }

        getThreadPool().execute {
            val attaches =
                ActivityDataHolder.instance
                    .getData("add_attach_list") as List<AttachBean>?
            val signTask = this.signTask
            if (signTask == null) {
                showError(404031)
                return@execute
            }

            // With no attachments, the signed document is the only file, so its progress is
            // reported directly.
            if (attaches == null || attaches.isEmpty()) {
                uploadSelfSign(filePath = originalFilePath_)
            } else {
                // Wraps the casts and map lookups; any exception becomes an error code through
                // extractErrorCode.
                runCatching {
                    val attachList = mutableListOf<AttachBean>()

                    // 處理所有附件上傳資料
                    val userNames =
                        ActivityDataHolder.instance
                            .getData("UserNameList") as List<String>?

                    userNames?.forEach {
                        // Upload info is looked up by signer name, then by file name; a missing
                        // entry leaves uploadInfo null, which uploadAttachmentAt reports as
                        // 400401.
                        val attachInfo = signTask.attachment_upload_info?.get(it)
                        attaches.forEach { attach ->
                            if (attach.signerName == it && !attach.isUploaded) {
                                attach.uploadInfo = attachInfo?.get(attach.fileName)
                                attachList.add(element = attach)
                            }
                        }
                    }

                    attachList
                }.onSuccess { attachList ->
                    if (attachList.isEmpty()) {
                        // If nothing was selected but some attachment is still pending, the upload
                        // stops with 404036; otherwise all attachments are done and only the
                        // signed document is sent.
                        if (hasPendingAttach(attaches)) {
                            showError(404036)
                        } else {
                            uploadSelfSign(filePath = originalFilePath_)
                        }
                    } else {
                        uploadAttachmentAt(attachList = attachList)
                    }
                }.onFailure { throwable ->
                    showError(extractErrorCode(throwable))
                }
            }
        }
    }

    /**
     * With a known task, the failed task is deleted; without one, the activity finishes or returns
     * to the reader.
     */
    private fun showError(errorCode: Int) {
        runOnMain {
            ActivityDataHolder.instance
                .remove("add_attach_list")
            showErrorToast(errorCode = errorCode)
            signTask?.let { deleteFailureTask(it.task_id) }
                ?: it.finishOrReturnToReader()
        }
    }

    private fun hasPendingAttach(attaches: List<AttachBean>): Boolean =
        attaches.any { it.isPending }

    /**
     * fileSize is the total number of files, counting this document; the default of 1 means it
     * carries the whole progress bar.
     */
    private fun uploadSelfSign(filePath: String, fileSize: Int = 1) {
        val signTask = signTask ?: return
        val file = File(filePath)
        uploadFile(
            uploadFile = file,
            uploadInfo = signTask.upload_info!!,
            onUploading = { percent ->
                // 剩餘的附件數為上完後的檔案數 -1，把比例扣除後重新計算
                // 若無附檔，自簽就視為 100% 的比例
                runOnMain { a ->
                    if (fileSize == 1) {
                        a.showSendProgress(sendDataPercent = percent)
                    } else {
                        val totalSize = fileSize
                        val currentNo = totalSize - 1
                        // Integer math, for example fileSize 3 and percent 60: 2*100/3 = 66 plus
                        // 60/3 = 20 gives 86.
                        val filePercent = currentNo * 100 / totalSize + (percent / totalSize)
                        a.showSendProgress(sendDataPercent = filePercent)
                    }
                }
            },
            onSuccess = {
                showSuccess()
            },
            onFail = { error ->
                showError(
                    errorCode = extractErrorCode(error)
                )
            }
        )
    }

    /**
     * Runs only after the signed document, always the last file, has uploaded.
     */
    private fun showSuccess() {
        runOnMain {
            ActivityDataHolder.instance
                .remove("add_attach_list")
            ToastUtil.showToast(R.string.upload_sign_task_success)
            it.postInboxCurrentItem(2)
            ActivityNavigator.ActivityManager.finishActivities(
                TemplateActivity::class.java,
                this@GuestSignUploadPresenter.javaClass
            )
            it.finishOrReturnToReader(isOpenDoc = true)
        }
    }

    /**
     * Recursion walks attachList through each upload's onSuccess; an index past the end is only
     * reached if this is first called with an empty list.
     */
    private fun uploadAttachmentAt(attachList: List<AttachBean>, index: Int = 0) {
        val attach = attachList.getOrNull(index)
        if (attach == null) {
            showError(404036)
            return
        }
        attach.loadFile { file ->
            if (file == null || !file.exists()) {
                showError(404038)
                return@loadFile
            }

            val uploadInfo = attach.uploadInfo
            if (uploadInfo == null) {
                showError(400401)
                return@loadFile
            }

            uploadFile(
                uploadFile = file,
                uploadInfo = uploadInfo,
                onUploading = { percent ->
                    // 每個檔案（所有附件加上自簽）平分進度比例
                    runOnMain { a ->
                        val totalSize = attachList.size
                        val percentPerFile = 100 / (totalSize + 1)
                        // For example, 2 attachments at index 1 and percent 50: 100/3 = 33, so
                        // 33*1 + 50/3 = 16 gives 49.
                        val filePercent = percentPerFile * index + (percent / (totalSize + 1))
                        a.showSendProgress(sendDataPercent = filePercent)
                    }
                },
                onSuccess = {
                    val newIndex = index + 1
                    val nextAttach = attachList.getOrNull(index = newIndex)
                    if (nextAttach == null) {
                        // After the last attachment, the document is uploaded with fileSize set to
                        // the attachment count plus one, so its progress continues from where the
                        // attachments stopped.
                        uploadSelfSign(filePath = originalFilePath!!, fileSize = attachList.size + 1)
                    } else {
                        uploadAttachmentAt(attachList = attachList, index = newIndex)
                    }
                },
                onFail = { error ->
                    showError(
                        errorCode = extractErrorCode(error)
                    )
                }
            )
        }
    }
}
