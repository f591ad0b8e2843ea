/*
 * Downloads a sign document, a template or an attachment, shows its progress, and then opens the
 * file. onCreate reads the beans that the companion launchers put in ActivityDataHolder, reads the
 * intent extras, and picks one of three paths. A template is fetched by URL through S3Downloader
 * on a thread pool. An attachment is fetched with the S3 credentials of the held bean. Any other
 * task is first loaded from the server in a coroutine, and its state then decides which files
 * S3TransferManager fetches. downloadedFiles and downloader track the download in flight, so that
 * onStop can delete unfinished files and cancel the transfer when the screen is finishing.
 */
package com.briribex.android.signhere.screen.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.gif.GifOptions
import com.briribex.android.signhere.R
import com.briribex.android.signhere.network.common.BaseObserver
import com.briribex.android.signhere.common.callback.DownloadCallback
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.net.https.HttpInboxData
import com.briribex.android.signhere.net.https.S3Downloader
import com.briribex.android.signhere.net.responses.DownloadInfoBean
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.main.manager.S3TransferManager
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.utils.FileUtils
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.glide.GlideApp
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.threadpools.getThreadPool
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.sdkwrapper.FileCleaner
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

// 此界面主要用来下载文件/模版/分享文件。
class DownloadActivity : BaseActivity() {

    /**
     * Download callbacks change this text through post or messageHandler, so the update runs on
     * the view's main-thread queue.
     */
    private var progressView: TextView? = null
    /**
     * Holds template_id for templates and task_id otherwise. The task path parses it with
     * toIntOrNull, so a missing or non-numeric value starts no download.
     */
    private var taskId: String? = null
    private var isTemplateDownload = false // 是否为模版下载，否则即为文档下载
    /**
     * Used only by the template path. When it is null, downloadTemplate does nothing.
     */
    private var downloadUrl: String? = null // 模版下载链接
    private var downloadFileName: String? = null
    /**
     * Only the latest transfer is kept. After the original file finishes, the full or completed
     * download replaces it, so onStop cancels only the transfer still running.
     */
    private var downloader: S3TransferManager? = null // S3下载器
    /**
     * Set by openTemplate under the key "DownloadActivity". The template success callback opens
     * it, together with isUpdateTemplate.
     */
    private var signTask: SignTaskBean? = null // 更新模版专用
    /**
     * Set by openAttachment under the key "DownloadActivity_attach". When it is null,
     * downloadAttachment returns before any download starts.
     */
    private var attachmentTask: SignTaskBean? = null // 下载附件专用
    private var isAttachDownload = false // 是否为附件下载
    /**
     * Save directories of downloads that have started but not finished. A successful transfer
     * clears the whole list, and a finishing onStop deletes every directory still listed.
     */
    private val downloadedFiles = mutableListOf<File>() // 下载的文件
    /**
     * Defaults to true when the extra is absent, and is passed unchanged to
     * PDFOpenManager.openTemplate.
     */
    private var isUpdateTemplate = true // 是否更新、创建模版

