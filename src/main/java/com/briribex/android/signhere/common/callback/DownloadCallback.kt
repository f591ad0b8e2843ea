package com.briribex.android.signhere.common.callback

/**
 * The progress and the end of a file download.
 */
interface DownloadCallback<T> {
    /** [progress] in percent. */
    fun onProgress(progress: Int, downloadedBytes: Long)

    fun onSuccess(file: T)

    fun onFailure(fileName: String, throwable: Throwable)
}
