/*
 * Downloads the file of one signing task to a local path, shows the download percentage over a
 * looping GIF, and opens the file when the download completes. onCreate reads the extras written
 * by createIntent and passes the numeric task id to startDownload. startDownload fetches the task
 * bean in a coroutine and hands it to downloadFile, whose Rx chain gets a token, streams the
 * response body into the file and reports progress to the UI. The backPressed flag,
 * downloadDisposable and downloadedFiles are shared between that chain and onStop, which deletes
 * the listed files and cancels the stream once the activity is finishing.
 */
package com.briribex.android.signhere.screen.main

import android.annotation.SuppressLint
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
import com.briribex.android.signhere.network.RetrofitUtil
import com.briribex.android.signhere.base.ActivityNavigator.ActivityManager
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.https.HttpInboxData
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.glide.GlideApp
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.sdkwrapper.FileCleaner
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Action
import io.reactivex.functions.Cancellable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.awaitFirst
import okhttp3.ResponseBody
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class ShareActivity : BaseActivity() {
    /**
     * Stays a string from the extras and is parsed to Int only in onCreate; a non-numeric value
     * means no download starts.
     */
    private var taskId: String? = null
    private var filePath: String? = null
    private var displayName: String? = null

    /**
     * Assigned once the output file is open, so onStop can close that stream and make the copy
     * loop on the worker thread throw.
     */
    private var downloadDisposable: Cancellable? = null
    /**
     * Set by a back press or toolbar navigation; the copy loop checks it to stop writing, and the
     * error callback checks it to skip the failure message.
     */
    private var backPressed = false

    private var progressText: TextView? = null
    /**
     * Files deleted in onStop when the activity finishes; a successful download clears the list so
     * the opened file is kept.
     */
    private val downloadedFiles = mutableListOf<File>()

    companion object {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this screen; the task id is
        // stored as a string and turned back into an Int in onCreate.
        fun createIntent(
            context: Context,
            signTaskBean: SignTaskBean,
            filePath: String
        ): Intent {
            return Intent(context, ShareActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val bundle = Bundle().apply {
                    putString("filePath", filePath)
                    putString("displayName", signTaskBean.file_name)
                    putString("taskId", signTaskBean.task_id.toString())
                    putBoolean("is_sign_and_send", signTaskBean.is_sign_and_send)
                }
                putExtras(bundle)
            }
        }
    }

    override fun onBackPressed() {
        backPressed = true
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_shared_download_layout)

        val intent = intent ?: run {
            finish()
            return
        }

        this.taskId = intent.getStringExtra("taskId")

        this.filePath = intent.getStringExtra("filePath")
        this.displayName = intent.getStringExtra("displayName")
        val isSignAndSend = intent.getBooleanExtra("is_sign_and_send", false)

        val toolbar = findViewById<Toolbar>(R.id.id_download_toolbar).also {
            it.title = this.displayName
            setSupportActionBar(it)
        }
        toolbar.setNavigationOnClickListener {
            backPressed = true
            finish()
        }
        progressText = findViewById(R.id.id_progressText)
        GlideApp.with(this).asGif()
            .load(R.drawable.header_download_loading_dragonfly)
            .set(GifOptions.DECODE_FORMAT, DecodeFormat.DEFAULT)
            .override(findViewById<ImageView>(R.id.id_img).measuredWidth,
                findViewById<ImageView>(R.id.id_img).measuredHeight)
            .into(findViewById(R.id.id_img))

        // For example "42" starts the download of task 42, while a missing id or "abc" starts
        // nothing and the loading screen stays up.
        taskId?.toIntOrNull()?.let {
            startDownload(isSignAndSend, it)
        }
    }

    /**
     * Turns the token emitted by ApiClient.getToken into the download request for the bean's task
     * id.
     */
    private class DownloadTokenMapper(private val bean: SignTaskBean) :
        Function<String, ObservableSource<out ResponseBody>> {
        override fun apply(t: String): ObservableSource<out ResponseBody> {
            return RetrofitUtil.getInstance().getApiService().download(t, task_id = bean.task_id)
        }
    }

    @SuppressLint("CheckResult")
    private fun downloadFile(bean: SignTaskBean) {
        // The property is copied to a local so the closures below always see the same non-null
        // path.
        val path = filePath
        if (path == null) {
            ToastUtil.showToast(R.string.downfailed)
            finish()
            return
        }
        // Token, then response body, then an Observable of percentages emitted while the body is
        // written; doFinally closes the screen after success, error or disposal.
        ApiClient.getToken().flatMap(DownloadTokenMapper(bean))
            .flatMap {
                Observable.create<Int> { subscriber ->
                    val file = File(path)
                    // Missing parent directories are created so FileOutputStream can open the
                    // file.
                    file.parentFile?.apply { if (!exists()) mkdirs() }
                    var bufferedOutputStream: BufferedOutputStream? = null
                    var fileOutputStream: OutputStream? = null
                    var stream: InputStream? = null
                    try {
                        stream = it.byteStream()
                        val totalLen = it.contentLength()
                        var total: Long = 0
                        val bytes = ByteArray(1024)
                        var count: Int
                        fileOutputStream = FileOutputStream(file)
                        bufferedOutputStream = BufferedOutputStream(fileOutputStream)
                        downloadDisposable = StreamCancelAction(fileOutputStream)
                        // Registering the cancellable means disposing the chain closes the output
                        // stream and breaks the loop with an exception.
                        subscriber.setCancellable(downloadDisposable)
                        while (true) {
                            count = stream.read(bytes, 0, bytes.size)
                            if (count == -1) {
                                // download finish
                                break
                            }
                            bufferedOutputStream.write(bytes, 0, count)
                            total += count
                            // Percent of bytes written so far, e.g. 1024 of 4096 bytes gives 1024
                            // * 100 / 4096 = 25.
                            subscriber.onNext((total * 100 / totalLen).toInt())
                            if (backPressed) {
                                // closing the file makes the next write fail and stops the download
                                fileOutputStream.close()
                            }
                        }
                        bufferedOutputStream.flush()
                        fileOutputStream.flush()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Any failure, including the one caused by closing the stream on back
                        // press, removes the partly written file before the error is passed on.
                        FileCleaner.deleteFile(file, true)
                        subscriber.onError(e)
                    } finally {
                        // Each stream is closed in its own try so one failing close does not skip
                        // the others.
                        try {
                            stream?.close()
                        } catch (e: Exception) {
                        }
                        try {
                            fileOutputStream?.close()
                        } catch (e: Exception) {
                        }
                        try {
                            bufferedOutputStream?.close()
                        } catch (e: Exception) {
                        }
                    }
                    subscriber.onComplete()
                }
            }
            .compose(RetrofitUtil.applySchedulers())
            .doFinally {
                finish()
            }
            .subscribe(
                { progress ->
                    progressText?.run {
                        text = String.format(getString(R.string.downloading),
                            "${progress}%")
                    }
                },
                { t ->
                    if (backPressed) {
                        return@subscribe
                    }
                    progressText?.setText(R.string.downfailed)
                    ToastUtil.showToast(R.string.downfailed)
                    t.printStackTrace()
                },
                {
                    progressText?.setText(R.string.Finish)
                    ToastUtil.showToast(R.string.Finish)
                    // Cleared before opening so the cleanup in onStop does not delete the finished
                    // file.
                    downloadedFiles.clear()
                    val file = File(path)
                    if (file.exists()) {
                        BrowserUtils.openFile(this, file)
                    }
                }
            )

    }


    private fun startDownload(isSignAndSend: Boolean, taskId: Int) {
        // The coroutine is tied to this activity's lifecycle; any exception thrown in onExecute
        // goes to onError.
        this.lifecycleScope.launchWithLog(
            onExecute = {
                withContext(Dispatchers.Main) {
                    // UI reset runs on the main thread because the fetch that follows may resume
                    // elsewhere.
                    downloadedFiles.clear()
                    progressText?.text = String.format(getString(R.string.downloading),
                        "0%")
                }
                val data = if (isSignAndSend) {
                    HttpInboxData.getSignAndSendTask(taskId)
                } else {
                    HttpInboxData.getSignTask(taskId)
                }.awaitFirst()

                withContext(Dispatchers.Main) {
                    // The target is listed before the download starts, so a failed or abandoned
                    // download leaves no file behind after onStop.
                    filePath?.apply {
                        downloadedFiles.add(File(this))
                    }
                    // Called on the main thread; the Rx chain inside picks its own threads through
                    // applySchedulers.
                    downloadFile(data)
                }
            },
            onError = {
                AppNotSupportDialogFragment.showForError(this@ShareActivity,
                    it,
                    taskId)
                ApiException.showError(it,
                    getString(R.string.downfailed))
                finish()
            }
        )
    }

    @SuppressLint("CheckResult")
    override fun onStop() {
        super.onStop()
        // Cleanup runs only when the activity is really going away, not on a plain stop such as
        // switching apps.
        if (isFinishing) {
            // File deletion runs on the io scheduler so the main thread is not blocked; errors are
            // swallowed by IgnoreErrorConsumer.
            Completable.create { emitter ->
                downloadedFiles.forEach {
                    try {
                        if (it.exists()) {
                            FileCleaner.deleteFile(it, true)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                try {
                    // Closing the output stream of a running download makes its copy loop throw
                    // and delete the partial file.
                    downloadDisposable?.cancel()
                } catch (e: Exception) {
                }
                emitter.onComplete()
            }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(EmptyCompletionAction, IgnoreErrorConsumer)
        } else {
            (ActivityManager.findActivity(SignReaderActivity::class.java) as? SignReaderActivity)?.let {
                finish()
            }
        }
    }

    /**
     * Closes the wrapped output stream when the Rx chain is disposed.
     */
    private class StreamCancelAction(private val ref: OutputStream) : Cancellable {
        override fun cancel() {
            ref.close()
        }
    }

    /**
     * Passed as the error handler so any error from the cleanup Completable is dropped quietly.
     */
    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) = Unit
    }

    /**
     * Completion handler for the cleanup Completable; nothing needs to happen after the files are
     * deleted.
     */
    private object EmptyCompletionAction : Action {
        override fun run() = Unit
    }
}