    /**
     * Reads both holder keys and all extras whatever the mode, sets up the toolbar, the progress
     * text and the GIF, and then starts exactly one download path.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.download_dialog)

        // Without an intent there are no extras to choose a mode from, so the screen closes at
        // once.
        if (intent == null) {
            finish()
            return
        }

        // Both beans are read on every launch. Each is null unless the matching launcher stored it
        // first.
        signTask =
            ActivityDataHolder.instance.getData("DownloadActivity") as SignTaskBean?
        attachmentTask =
            ActivityDataHolder.instance
                .getData("DownloadActivity_attach") as SignTaskBean?

        val bundle = intent
        // Chooses which server call loads the task in onPreS3NewDownload. openShared and
        // openAttachment set it from the bean.
        var isSignAndSend = false
        bundle?.let {
            taskId = it.getStringExtra("taskId")
            downloadFileName = it.getStringExtra("filename")
            it.getBooleanExtra("isShared", false)
            downloadUrl = it.getStringExtra("downloadUrl")
            isTemplateDownload = it.getBooleanExtra("isTemplateDownload", false)
            isUpdateTemplate = it.getBooleanExtra("isUpdateTemplate", true)
            isAttachDownload = it.getBooleanExtra("isAttachDownload", false)
            isSignAndSend = it.getBooleanExtra("is_sign_and_send", false)
        }

        // 设置标题栏
        val toolbar = findViewById<Toolbar>(R.id.id_download_toolbar)
        // The title is the file name passed by the launcher. For an attachment, openAttachment has
        // already run it through FileUtils.getFileName.
        toolbar.title = downloadFileName
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        // 进度
        progressView = findViewById(com.briribex.android.signhere.R.id.progress)

        // 加载gif动画
        GlideApp.with(this).asGif()
            .load(com.briribex.android.signhere.R.drawable.download_gif)
            .set(GifOptions.DECODE_FORMAT, DecodeFormat.DEFAULT)
            .override(findViewById<ImageView>(com.briribex.android.signhere.R.id.id_img).measuredWidth,
                findViewById<ImageView>(com.briribex.android.signhere.R.id.id_img).measuredHeight)
            .into(this@DownloadActivity.findViewById<ImageView>(com.briribex.android.signhere.R.id.id_img))


        // Template mode takes precedence over attachment mode. If neither flag is set, the task is
        // loaded from the server.
        if (isTemplateDownload) {
            // Runs downloadTemplate off the main thread. Its callbacks post their UI changes back
            // through messageHandler.
            val threadPool: Executor =
                getThreadPool()
            threadPool.execute { downloadTemplate() }
        } else if (isAttachDownload) {
            // 下载附件
            downloadAttachment()
        } else {
            // 文件下载，使用S3接口下载
            // isShared为是否为共享下载，但是啊，这个变量传递进来居然没有用......
            // 1. 如果是草稿，下载original（background）+full
            // 2. 如果是完成，下载completed，如果是is_sign_and_send，下载full；如果不是is_sign_and_send，下载original（background）+full
            // 3. 如果是其他情况，下载original（background)
            val taskIdInt = taskId?.toIntOrNull()
            // A taskId such as "12a" gives null here, so neither the server request nor a download
            // starts.
            taskIdInt?.let {
                onPreS3NewDownload(isSignAndSend, it)
            }
        }
    }

    /**
     * Loads the task on Dispatchers.IO, then switches to Main to choose the download sequence. Any
     * failure shows the not-supported dialog and an error message, then closes the screen.
     */
    private fun onPreS3NewDownload(is_sign_and_send: Boolean, taskId: Int) {
        lifecycleScope.launchWithLog(Dispatchers.IO,
            onExecute = {
                withContext(Dispatchers.Main) {
                    // The list is reset and the label set to 0% on the main thread, before the
                    // network request starts.
                    downloadedFiles.clear()
                    progressView?.text = String.format(getString(R.string.downloading), "0%")
                }

                // Get download info from server
                val taskDeferred = if (is_sign_and_send) {
                    // Sign-and-send tasks come from a separate endpoint. Both calls are awaited
                    // with awaitFirst.
                    HttpInboxData.getSignAndSendTask(taskId)
                } else {
                    HttpInboxData.getSignTask(taskId)
                }

                val signTaskBean = taskDeferred.awaitFirst()

                withContext(Dispatchers.Main) {
                    // A draft downloads the original and then the full file. A completed
                    // sign-and-send task downloads only the completed file. Any other completed
                    // task downloads the original and then the completed file. Every remaining
                    // state downloads only the original.
                    if (signTaskBean.isDraft) {
                        onOriginalAndFullFileDownload(signTaskBean)
                    } else if (signTaskBean.isCompleted) {
                        if (signTaskBean.is_sign_and_send) {
                            // isOnlyDownload makes the single download report progress from 0
                            // instead of from 50.
                            onFullFileDownload(signTaskBean, isOnlyDownload = true)
                        } else {
                            onOriginalAndFullFileDownload(signTaskBean)
                        }
                    } else {
                        onOnlyOriginalFileDownload(signTaskBean)
                    }
                }
            },
            onError = { error ->
                AppNotSupportDialogFragment.showForError(this, error, taskId)
                ApiException.showError(error, getString(R.string.downfailed))
                finish()
            })
    }

