package com.briribex.android.signhere.screen.signreader

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.screen.signreader.activity.WebOpenTaskActivity
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.time.Duration

/** Bob sends Ann a task that needs a one-time password; Ann opens it from its web link (the share link, which the manifest's filter takes; FillFormTest takes the check). */
@RunWith(RobolectricTestRunner::class)
class WebOpenTaskTest {
    private lateinit var server: StubServer
    private val http = OkHttpClient()
    private var taskId = 0
    private lateinit var link: String

    private fun call(auth: String?, method: String, path: String, json: String? = null): JsonObject? {
        val request = Request.Builder().url(server.url() + path).method(method, json?.toRequestBody("application/json".toMediaType()))
        auth?.let { request.header("Authorization", it) }
        http.newCall(request.build()).execute().use {
            val text = it.body!!.string()
            assertEquals(text, 200, it.code)
            return JsonParser.parseString(text).let { json -> if (json.isJsonObject) json.asJsonObject else null }
        }
    }

    @Before
    fun start() {
        server = StubServer.start(0)
        System.setProperty("signhere.api.url", server.url())
        val bob = call(null, "POST", "api/v1/members", """{"name":"Bob","email":"bob@example.org","password":"secret1"}""")!!
            .getAsJsonObject("login").let { it["token_type"].asString + " " + it["access_token"].asString }
        val task = call(bob, "POST", "api/v1/tasks", """{"file_name":"Lease.pdf","stages":[{"email":"ann@example.org"}]}""")!!
            .getAsJsonObject("data")
        taskId = task["task_id"].asInt
        val target = task.getAsJsonObject("upload_infos").getAsJsonObject("original").getAsJsonObject("upload_info")
        val credentials = target.getAsJsonObject("credential").getAsJsonObject("credentials")
        val url = server.url() + "storage/" + target["bucket_name"].asString + "/" + target["object_key"].asString +
            "?X-Amz-Credential=" + credentials["access_key_id"].asString + "%2F20260101%2Fus-east-1%2Fs3%2Faws4_request" +
            "&X-Amz-Security-Token=" + credentials["session_token"].asString
        http.newCall(Request.Builder().url(url).put("%PDF-1.4".toByteArray().toRequestBody()).build()).execute().close()
        call(bob, "POST", "api/v1/tasks/$taskId/start", "{}")
        call(bob, "PUT", "api/v1/tasks/$taskId/otp_setting", """{"need_otp_verify":true}""")
        link = call(bob, "GET", "api/v1/tasks/$taskId/share_link")!!.getAsJsonObject("data")["shareLink"].asString
        ApiClient.createRegisterObservable("Ann", "ann@example.org", "secret1").blockingFirst()
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("signhere.api.url")
    }

    private fun <T> waitFor(value: () -> T, done: (T) -> Boolean): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            value().let { if (done(it)) return it }
            Thread.sleep(20)
        }
        return value()
    }

    @Test
    fun aWebLinkOpensItsTaskForSigning() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        assertEquals(WebOpenTaskActivity::class.java.name, app.packageManager.queryIntentActivities(view, 0).single().activityInfo.name)
        Robolectric.buildActivity(WebOpenTaskActivity::class.java, view).setup()
        val (task, isEdit) = waitFor({ PDFOpenManager.pendingTask }) { it?.first?.task_id == taskId }!!
        assertEquals(taskId, task.task_id)
        assertTrue(isEdit)
    }
}
