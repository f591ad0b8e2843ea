/*
 * Opens a PDF into a shared document handle, reports its name and page count, and saves it, or a
 * list of images, as a PDF in the files cache directory. openPDFFile does its file work on the IO
 * dispatcher and passes the outcome to callbacks on the main thread, or starts the passcode screen
 * when a password is needed. savePdfFile picks an output path, writes either the images or the
 * open document, and then resolveCachedPath moves the result onto an earlier file of the same
 * name. The presenter registers on the activity lifecycle when built, and on destroy it
 * unregisters and closes the document.
 */
package com.briribex.android.signhere.screen.signingtask.presenter

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import com.briribex.android.signhere.R
import com.briribex.android.signhere.screen.member.PassCodeActivity
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity
import com.briribex.android.signhere.screen.signingtask.bean.ImageItem
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.android.signhere.utils.DateUtils
import com.briribex.android.signhere.utils.FileUtils
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.sdkwrapper.FileCleaner
import com.briribex.sdkwrapper.PdfSaveChecker
import com.briribex.sdkwrapper.UriPathResolver
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext

class SignTaskDocumentPresenter(
        private val activity: SigningTaskActivity
) : LifecycleObserver {
    /**
     * Property initializers and init blocks run in declaration order, so this is set before the
     * init block below registers the observer.
     */
    private val lifecycle: Lifecycle = activity.lifecycle

    /** 解決快取 */
    private fun resolveCachedPath(resultPath: String, realPath: String?): String {
        // With no earlier path (a null or empty string), nothing needs to be replaced, so the
        // freshly written path is returned unchanged.
        if (realPath.isNullOrEmpty()) return resultPath
        val realPathDoc = DocumentFile.fromFile(File(realPath))
        // When the earlier file's name can't be read, a timestamp is used as the copy's name
        // instead.
        val realName: String = realPathDoc.name
            ?: DateUtils.getFormatDateString(System.currentTimeMillis(), "yyyyMMddHHmmss")

        val resultFile = File(resultPath)
        if (resultFile.exists()) {
            val exportDir = PathManager.getInstance().filesCacheDir.absolutePath
            // The new file is copied over the earlier name in the cache dir and the temporary file
            // is deleted, so the caller sees one stable path. The earlier path is returned only
            // when the copy exists; if the copy fails, the result file is kept and its path is returned.
            val newResultFile = FileCleaner.copyFile(resultFile, exportDir, realName)
            if (newResultFile != null && newResultFile.exists()) {
                resultFile.delete()
                return realPath
            }
        }
        return resultPath
    }

    init {
        lifecycle.addObserver(this)
    }

    /**
     * This state is shared by all methods. openPDFFile replaces it from the IO dispatcher, the
     * getters and savePdfFile read it, and onDestroy closes it.
     */
    var document: KMPDFDocument? = null

    /**
     * For example, "contract.pdf" gives "contract". The result is an empty string when there is no
     * document or no file name.
     */
    fun getDocumentName(): String = document?.fileName?.let(FileUtils::getFileNameNoExtension) ?: ""

    fun getPageCount(): Int {
        // reload runs on every call before pageCount is read. With no document, the count is 0.
        document?.reload()
        return document?.pageCount ?: 0
    }

    /**
     * 開啟PDF檔案。開啟結果透過[successCallback]與[failedCallback]這兩個 callback 進行回傳。
     *
     * 1. 當 [isPDFDocument] 為false時，不開啟檔案，直接在UI執行緒回傳成功
     * 2. 檔案需要密碼時，開啟 [PassCodeActivity] 輸入密碼
     */
    fun openPDFFile(
            filePath: String?,
            fileUri: Uri?,
            isPDFDocument: Boolean,
            successCallback: () -> Unit,
            failedCallback: () -> Unit,
            password: String?
    ) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            if (!isPDFDocument) {
                activity.runOnUiThread { successCallback() }
                return@launch
            }
            // Both sources are missing, so nothing is opened. The previous document stays as it
            // was, and only failedCallback runs.
            if (filePath.isNullOrEmpty() && fileUri == null) {
                withContext(Dispatchers.Main) {
                    failedCallback()
                }
                return@launch
            }
            try {
                // The previous document is closed before it is replaced. An error on close is
                // printed and ignored, so the new open still goes ahead.
                document?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            document = KMPDFDocument(activity)
            val openResult = document?.let { openDocument ->
                when {
                    // Sources are tried in this order: an existing filePath, then a path resolved
                    // from fileUri that exists on disk, and last the URI itself. If filePath is
                    // set but missing and fileUri is null, this gives null and ends in
                    // failedCallback.
                    filePath != null && File(filePath).exists() -> {
                        openDocument.open(filePath, password)
                    }
                    else -> {
                        val fileRealPath = UriPathResolver.getRealPath(activity, fileUri)
                        if (fileRealPath != null && File(fileRealPath).exists()) {
                            openDocument.open(fileRealPath, password)
                        } else fileUri?.let { fileUri ->
                            openDocument.open(fileUri, password)
                        }
                    }
                }
            }
            withContext(Dispatchers.Main) {
                when (openResult) {
                    KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorSuccess -> {
                        successCallback()
                    }
                    KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorPassword -> {
                        // On a password error, neither callback runs here. The same URI and path
                        // go to the passcode screen under REQUEST_PASSCODE_TASK.
                        PassCodeActivity.startForResult(activity, fileUri, filePath, REQUEST_PASSCODE_TASK)
                    }
                    else -> {
                        failedCallback()
                    }
                }
            }
        }
    }

    /**
     * 儲存[document]成PDF，或將圖片合成PDF。儲存結果由 [callback] 回傳。
     * 1. 圖片文件時，將 [pathList] 第二項起的圖片輸出成PDF
     * 2. 其他文件在 [isSave] 為 true 時，將 [document] 儲存至 [saveFilePath]
     * 3. 儲存失敗時顯示失敗訊息
     */
    fun savePdfFile(
            fileName: String?,
            isSave: Boolean,
            pathList: List<ImageItem>,
            callback: (saveFilePath: String?) -> Unit) {
        val oldSaveFilePath: String?

        val saveFileName = when {
            fileName.isNullOrEmpty() -> "${DateUtils.getFormatDateString(System.currentTimeMillis(), "yyyyMMddHHmmss")}.pdf"
            else -> "$fileName.pdf"
        }

        val saveFileDir = PathManager.getInstance().filesCacheDir
        val outputFile = File(saveFileDir, saveFileName)
        var saveFilePath = outputFile.absolutePath
        // Example: fileName "contract" targets cache/contract.pdf. If that file already exists,
        // the save goes to a timestamped name instead. resolveCachedPath then copies it over
        // contract.pdf and returns that earlier path.
        if (outputFile.exists()) {
            oldSaveFilePath = outputFile.absolutePath
            val newSaveFileName = "${DateUtils.getFormatDateString(System.currentTimeMillis(), "yyyyMMddHHmmss")}.pdf"
            saveFilePath = File(saveFileDir, newSaveFileName).absolutePath
        } else {
            oldSaveFilePath = null
        }
        when (SigningTaskActivity.documentType) {
            SigningTaskActivity.DocumentType.IMAGE_DOCUMENT -> {
                // callback runs only after a successful write, and always on the main thread.
                // Every failure path stops the progress indicator and shows the save_fail toast.
                activity.lifecycleScope.launchWithLog(onExecute = {
                    activity.showProgress(isCancelable = false)
                    val imgPath = arrayListOf<String>()
                    pathList.indices.forEach { index ->
                        if(index > 0){
                            // Index 0 is skipped. With three items, only items 1 and 2 become
                            // pages of the PDF.
                            imgPath.add(pathList[index].filePath)
                        }
                    }
                    val savedFile = BitmapUtil
                            .onBitmapsToPDF(activity, imgPath, saveFilePath).awaitFirst()
                    activity.stopProgress()
                    if (savedFile.exists()) {
                        saveFilePath = savedFile.absolutePath
                        // The path returned by the converter is used first, and then it may be
                        // swapped for the earlier same-named path.
                        saveFilePath = resolveCachedPath(saveFilePath, oldSaveFilePath)
                        withContext(Dispatchers.Main) {
                            callback(saveFilePath)
                        }
                    } else ToastUtil.showToast(R.string.save_fail)
                }, onError = {
                    activity.stopProgress()
                    ToastUtil.showToast(R.string.save_fail)
                })
            }
            else -> {
                activity.lifecycleScope.launchWithLog(onExecute = {
                    activity.showProgress(isCancelable = false)
                    val saveDocument = document
                    if (isSave && saveDocument != null && PdfSaveChecker.save(saveDocument, saveFilePath)) {
                        saveFilePath = resolveCachedPath(saveFilePath, oldSaveFilePath)
                        activity.stopProgress()
                        withContext(Dispatchers.Main) {
                            callback(saveFilePath)
                        }
                    } else {
                        activity.stopProgress()
                        ToastUtil.showToast(R.string.save_fail)
                    }
                }, onError = {
                    activity.stopProgress()
                    ToastUtil.showToast(R.string.save_fail)
                })
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // The observer is removed before the document is closed, so this presenter gets no further
        // lifecycle events.
        lifecycle.removeObserver(this)
        document?.close()
    }

    companion object {
        /**
         * This request code is passed to PassCodeActivity.startForResult when a file needs a
         * password.
         */
        const val REQUEST_PASSCODE_TASK = 39320
    }

}
