/*
 * Copies the document behind a content Uri into a private cache folder so later code gets a real
 * File, and tells observers when the work is busy through two events. openFile does the copy on
 * the IO dispatcher, between a ShowProgress and a StopProgress event. It then hands the file to
 * its callback on the main thread. Any failure deletes the whole folder.
 */
package com.briribex.android.signhere

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.utils.KMFileUtil
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.event.EventBroadcaster
import com.briribex.android.signhere.utils.event.EventManager
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    private val eventManager: EventManager<Event> = EventManager()
) : ViewModel(), EventBroadcaster<MainViewModel.Event> {

    companion object {
        private const val EXTERNAL_OPENING_DIRECTORY = "external"
    }

    private fun send(event: Event) {
        eventManager.send(event)
    }

    /**
     * Every read has side effects: it deletes each entry in the folder and then creates the folder
     * if it is missing, so a file from an earlier open never survives.
     */
    private val openingDir: File
        get() {
            val dir = File(PathManager.getInstance().filesCacheDir, EXTERNAL_OPENING_DIRECTORY).apply {
                listFiles()?.forEach {
                    KMFileUtil.deleteFile(it, true)
                }
                if (!exists()) {
                    mkdirs()
                }
            }
            return dir
        }

    private fun deleteOpeningDir() = KMFileUtil.deleteFile(openingDir, true)

    fun openFile(uri: Uri, name: String, onCreate: (File) -> Unit) {
        viewModelScope.launch {
            try {
                send(Event.ShowProgress)
                val openFile = withContext(Dispatchers.IO) {
                    val baseDir = openingDir
                    val openingFile = File(baseDir, name).also {
                        // Canonical paths resolve ".." and links, so a name such as "../x"
                        // resolves outside the folder and fails here. The resulting
                        // IllegalArgumentException is caught below, which also removes the folder.
                        require(it.canonicalPath.startsWith(baseDir.canonicalPath + File.separator))
                    }.apply {
                        if (exists()) {
                            KMFileUtil.deleteFile(this, false)
                        }
                        if (createNewFile()) {
                            DottedSignApplication.context.contentResolver.openInputStream(uri)?.let { inputStream ->
                                copyToFile(inputStream, this)
                            }
                        }
                    }
                    openingFile
                }
                // This runs back on viewModelScope's main dispatcher, so onCreate may touch the
                // UI. If the file was not created, an error toast is shown and the folder is
                // discarded.
                if (openFile.exists()) {
                    onCreate(openFile)
                } else {
                    ToastUtil.showToast(R.string.error_tip)
                    deleteOpeningDir()
                }
            } catch (e: Exception) {
                deleteOpeningDir()
            } finally {
                // Runs on every path, so each ShowProgress is matched by exactly one StopProgress.
                send(Event.StopProgress)
            }
        }
    }

    private fun copyToFile(
        input: InputStream,
        outputFile: File,
    ) {
        // Both streams are closed by use, even if a read or write throws. Reads come in 2 KB
        // chunks until read returns -1, and only byteCount bytes are written because the last
        // chunk is usually short.
        input.use { input ->
            FileOutputStream(outputFile).use { op ->
                val bufferSize = 2 * 1024
                val buffer = ByteArray(bufferSize)
                while (true) {
                    val byteCount = input.read(buffer)
                    if (byteCount < 0) break
                    op.write(buffer, 0, byteCount)
                }
                op.flush()
            }
        }
    }

    override val eventLiveData: LiveData<out Event> get() = eventManager.eventLiveData

    override fun onEventConsumed(event: Event) = eventManager.onEventConsumed(event)

    sealed class Event {
        object ShowProgress : Event()
        object StopProgress : Event()
    }

}
