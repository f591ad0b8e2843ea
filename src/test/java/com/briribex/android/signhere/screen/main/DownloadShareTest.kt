package com.briribex.android.signhere.screen.main

import android.content.Intent
import android.os.Looper
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.sendTask
import com.briribex.android.signhere.utils.sputils.SpUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.io.File
import java.time.Duration

/** Opening a task from the lists: DownloadActivity fetches its file from the server stand-in and opens the reader on it. */
@RunWith(RobolectricTestRunner::class)
class DownloadShareTest {
    private lateinit var server: StubServer
    /**
     * The uploaded file's content; both tests compare the file the app writes with these bytes.
     */
    private val pdf = "%PDF-1.4 the contract".toByteArray()

    @Before
    fun start() {
        server = StubServer.start(0)
        // The properties aim the app's API and socket addresses at this test's server; stop()
        // clears them so later tests do not inherit them.
        System.setProperty("signhere.api.url", server.url())
        System.setProperty("signhere.socket.url", server.socketUrl())
    }

    @After
    fun stop() {
        // The server is stopped before the properties are cleared, so nothing keeps pointing at a
        // live server.
        server.stop()
        System.clearProperty("signhere.api.url")
        System.clearProperty("signhere.socket.url")
    }

    /** Ann's task to Bob, its file uploaded through the presigned URL, then started; returns its id. */
    private fun sendTask(): Int {
        // Reads the login stored by the registration call, so it must run after
        // createRegisterObservable.
        val auth = SpUtils.instance.getAuthorizationHeader(SpUtils.instance.loginRes)
        // One stage, for Bob; the task_id field of the server's answer is the task's id.
        return server.sendTask(auth, """{"file_name":"Contract.pdf","stages":[{"email":"bob@example.org"}]}""", pdf)["task_id"].asInt
    }

    @Test
    fun openingATaskDownloadsItsFileAndOpensTheReaderOnIt() {
        ApiClient.createRegisterObservable("Ann", "ann@example.org", "secret1").blockingFirst()
        val taskId = sendTask()
        val app = shadowOf(RuntimeEnvironment.getApplication())

        PDFOpenManager.getInstance().openTask(RuntimeEnvironment.getApplication(), SignTaskBean(task_id = taskId, file_name = "Contract.pdf"), false)
        // Robolectric records a started activity without launching it, so the test builds
        // DownloadActivity itself from that intent.
        val download = app.nextStartedActivity
        assertEquals(DownloadActivity::class.java.name, download.component?.className)
        Robolectric.buildActivity(DownloadActivity::class.java, download).setup()

        var reader: Intent? = null
        // Up to 500 rounds: 100 ms of looper time plus a 20 ms real sleep each. The rounds after
        // an intent arrives do nothing.
        repeat(500) {
            if (reader == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                reader = app.nextStartedActivity
                Thread.sleep(20)
            }
        }
        assertEquals(SignReaderActivity::class.java.name, reader?.component?.className)
        // The reader gets its file through the filePath extra; that file must hold exactly the
        // uploaded bytes.
        assertArrayEquals(pdf, File(reader!!.getStringExtra("filePath")!!).readBytes())
    }

    @Test
    fun sharingATaskWritesItsFile() {
        ApiClient.createRegisterObservable("Ann", "ann@example.org", "secret1").blockingFirst()
        val taskId = sendTask()
        // The path ShareActivity is told to write the task's file to, under cacheDir/share.
        val target = File(RuntimeEnvironment.getApplication().cacheDir, "share/Contract.pdf")
        // FileProvider keeps the folders of the first test's sandbox that used it; this one's differ
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val share = Robolectric.buildActivity(ShareActivity::class.java,
            ShareActivity.createIntent(RuntimeEnvironment.getApplication(), SignTaskBean(task_id = taskId, file_name = "Contract.pdf"), target.path)).setup()
        // Same bounds as above, waiting for ShareActivity to finish; the file is read only after
        // that.
        repeat(500) {
            if (!share.get().isFinishing) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
            }
        }
        assertArrayEquals(pdf, target.readBytes())
    }
}
