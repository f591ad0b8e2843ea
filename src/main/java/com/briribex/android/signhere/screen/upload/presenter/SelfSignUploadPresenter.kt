/*
 * Uploads a local file for a self-sign task and reports the outcome on the main thread. The file
 * path is checked on the caller's thread. The upload then runs on a pool thread through
 * uploadFile, which uses the task's upload info. Upload progress goes to the activity. A failure
 * shows an error toast and, once a task id is known, deletes that task. A success shows a toast,
 * moves the inbox to item 2, shares the optional file and returns to the reader.
 */
package com.briribex.android.signhere.screen.upload.presenter

import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.screen.upload.UploadTaskActivity
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.threadpools.getThreadPool
import java.io.File

class SelfSignUploadPresenter(ac: UploadTaskActivity) : UploadBasePresenter(ac) {

    fun upload(anypdf: SignTaskBean?, filePath: String?, sharedlocalPath: String?) {
        if (filePath == null || filePath.isEmpty() || !File(filePath).exists()) {
            // No task id is passed here, so no task deletion is attempted.
            handleFailure(404038)
            return
        }
        // Resolved before queuing the upload; a missing or null shared path leaves this null, so
        // success skips sharing.
        val sharedFile = if (sharedlocalPath != null && File(sharedlocalPath).exists()) File(sharedlocalPath) else null
        getThreadPool().execute {
            if (anypdf == null) {
                // Reached on the pool thread; handleFailure switches to the main thread itself.
                handleFailure(404031)
            } else {
                uploadFile(
                    uploadFile = File(filePath),
                    uploadInfo = anypdf.upload_info!!,
                    onUploading = { pro -> runOnMain { act -> act.showSendProgress(pro) } },
                    onSuccess = { handleSuccess(sharedFile) },
                    onFail = { t -> handleFailure(extractErrorCode(t), anypdf.task_id) }
                )
            }
        }
    }

    // A task id of -1 means there is no created task to delete.
    private fun handleFailure(errorCode: Int, taksId: Int = -1) {
        runOnMain {
            showErrorToast(errorCode)
            if (taksId != -1) deleteFailureTask(taksId)
        }
    }

    private fun handleSuccess(sharedFile: File?) {
        runOnMain {
            ToastUtil.showToast(R.string.prompt_sending_succeed)
            it.postInboxCurrentItem(2)
            sharedFile?.let { file -> BrowserUtils.shareFile(activity, file) }
            it.finishOrReturnToReader(isOpenDoc = true)
        }
    }
}
