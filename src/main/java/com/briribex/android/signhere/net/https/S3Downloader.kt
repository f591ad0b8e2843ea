/*
 * Fetches a URL into a named file inside a folder, asynchronously, through one shared OkHttp
 * client. download builds the request with any extra headers and enqueues it. The response
 * callback checks the status, streams the body to disk through writeBody and reports progress,
 * success or failure to the DownloadCallback on OkHttp's thread. Every failure carries the file
 * name chosen before the request.
 */
package com.briribex.android.signhere.net.https

import android.content.Context
import com.briribex.android.signhere.common.callback.DownloadCallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Downloads a file from a URL the server handed out (a presigned link) into a folder, on
 * OkHttp's threads.
 */
class S3Downloader private constructor() {

    private val client = OkHttpClient()

    fun download(
        context: Context,
        url: String,
        dir: String,
        fileName: String?,
        headers: Map<String, String>?,
        callback: DownloadCallback<File>
    ) {
        val name = fileName ?: File(url.substringBefore('?')).name
        val request = Request.Builder().url(url).apply { headers?.forEach { (k, v) -> header(k, v) } }.build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback.onFailure(name, e)

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A non-2xx status becomes an IOException, so it reaches onFailure the same
                    // way read and write errors do.
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val file = File(dir, name)
                    writeBody(response, file) { percent, bytes -> callback.onProgress(percent, bytes) }
                    callback.onSuccess(file)
                } catch (e: Exception) {
                    callback.onFailure(name, e)
                } finally {
                    // Closing the response in finally releases the connection whether the write
                    // succeeded or not.
                    response.close()
                }
            }
        })
    }

    companion object {
        @JvmStatic
        val instance: S3Downloader by lazy { S3Downloader() }

        /**
         * Writes a response body to [file], reporting the percent done and the bytes so far.
         */
        internal fun writeBody(response: Response, file: File, onProgress: (Int, Long) -> Unit) {
            val body = response.body ?: throw IOException("empty body")
            val total = body.contentLength()
            // Parent folders are created first so that opening the output stream does not fail on
            // a missing folder.
            file.parentFile?.mkdirs()
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    var lastPercent = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // With contentLength -1 (unknown), percent stays 0, so progress is
                        // reported only once, at the first read; with 400 bytes known, 100 done
                        // gives 25.
                        val percent = if (total > 0) (done * 100 / total).toInt() else 0
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(percent, done)
                        }
                    }
                }
            }
        }
    }
}
