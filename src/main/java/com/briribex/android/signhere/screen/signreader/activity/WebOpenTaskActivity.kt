/*
 * Turns a VIEW intent whose URI carries a token query parameter into an opened signing task. The
 * token is sent in one HTTP call that returns a task id, and a second call fetches the inbox entry
 * for that id, which is passed to PDFOpenManager. The progress dialog shown at the start of the
 * first call stays up across both calls. It is dismissed when the second call returns or when
 * either call fails. A missing action, URI or token, or any request error, finishes the activity.
 */
package com.briribex.android.signhere.screen.signreader.activity

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.HttpInboxData
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import logger.core.debug.DebugLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.awaitFirst

class WebOpenTaskActivity : BaseActivity() {

    private val tag = "WebOpenTask"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_open_task)

        // Only ACTION_VIEW is handled, and any other action, including a null intent, closes the
        // activity at once.
        when (intent?.action) {
            Intent.ACTION_VIEW -> {
                intent?.data?.let { uri ->
                    uri.getQueryParameter("token")?.let {

                        DebugLogger.withTag(tag).log("get token = $it")

                        // The request runs in lifecycleScope, so onCreate returns right away; on
                        // failure the error dialog is shown before finish().
                        lifecycleScope.launchWithLog(onExecute = {
                            showProgress(R.string.loading, isCanceledOnTouchOutside = false)

                            val webBean = HttpInboxData.onWebTaskData(it).awaitFirst()

                            withContext(Dispatchers.Main) {
                                DebugLogger.withTag(tag).log("get task id = ${webBean.task_id}")
                                // Starts a separate coroutine for the second request and
                                // deliberately leaves the progress dialog open, so only that
                                // request's success or error path dismisses it.
                                onSignalSignTaskBeanHttp(webBean.task_id)
                            }
                        }, onError = {
                            stopProgress()

                            AppNotSupportDialogFragment.showForError(this, it)
                            DebugLogger.withTag(tag).log("get task id error = $it")
                            finish()
                        })

                        if (it == null) finish()
                    } ?: finish()
                } ?: finish()
            }
            else -> finish()
        }
    }

    private fun onSignalSignTaskBeanHttp(taskId: Int) {
        lifecycleScope.launchWithLog(onExecute = {
            val bean = HttpInboxData.onSingleInboxData(taskId).awaitFirst()
            stopProgress()

            withContext(Dispatchers.Main) {
                // A task counts as self-signed only when it is both completed and marked
                // sign-and-send; the third argument to openTask (isEdit) is the negation of that.
                val isSelfSignature = bean.isCompleted && bean.is_sign_and_send
                DebugLogger.withTag(tag).log("get onSignalSignTask isSelfSignature = $isSelfSignature")
                // For example, a completed task not marked sign-and-send gives isSelfSignature
                // false, so openTask receives true.
                PDFOpenManager.getInstance().openTask(this@WebOpenTaskActivity, bean, !isSelfSignature)
            }
        }, onError = {
            stopProgress()
            AppNotSupportDialogFragment.showForError(this, it)
            DebugLogger.withTag(tag).log("get onSignalSignTask error = $it")
            finish()
        })
    }
}
