/*
 * Completes a self-signed document: saves the signed PDF, creates the sign task on the server,
 * optionally writes a flattened copy for sharing, then opens the upload screen and returns to
 * home. The save and task creation run one after the other while a loading indicator shows, and it
 * is stopped before flattening. It must run in a coroutine; only the navigation switches to the
 * main thread.
 */
package com.briribex.android.signhere.screen.signreader.presenter

import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.requestbody.ReqGuestSignBody
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.upload.UploadTaskActivity
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.PathManager
import com.briribex.sdkwrapper.FormWidgetProvider
import com.briribex.sdkwrapper.WidgetHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitSingle
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun SignReaderPresenter.completeSelfSigned(
    activity: SignReaderActivity,
    taskName: String,
    stage: List<ReqGuestSignBody.Stage>?,
    shouldShare: Boolean
) {
    activity.showProgress(R.string.message_loading)

    val outputFilePath = onSave().awaitSingle()
    // A null stage list is sent as an empty list.
    val signTask = ApiService.createSignTask(taskName, stage ?: listOf()).awaitSingle()
    activity.stopProgress()
    val flattenPath = if (shouldShare) {
        val selfSignDir = PathManager.getInstance().selfSignCacheDir.absolutePath
        val contentList = stage?.firstOrNull()?.pdf_object_info
        // The flattened copy keeps the saved file's name but goes in the self-sign cache
        // directory.
        val flattenFileName = selfSignDir + File.separator + outputFilePath.name
        WidgetHelper.flattenAndExport(contentList, formToolPresenter as? FormWidgetProvider, flattenFileName)
    } else null

    // If the view detached during the awaits, no navigation happens, though the file and task
    // already exist.
    if (!isAttached()) return

    // run the below in the main thread
    withContext(Dispatchers.Main) {
        UploadTaskActivity.start(
            signReaderActivity, outputFilePath.canonicalPath, signTask,
            uploadMode = UploadTaskActivity.UploadMode.SELF_SIGNED, completeFilePath = flattenPath
        )

        // The screens of the signing close right after the upload screen is started; the home
        // screen stays, to show the task once it is uploaded.
        ActivityNavigator.finish2Main()
    }
}
