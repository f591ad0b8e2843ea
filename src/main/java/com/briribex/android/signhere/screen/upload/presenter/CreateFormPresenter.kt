/*
 * Finishes creating a sign task, either by uploading the original file or by asking the server to
 * create a task form from a template. submit picks the path by needCall, and both paths store the
 * task in signTask first because onSuccess and onFailure read that field later. A draft success
 * shows a toast and finishes with true, and any other success publishes the task. A failure shows
 * the error, deletes the server task when it was a new task form, and finishes the screen. All
 * result handling runs on the main thread through runOnMain.
 */
package com.briribex.android.signhere.screen.upload.presenter

import android.annotation.SuppressLint
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.network.RetrofitUtil
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.screen.template.activity.TemplateActivity
import com.briribex.android.signhere.screen.upload.UploadTaskActivity
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.threadpools.getThreadPool
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import java.io.File

class CreateFormPresenter(ac: UploadTaskActivity) : UploadBasePresenter(ac) {

    private var signTask: SignTaskBean? = null

    fun submit(
        signTask: SignTaskBean?,
        originalPath: String?,
        isSaveAsDraft: Boolean,
        isCreateTaskForm: Boolean,
        needCall: Boolean
    ) {
        if (needCall) {
            onUploadFile(
                signTask = signTask,
                originalPath = originalPath,
                isSaveAsDraft = isSaveAsDraft,
                isCreateTaskForm = isCreateTaskForm
            )
        } else if (!needCall) {
            createForm(
                signTask = signTask,
                originalPath = originalPath,
                isSaveAsDraft = isSaveAsDraft,
                isCreateTaskForm = isCreateTaskForm
            )
        }
    }

    @SuppressLint("CheckResult")
    private fun createForm(
        signTask: SignTaskBean?,
        originalPath: String?,
        isSaveAsDraft: Boolean,
        isCreateTaskForm: Boolean
    ) {
        this.signTask = signTask

        // The task is checked before the file, so a null task reports 404031 even when the path is
        // also bad.
        if (signTask == null) {
            onFailure(404031, isCreateTaskForm)
        } else if (originalPath.isNullOrEmpty() || !File(originalPath).exists()) {
            onFailure(404038, isCreateTaskForm)
        } else {
            // A token is fetched first and then flat-mapped into the createTaskForm call; the
            // emitted value is ignored, and only completion or error matters.
            ApiClient.getToken().flatMap(UploadFormMapper(signTask))
                .compose(RetrofitUtil.applySchedulers())
                .subscribe(
                    { onSuccess(isSaveAsDraft) },
                    {
                        it.printStackTrace()
                        onFailure(extractErrorCode(it), isCreateTaskForm)
                    })
        }
    }

    private fun onUploadFile(
        signTask: SignTaskBean?,
        originalPath: String?,
        isSaveAsDraft: Boolean,
        isCreateTaskForm: Boolean
    ) {
        this.signTask = signTask

        if (originalPath.isNullOrEmpty() || !File(originalPath).exists()) {
            onFailure(404038, isCreateTaskForm)
        } else {
            // The file check runs on the caller's thread, while the upload and the null-task check
            // run on a pool thread; the callbacks return to the main thread through runOnMain.
            getThreadPool().execute {
                if (signTask != null) {
                    uploadFile(
                        uploadFile = File(originalPath),
                        uploadInfo = signTask.upload_infos!!.original,
                        onUploading = { progress ->
                            runOnMain { activity -> activity.showSendProgress(progress) }
                        },
                        onSuccess = { onSuccess(isSaveAsDraft) },
                        onFail = { onFailure(extractErrorCode(it), isCreateTaskForm) }
                    )
                } else {
                    onFailure(404031, isCreateTaskForm)
                }
            }
        }
    }

    private fun onSuccess(isCreateDraft: Boolean) {
        runOnMain { activity ->
            if (isCreateDraft) {
                ToastUtil.showToast(R.string.upload_file_upload_success)
                activity.postInboxCurrentItem(3)
                activity.finishOrReturnToReader(true)
            } else {
                // signTask is non-null here because both paths reach onSuccess only after a
                // non-null task was stored.
                publishTask(signTask!!)
            }

            // Runs after either branch, closing the template screen and whatever matches this
            // presenter's class.
            ActivityNavigator.ActivityManager.finishActivities(
                TemplateActivity::class.java,
                this@CreateFormPresenter.javaClass
            )
        }
    }

    private fun onFailure(errorCode: Int, isNewTaskForm: Boolean) {
        runOnMain { activity ->
            showErrorToast(errorCode)

            val task = signTask
            // The task is removed on the server only when it was created for this form; a null
            // task has nothing to delete.
            if (task != null && isNewTaskForm) {
                deleteFailureTask(task.task_id)
            }

            activity.finishOrReturnToReader()
        }
    }

    private class UploadFormMapper(
        private val signTask: SignTaskBean
    ) : Function<String, ObservableSource<out Unit>> {
        override fun apply(token: String): ObservableSource<out Unit> =
            RetrofitUtil.getInstance().getApiService().createTaskForm(
                token,
                signTask.template_id,
                signTask.task_id
            )
    }
}
