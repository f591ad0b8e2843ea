/*
 * Base presenter for the upload screen that ties uploads and follow-up server calls to the host
 * activity's lifecycle. It registers itself as a lifecycle observer on construction, and on
 * destroy it resets the retry count, unregisters, cancels the current uploader and calls release.
 * uploadFile builds an UploadManager from the credentials, bucket and object key in the upload
 * info, keeps it in uploader and forwards its listener events to optional callbacks. After a task
 * result, the task is either deleted or the screen closes, while publishTask starts the draft and
 * retries on ordinary API errors. Coroutine work runs in the activity's lifecycleScope.
 */
package com.briribex.android.signhere.screen.upload.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope

import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.https.HttpInboxData
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.responses.UploadInfoBean
import com.briribex.android.signhere.net.retrofit.errors.ApiErrorMessages
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.main.manager.UploadManager
import com.briribex.android.signhere.screen.member.IAPActivity
import com.briribex.android.signhere.screen.upload.UploadTaskActivity
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.firebase.IAPFirebaseManager
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.awaitFirst

import kotlin.jvm.Synchronized

@Suppress("MemberVisibilityCanBePrivate", "unused")
open class UploadBasePresenter(val activity: UploadTaskActivity) : LifecycleObserver {

    private val lifecycle = activity.lifecycle
    /**
     * Shared by every publishTask attempt on this presenter and reset only on destroy, so retries
     * are capped per presenter, not per task.
     */
    private var retryCount = 0
    /**
     * Holds only the latest UploadManager, and uploadFile overwrites it without cancelling the
     * previous one.
     */
    private var uploader: UploadManager? = null

    init {
        lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onLifecycleDestroy() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.DESTROYED)) {
            retryCount = 0
            lifecycle.removeObserver(this)
            uploader?.cancel()
            release()
        }
    }

    /**
     * A non-null bean leads to deleting that task, which then closes the screen. A null bean
     * closes the screen at once.
     */
    fun onSignTaskResult(bean: SignTaskBean?) {
        uploader?.cancel()

        if (bean != null) {
            deleteFailureTask(bean.task_id)
        } else {
            activity.finishOrReturnToReader()
        }
    }

    /**
     * An ApiException is used as-is. Any other throwable is converted through toApiException
     * before its errorCode is read.
     */
    protected fun extractErrorCode(throwable: Throwable): Int = when (throwable) {
        is ApiException -> throwable
        else -> ApiException.toApiException(throwable)
    }.errorCode

    /**
     * Both branches end in finishOrReturnToReader, so the screen closes whether or not the delete
     * succeeds. The refresh event is posted only on success.
     */
    protected fun deleteFailureTask(taskId: Int) {
        // 刪除 task
        activity.lifecycleScope.launchWithLog(onExecute = {
            activity.showProgress(R.string.loading_dialog_content)
            val result = HttpInboxData.onDeleteTask(taskId).awaitFirst()
            activity.stopProgress()
            EventBusUtils.instance.postEvent("upload_success_refresh", result)
            activity.finishOrReturnToReader()
        }, onError = {
            activity.stopProgress()
            AppNotSupportDialogFragment.showForError(activity, it)
            ApiException.showError(it)
            activity.finishOrReturnToReader()
        })
    }

    /**
     * The action runs on the main dispatcher inside the activity's lifecycleScope, so it is
     * dropped once that scope is cancelled.
     */
    protected fun runOnMain(action: (UploadTaskActivity) -> Unit) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            action(this@UploadBasePresenter.activity)
        }
    }

    protected fun publishTask(task: SignTaskBean) {
        val failureRunnable = {
            ToastUtil.showToast(R.string.upload_error_file_upload_2)
            activity.postInboxCurrentItem(3)
        }

        // Reposts the whole publishTask after 2500 ms through the activity's messageHandler rather
        // than lifecycleScope.
        fun retry() = activity.messageHandler.postDelayed({ publishTask(task) }, 2500)

        // On success, the inbox item is 0 when the draft is waiting for me and 1 otherwise. With
        // no draft data, no item is posted.
        activity.lifecycleScope.launchWithLog(onExecute = {
            val result = ApiService.startDraft(task.task_id.toString()).awaitFirst()
            ToastUtil.showToast(R.string.upload_success)

            val draft = result.data
            draft?.let { activity.postInboxCurrentItem(if (it.isWaitingForMe) 0 else 1) }

            activity.finishOrReturnToReader(true)
        }, onError = {
            AppNotSupportDialogFragment.showForError(activity, it)
            if (it !is ApiException) {
                // A non-API failure only shows the error. It neither retries nor finishes the
                // activity.
                ApiException.showError(it)
                return@launchWithLog
            }

            when (it.errorCode) {
                // For this code, the failure toast and inbox item 3 are posted first. Then a
                // dialog built from the get_upgrade strings is shown, and either answer finishes
                // the activity.
                403032 -> {
                    failureRunnable()
                    WarnDialogFragment.showWithTitle(
                        activity.applicationContext,
                        activity.supportFragmentManager,
                        R.string.get_upgrade_title,
                        R.string.get_upgrade,
                        R.string.get_upgrade_dialog_left_content,
                        { confirmed ->
                            if (confirmed) {
                                // Only a confirmed answer opens IAPActivity in READER_SEND mode.
                                IAPActivity.launch(activity, IAPFirebaseManager.IapOpenMode.READER_SEND)
                            }
                            activity.finishOrReturnToReader()
                        }
                    )
                }
                else -> if (retryCount > 3) {
                    failureRunnable()
                    activity.finishOrReturnToReader()
                } else {
                    retryCount++
                    retry()
                }
            }
        })

    }

    /**
     * When a message is found, it is appended in parentheses after the generic upload error text.
     * A null or empty message falls back to the generic text alone.
     */
    protected fun showErrorToast(errorCode: Int) {
        val errorMessage = ApiErrorMessages.getMessage(activity, errorCode)

        if (errorMessage.isNullOrEmpty()) {
            ToastUtil.showToast(R.string.upload_error_file_upload_2)
        } else {
            ToastUtil.showToast("${activity.getString(R.string.upload_error_file_upload_2)} ($errorMessage)")
        }
    }

    /**
     * Serialises calls on this presenter, so creating the uploader and starting its upload happen
     * one thread at a time.
     */
    @Synchronized
    protected fun uploadFile(
        uploadFile: File,
        uploadInfo: UploadInfoBean,
        onUploading: ((Long) -> Unit)?,
        onSuccess: (() -> Unit)?,
        onFail: ((Throwable) -> Unit)?
    ) {
        val info = uploadInfo.upload_info
        // The mission id becomes the upload key passed to UploadManager.
        val key = uploadInfo.mission_id.toString()

        uploader = UploadManager(
            activity,
            key,
            info.credential.credentials.access_key_id,
            info.credential.credentials.secret_access_key,
            info.credential.credentials.session_token,
            info.bucket_name,
            info.object_key
        ).apply {
            upload(
                uploadFile,
                object : UploadManager.UploadListener {
                    // Only the uploaded byte count is forwarded, and the total is dropped.
                    override fun onProgress(uploaded: Long, total: Long) {
                        onUploading?.invoke(uploaded)
                    }

                    override fun onSuccess() {
                        onSuccess?.invoke()
                    }

                    override fun onFailure(t: Throwable) {
                        onFail?.invoke(t)
                    }
                }
            )
        }
    }

    fun release() {}

}
