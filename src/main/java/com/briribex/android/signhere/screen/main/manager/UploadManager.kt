/*
 * Puts one local file to a storage object. upload reuses S3TransferManager.presign for a PUT URL
 * and streams the file through a request body that reports percent progress as chunks are written.
 * The request is enqueued on the shared client with the mission key as its tag. The listener is
 * called on OkHttp's threads, not posted to the main thread, and a failure after cancel is not
 * reported.
 */
package com.briribex.android.signhere.screen.main.manager

import android.app.Activity
import com.amazonaws.http.HttpMethodName
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.source
import java.io.File
import java.io.IOException

/**
 * Uploads one file of a task (upload mission [key]) to the object the server named, through a URL
 * presigned with the temporary credentials it handed out.
 */
class UploadManager(
    private val activity: Activity,
    private val key: String,
    private val accessKeyId: String,
    private val secretAccessKey: String,
    private val sessionToken: String,
    private val bucketName: String,
    private val objectKey: String
) {
    interface UploadListener {
        /** [uploaded] is the percent done, of [total] 100. */
        fun onProgress(uploaded: Long, total: Long)

        fun onSuccess()

        fun onFailure(t: Throwable)
    }

    /**
     * The call of the latest upload, which cancel stops; it is null until upload runs.
     */
    private var call: Call? = null

    fun upload(file: File, listener: UploadListener) {
        val url = S3TransferManager.presign(HttpMethodName.PUT, accessKeyId, secretAccessKey, sessionToken, bucketName, objectKey)
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = "application/octet-stream".toMediaTypeOrNull()

            // Sent as Content-Length and used as the base of the percent.
            override fun contentLength(): Long = file.length()

            override fun writeTo(sink: BufferedSink) {
                val total = contentLength()
                var done = 0L
                file.source().use { source ->
                    while (true) {
                        // Up to 8192 bytes are read straight into the sink's buffer and flushed
                        // before progress is reported. A 20000-byte file reports 40, 81 and then
                        // 100.
                        val read = source.read(sink.buffer, 8192)
                        if (read < 0) break
                        sink.flush()
                        done += read
                        // The guard keeps an empty file from dividing by zero.
                        listener.onProgress(if (total > 0) done * 100 / total else 100, 100)
                    }
                }
            }
        }
        // The mission key rides along as the request's tag.
        call = S3TransferManager.client.newCall(Request.Builder().url(url).tag(key).put(body).build()).also {
            it.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A failure caused by cancel is swallowed.
                    if (!call.isCanceled()) listener.onFailure(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response; a non-2xx status, such as 403, reaches onFailure as
                    // "HTTP 403".
                    response.use {
                        if (it.isSuccessful) listener.onSuccess() else listener.onFailure(IOException("HTTP ${it.code}"))
                    }
                }
            })
        }
    }

    /** Stops the upload; its listener hears nothing more. */
    fun cancel() {
        call?.cancel()
    }
}
