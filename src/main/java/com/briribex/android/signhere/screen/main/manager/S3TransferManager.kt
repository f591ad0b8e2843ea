/*
 * Downloads one storage object to a local file. download presigns a GET URL, enqueues it on the
 * shared OkHttp client, streams the body to disk with percent progress, and reports through
 * complete. complete posts onComplete to the main thread unless the call was cancelled. The call
 * of the latest download is kept so that cancel can stop it. presign and the shared client live in
 * the companion, so UploadManager reuses them for its PUT.
 */
package com.briribex.android.signhere.screen.main.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazonaws.DefaultRequest
import com.amazonaws.auth.AWS4Signer
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.http.HttpMethodName
import com.amazonaws.util.HttpUtils
import com.briribex.android.signhere.net.https.S3Downloader
import com.briribex.android.signhere.network.ApiUrl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.Date

/**
 * Downloads one stored object of a task. The server hands out temporary credentials for it; they
 * sign a presigned URL on the storage address ([ApiUrl]), which is then fetched.
 */
class S3TransferManager(
    private val context: Context,
    private val accessKey: String,
    private val secretKey: String,
    private val sessionToken: String,
    private val bucketName: String,
    private val objectKey: String
) {
    /**
     * This class never posts onProgress to the main thread; only onComplete is posted.
     */
    interface TransferListener {
        /** [current] is the percent done, of [total] 100. */
        fun onProgress(current: Long, total: Long)

        /** Called on the main thread. */
        fun onComplete(isSuccess: Boolean, file: File?)
    }

    /**
     * The request of the latest download, read by cancel and by complete's cancelled check; it is
     * null before the first download.
     */
    private var call: Call? = null

    fun download(saveDir: File, fileName: String?, listener: TransferListener) {
        // With no fileName, the file takes the last path segment of the object key: a key
        // "tasks/12/doc.pdf" saves as "doc.pdf" in saveDir.
        val file = File(saveDir, fileName ?: File(objectKey).name)
        val url = presign(HttpMethodName.GET, accessKey, secretKey, sessionToken, bucketName, objectKey)
        call = client.newCall(Request.Builder().url(url).build()).also {
            it.enqueue(object : Callback {
                // A transport failure reports false with no file.
                override fun onFailure(call: Call, e: IOException) = complete(listener, false, null)

                override fun onResponse(call: Call, response: Response) {
                    val ok = try {
                        // A non-2xx status becomes an exception so it takes the same false path as
                        // a failed write; a 404 gives false.
                        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                        // The writer's percent is passed on with a fixed total of 100, and its
                        // second argument is ignored.
                        S3Downloader.writeBody(response, file) { percent, _ -> listener.onProgress(percent.toLong(), 100) }
                        true
                    } catch (e: Exception) {
                        false
                    } finally {
                        // The response is closed in finally on both outcomes, before the listener
                        // hears the result.
                        response.close()
                    }
                    // The file is handed over only when ok is true.
                    complete(listener, ok, if (ok) file else null)
                }
            })
        }
    }

    fun cancel() {
        call?.cancel()
    }

    private fun complete(listener: TransferListener, isSuccess: Boolean, file: File?) {
        // Once the call is cancelled, neither success nor failure reaches the listener.
        if (call?.isCanceled() == true) return
        mainHandler.post { listener.onComplete(isSuccess, file) }
    }

    companion object {
        /**
         * One client serves every download and upload, so they share OkHttp's connection pool and
         * dispatcher.
         */
        internal val client = OkHttpClient()
        internal val mainHandler = Handler(Looper.getMainLooper())

        /**
         * A URL for [method] on the object, signed (AWS signature version 4, valid one hour) with
         * the temporary credentials.
         */
        internal fun presign(
            method: HttpMethodName, accessKey: String, secretKey: String, sessionToken: String,
            bucketName: String, objectKey: String
        ): String {
            // The same endpoint string is used for signing and as the URL prefix on the return
            // line, where the resource path is appended without a slash, so the endpoint must end
            // with one.
            val endpoint = ApiUrl.ApiCredentials.getStorageUrl()
            val request = DefaultRequest<Any>("s3").apply {
                this.endpoint = URI(endpoint)
                // Path-style addressing: the bucket is the first path segment, not part of the
                // host.
                resourcePath = "$bucketName/$objectKey"
                httpMethod = method
            }
            // The constructor flag is the signer's double-URL-encoding setting, off here; the
            // fixed region joins the signature's credential scope.
            AWS4Signer(false).apply {
                setServiceName("s3")
                setRegionName("us-east-1")
            }.presignRequest(request, BasicSessionCredentials(accessKey, secretKey, sessionToken), Date(System.currentTimeMillis() + 3_600_000))
            // presignRequest puts the signature fields into the request's parameters; each name
            // and value is fully encoded, "/" included, and the pairs are joined as k=v&k=v.
            val query = request.parameters.entries.joinToString("&") { (k, v) -> HttpUtils.urlEncode(k, false) + "=" + HttpUtils.urlEncode(v, false) }
            // Path encoding keeps "/": "bucket/dir/a b.pdf" becomes "bucket/dir/a%20b.pdf".
            return endpoint + HttpUtils.urlEncode(request.resourcePath, true) + "?" + query
        }
    }
}