    // 模板下载
    private fun downloadTemplate() {
        // A null downloadUrl skips the download, and the screen stays open.
        downloadUrl?.let {
            var dir = ""
            // An IOException while resolving the template directory is only printed, and the
            // download still starts.
            try {
                dir =
                    PathManager.getInstance().getTemplateDownloadDir(taskId).canonicalPath
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // The file is written under the temp name from
            // FileUtils.getFileNameTemp(downloadFileName) in the template directory for taskId.
            S3Downloader.instance.download(DottedSignApplication.getInstance(), it,
                dir, FileUtils.getFileNameTemp(downloadFileName),
                null, object : DownloadCallback<File> {
                    override fun onProgress(progress: Int, downloadedBytes: Long) {
                        messageHandler.post {
                            progressView?.text = String.format(getString(R.string.downloading), "$progress%")
                        }
                    }

                    // Posted to messageHandler so the label, the toast, openTemplate and finish
                    // all run in order on the handler's thread.
                    override fun onSuccess(file: File) {
                        messageHandler.post() {
                            val bean = signTask
                            if (bean != null) {
                                progressView?.text =
                                    getString(R.string.download_dialog_download_complete)
                                ToastUtil.showToast(getString(R.string.download_dialog_download_complete))
                                PDFOpenManager.getInstance()
                                    .openTemplate(this@DownloadActivity, bean, isUpdateTemplate)
                                finish()
                            }
                        }
                    }

                    // Rebuilds the path from the template directory and the fileName the callback
                    // reports, and deletes that partial file before closing.
                    override fun onFailure(fileName: String, throwable: Throwable) {
                        ToastUtil.showToast(getString(R.string.downfailed))
                        try {
                            val downloadDir = PathManager.getInstance().getTemplateDownloadDir(taskId)
                            val file = File(downloadDir.canonicalPath, fileName)
                            // 下载失败删除临时文件
                            if (file.exists()) {
                                FileCleaner.delete(file, true)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        finish()
                    }
                })
        }
    }

    // 下载的公共方法
    private fun downloadWithCredentials(
        bean: DownloadInfoBean.DownloadBean?,
        fileName: String?,
        saveDir: File,
        progressMapper: (Long) -> Long,
        onSuccess: (() -> Unit)?,
        onFailure: (() -> Unit)?
    ) {
        // A missing bean or file name shows the failure toast and closes the screen before any
        // transfer object is made.
        if (bean == null || fileName == null) {
            ToastUtil.showToast(getString(R.string.downfailed))
            finish()
            return
        }

        try {
            val accessKeyId = bean.credential.credentials.access_key_id
            val secretKey = bean.credential.credentials.secret_access_key
            val sessionToken = bean.credential.credentials.session_token
            val bucketName = bean.bucket_name
            val objectKey = bean.object_key

            // The directory is listed before the transfer starts, so leaving the screen
            // mid-download lets onStop delete it.
            downloadedFiles.add(saveDir)

            // A new S3TransferManager is built for each file from the bean's temporary
            // credentials, bucket and object key.
            downloader = S3TransferManager(
                applicationContext,
                accessKey = accessKeyId,
                secretKey = secretKey,
                sessionToken = sessionToken,
                bucketName = bucketName,
                objectKey = objectKey
            )
            // The file is saved under FileUtils.getFileNameTemp(fileName) inside saveDir.
            downloader?.download(
                saveDir = saveDir,
                fileName = FileUtils.getFileNameTemp(fileName),
                listener = object : S3TransferManager.TransferListener {
                    override fun onProgress(current: Long, total: Long) {
                        // progressMapper turns the raw value into the shown number, so one file
                        // can fill either half of a two-file download.
                        progressView?.post {
                            progressView?.text = String.format(
                                getString(R.string.downloading),
                                "${progressMapper(current)}%"
                            )
                        }
                    }

                    // Success does not finish the screen. The caller's onSuccess opens the file or
                    // starts the next download. Failure runs onFailure and then closes the screen.
                    override fun onComplete(isSuccess: Boolean, data: File?) {
                        if (isSuccess) {
                            // 先清空标记，防止关闭时删除
                            downloadedFiles.clear()
                            onSuccess?.invoke()
                        } else {
                            onFailure?.invoke()
                            finish()
                        }
                    }
                }
            )
        } catch (e: Exception) {
            // Any exception while reading the credentials or starting the transfer shows the
            // failure toast and closes the screen.
            ToastUtil.showToast(getString(R.string.downfailed))
            finish()
        }
    }

    // 下载附件并打开
    private fun downloadAttachment() {
        // Uses the attachment entry of the held bean's download_infos. If the bean or that entry
        // is null, it returns without a toast or finish.
        try {
            val attachmentTask = attachmentTask ?: return
            val downloadBean = attachmentTask.download_infos?.attachment ?: return
            val accessKeyId: String = downloadBean.credential.credentials.access_key_id
            val secretKey: String = downloadBean.credential.credentials.secret_access_key
            val sessionToken: String = downloadBean.credential.credentials.session_token
            val bucketName: String = downloadBean.bucket_name
            val objectKey: String = downloadBean.object_key
            // The directory key is taskId converted with toString.
            val saveDir: File = PathManager.getInstance().getAttachDownloadDir(taskId.toString())
            downloadedFiles.add(saveDir)

            downloader = S3TransferManager(
                applicationContext,
                accessKey = accessKeyId,
                secretKey = secretKey,
                sessionToken = sessionToken,
                bucketName = bucketName,
                objectKey = objectKey
            )
            // Unlike downloadWithCredentials, the file is saved under downloadFileName with no
            // temp-name conversion.
            downloader?.download(
                saveDir = saveDir,
                fileName = downloadFileName,
                listener = object : S3TransferManager.TransferListener {
                    override fun onProgress(current: Long, total: Long) {
                        progressView?.post {
                            progressView?.text = String.format(
                                getString(R.string.downloading),
                                "${current}%"
                            )
                        }
                    }

                    // Shows the same message on the label and in the toast. On success the list is
                    // cleared and the held attachment bean is opened. On failure the screen
                    // closes.
                    override fun onComplete(isSuccess: Boolean, file: File?) {
                        val message =
                            if (isSuccess) getString(R.string.download_dialog_download_complete) else getString(
                                R.string.downfailed
                            )
                        progressView?.text = message
                        ToastUtil.showToast(message)
                        if (isSuccess) {
                            // 先清空标记，防止关闭时删除
                            downloadedFiles.clear()
                            PDFOpenManager.getInstance().openDocument(this@DownloadActivity, attachmentTask)
                        } else {
                            finish()
                        }
                    }
                }
            )
        } catch (e: Exception) {
            ToastUtil.showToast(getString(R.string.downfailed))
            finish()
        }
    }

    // 下载完整文件（已完成时为completed，否则为full），并打开
    // As the only download its progress runs 0-100%; after the original it is the second half.
    private fun onFullFileDownload(signTaskBean: SignTaskBean, isOnlyDownload: Boolean = false) {
        // Saves into the draft directory with the flag set to true, while the original of a
        // two-file sequence goes to the same method with false.
        val downloadInfoBean = signTaskBean.download_infos
        // A completed task fetches the completed file. Every other state fetches the full file.
        val downloadBean = if (signTaskBean.isCompleted) {
            downloadInfoBean?.completed
        } else {
            downloadInfoBean?.full
        }
        val fileName = signTaskBean.file_name
        val saveDir: File =
            PathManager.getInstance().getDraftDownloadDir(signTaskBean.task_id.toString(), true)

        downloadWithCredentials(
            downloadBean, fileName, saveDir,
            progressMapper = { current -> if (isOnlyDownload) current else 50 + current / 2 },
            onSuccess = {
                progressView?.setText(R.string.download_dialog_download_complete)
                ToastUtil.showToast(R.string.download_dialog_download_complete)
                PDFOpenManager.getInstance().openFile(this, signTaskBean, false)
            },
            onFailure = {
                progressView?.setText(R.string.downfailed)
                ToastUtil.showToast(R.string.downfailed)
            }
        )
    }

    // 下载原文件，并打开
    private fun onOnlyOriginalFileDownload(signTaskBean: SignTaskBean) {
        // Used for tasks that are neither draft nor completed. It saves into the non-draft
        // directory and passes progress through unchanged.
        val downloadBean = signTaskBean.download_infos?.original
        val fileName = signTaskBean.file_name
        val saveDir: File =
            PathManager.getInstance().getNotDraftDownloadDir(signTaskBean.task_id.toString(), true)

        downloadWithCredentials(
            downloadBean, fileName, saveDir,
            progressMapper = { it },
            onSuccess = {
                progressView?.setText(R.string.download_dialog_download_complete)
                ToastUtil.showToast(R.string.download_dialog_download_complete)
                PDFOpenManager.getInstance().openFile(this, signTaskBean, false)
            },
            onFailure = {
                progressView?.setText(R.string.downfailed)
                ToastUtil.showToast(R.string.downfailed)
            }
        )
    }

    // 下载original、full文件
    private fun onOriginalAndFullFileDownload(signTaskBean: SignTaskBean) {
        // First half of a two-file download. Only when the original succeeds does onSuccess start
        // onFullFileDownload.
        val downloadBean = signTaskBean.download_infos?.original
        val fileName = signTaskBean.file_name
        val saveDir: File =
            PathManager.getInstance().getDraftDownloadDir(signTaskBean.task_id.toString(), false)

        downloadWithCredentials(
            downloadBean, fileName, saveDir,
            progressMapper = { current -> current / 2 },
            onSuccess = {
                onFullFileDownload(signTaskBean)
            },
            onFailure = {
                progressView?.setText(R.string.downfailed)
                ToastUtil.showToast(R.string.downfailed)
            }
        )
    }

    // 启动器
    companion object {
        /**
         * Stores the bean in ActivityDataHolder before starting, because the bean itself is not
         * put in the intent. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen.
         */
        fun openTemplate(context: Context, isUpdateTemplate: Boolean, templateTaskBean: SignTaskBean) {
            ActivityDataHolder.instance.put("DownloadActivity", templateTaskBean)
            val intent = Intent(context, DownloadActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val bundle = Bundle()
            bundle.putString("filename", templateTaskBean.file_name)
            // For templates, the taskId extra carries template_id, which downloadTemplate uses for
            // its directory.
            bundle.putString("taskId", templateTaskBean.template_id.toString())
            bundle.putString("downloadUrl", templateTaskBean.download_link)
            bundle.putBoolean("isTemplateDownload", true)
            bundle.putBoolean("isUpdateTemplate", isUpdateTemplate)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }

        /**
         * Stores nothing in ActivityDataHolder and sets no mode flag, so onCreate takes the
         * server-task path.
         */
        fun openShared(context: Context, signTaskBean: SignTaskBean, isShared: Boolean) {
            val intent = Intent(context, DownloadActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val bundle = Bundle()
            bundle.putString("filename", signTaskBean.file_name)
            bundle.putString("taskId", signTaskBean.task_id.toString())
            bundle.putBoolean("is_sign_and_send", signTaskBean.is_sign_and_send)
            bundle.putBoolean("isShared", isShared)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }

        /**
         * Stores the bean under "DownloadActivity_attach" so that downloadAttachment can read its
         * credentials.
         */
        fun openAttachment(context: Context, signTaskBean: SignTaskBean) {
            ActivityDataHolder.instance
                .put("DownloadActivity_attach", signTaskBean)
            val intent = Intent(context, DownloadActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val bundle = Bundle()
            bundle.putString("filename", FileUtils.getFileName(signTaskBean.file_name))
            bundle.putString("taskId", signTaskBean.task_id.toString())
            bundle.putBoolean("is_sign_and_send", signTaskBean.is_sign_and_send)
            bundle.putBoolean("isAttachDownload", true) // 附件下载标记
            bundle.putBoolean("isShared", false)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    // 返回后结束下载
    override fun onStop() {
        // When finishing, it cleans up in the background. When only stopped, it may close itself
        // if a reader screen already exists.
        super.onStop()
        if (isFinishing) {
            // A snapshot is taken so the background loop works on a fixed list, even if the main
            // thread changes downloadedFiles afterwards.
            val pendingFiles = downloadedFiles.toList()
            // On an IO thread, deletes every listed directory and emits the current downloader, if
            // there is one. The map step then cancels that transfer.
            Observable.create(ObservableOnSubscribe<S3TransferManager> { emitter ->
                if (!emitter.isDisposed) {
                    // 删除下载标记的未下载完的文件
                    for (file: File in pendingFiles) {
                        // A failed delete is printed, and the remaining directories are still
                        // processed.
                        try {
                            if (file.exists()) {
                                FileCleaner.delete(file, true)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // With no downloader, for example on the template path, nothing is emitted and
                    // only the file cleanup runs.
                    downloader?.let {
                        emitter.onNext(it)
                    }
                }
                emitter.onComplete()
            })
                .map {
                    // Cancels the S3 transfer that is still running after its files have been
                    // deleted.
                    it.cancel()// 取消下载
                    it
                }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(BaseObserver())
        } else {
            //这里进行拦截 如果已经有了SignReaderActivity 当前下载界面直接关闭 否则正常执行
            val signReaderActivity: Activity? = ActivityNavigator.ActivityManager.findActivity(
                SignReaderActivity::class.java
            )
            // If a SignReaderActivity is already open when this screen stops without finishing,
            // this screen closes itself.
            if (signReaderActivity is SignReaderActivity) {
                finish()
            }
        }
    }
}
