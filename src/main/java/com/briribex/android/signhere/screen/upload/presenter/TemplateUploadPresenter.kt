/*
 * Uploads a template file using a task's upload info and reports the result on the main thread.
 * The path is validated on the caller's thread first. The upload itself is queued on a pool
 * thread, with progress forwarded to the activity. Every outcome ends by finishing the screen, and
 * no task deletion is attempted. Failures show an error toast, while success shows a confirmation
 * and returns to the reader.
 */
package com.briribex.android.signhere.screen.upload.presenter

import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.screen.upload.UploadTaskActivity
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.threadpools.getThreadPool
import java.io.File

class TemplateUploadPresenter(ac: UploadTaskActivity) : UploadBasePresenter(ac) {

    fun upload(anypdf: SignTaskBean?, filePath: String?) {
        // Rejects null, empty or non-existent paths before any work is queued on the pool.
        if (filePath == null || filePath.isEmpty() || !File(filePath).exists()) {
            handleFailure(404038)
            return
        }
        getThreadPool().execute {
            if (anypdf == null) {
                // A null task gives its own error code, distinct from the missing-file code above.
                handleFailure(404035)
            } else {
                uploadFile(
                    uploadFile = File(filePath),
                    uploadInfo = anypdf.upload_info!!,
                    onUploading = { pro -> runOnMain { act -> act.showSendProgress(pro) } },
                    onSuccess = { handleSuccess() },
                    onFail = { t -> handleFailure(extractErrorCode(t)) }
                )
            }
        }
    }

    private fun handleFailure(errorCode: Int) {
        runOnMain {
            showErrorToast(errorCode)
            // Failure only closes this screen, without returning to the reader; success
            // passes true.
            it.finishOrReturnToReader()
        }
    }

    private fun handleSuccess() {
        runOnMain {
            ToastUtil.showToast(R.string.prompt_sending_succeed)
            it.finishOrReturnToReader(isOpenDoc = true)
        }
    }
}
