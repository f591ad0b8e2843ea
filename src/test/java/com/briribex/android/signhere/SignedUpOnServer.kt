package com.briribex.android.signhere

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.briribex.android.signhere.net.https.ApiClient
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.io.File
import java.time.Duration

/**
 * The server stand-in for one test: started on a free port with the app pointed at it, and Ann
 * signed up through the app's own ApiClient; stopped afterwards.
 */
class SignedUpOnServer : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer.start(0)
        System.setProperty("signhere.api.url", server.url())
        // a new process for each test: no plan limits fetched yet (the singleton outlives Robolectric's reset)
        com.briribex.android.signhere.utils.UserLimitInfoUtil.instance.setHasLimitation(false)
        ApiClient.createRegisterObservable("Ann", "ann@example.org", "secret1").blockingFirst()
    }

    override fun after() {
        server.stop()
        System.clearProperty("signhere.api.url")
        System.clearProperty("signhere.socket.url") // set by a test that opens home's socket
        com.briribex.android.signhere.screen.service.SocketManager().onDestroy() // the shared socket outlives Robolectric's reset
    }
}

/** Runs the main looper, letting the server's answers arrive, until [done] holds or [timeoutMs] passes. */
fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

private val http = OkHttpClient()

/** A call to the server stand-in's REST API as another member's app makes it, signed in with [auth] if given; it must answer 200. */
fun StubServer.call(auth: String?, method: String, path: String, json: String? = null): JsonObject? {
    val request = Request.Builder().url(url() + path).method(method, json?.toRequestBody("application/json".toMediaType()))
    auth?.let { request.header("Authorization", it) }
    http.newCall(request.build()).execute().use {
        val text = it.body!!.string()
        assertEquals(text, 200, it.code)
        return JsonParser.parseString(text).let { json -> if (json.isJsonObject) json.asJsonObject else null }
    }
}

/** Signs up a member over the API; returns their Authorization header. */
fun StubServer.signUp(name: String, email: String): String =
    call(null, "POST", "api/v1/members", """{"name":"$name","email":"$email","password":"secret1"}""")!!
        .getAsJsonObject("login").let { it["token_type"].asString + " " + it["access_token"].asString }

/** [auth]'s task made from [json], its [file] uploaded through the presigned URL of the answer, then sent; returns the task. */
fun StubServer.sendTask(auth: String, json: String, file: ByteArray = "%PDF-1.4".toByteArray()): JsonObject {
    val task = call(auth, "POST", "api/v1/tasks", json)!!.getAsJsonObject("data")
    val target = task.getAsJsonObject("upload_infos").getAsJsonObject("original").getAsJsonObject("upload_info")
    val credentials = target.getAsJsonObject("credential").getAsJsonObject("credentials")
    val url = url() + "storage/" + target["bucket_name"].asString + "/" + target["object_key"].asString +
        "?X-Amz-Credential=" + credentials["access_key_id"].asString + "%2F20260101%2Fus-east-1%2Fs3%2Faws4_request" +
        "&X-Amz-Security-Token=" + credentials["session_token"].asString
    http.newCall(Request.Builder().url(url).put(file.toRequestBody()).build()).execute().close()
    call(auth, "POST", "api/v1/tasks/${task["task_id"].asInt}/start", "{}")
    return task
}

/** Writes a 400 x 200 PNG picture to [file]: its left half blue, a red square (250..350, 50..150) on the white right half. */
fun writeTwoColourPicture(file: File) {
    val picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
    for (y in 0 until 200) for (x in 0 until 400) picture.setPixel(x, y, if (x < 200) Color.BLUE else if (x in 250..350 && y in 50..150) Color.RED else Color.WHITE)
    file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
