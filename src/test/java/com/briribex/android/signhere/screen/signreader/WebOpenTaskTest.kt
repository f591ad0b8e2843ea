/*
 * Checks that a task's share link opens in the app: a stub API server is started on a free port, a
 * sender signs up, sends a task with a one-time-password requirement and fetches its share link,
 * and the recipient registers through the app's client. The test then fires the link as a
 * browsable view intent and polls until PDFOpenManager holds that task for editing.
 */
package com.briribex.android.signhere.screen.signreader

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.briribex.android.signhere.call
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.screen.signreader.activity.WebOpenTaskActivity
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.sendTask
import com.briribex.android.signhere.signUp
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
    private var taskId = 0
    private lateinit var link: String

    @Before
    fun start() {
        // Port 0 lets the system choose a free port.
        server = StubServer.start(0)
        // The app's API client reads this property, so it must be set before the client is used
        // and cleared in stop().
        System.setProperty("signhere.api.url", server.url())
        val bob = server.signUp("Bob", "bob@example.org")
        // The single stage names the recipient, who registers below.
        taskId = server.sendTask(bob, """{"file_name":"Lease.pdf","stages":[{"email":"ann@example.org"}]}""")["task_id"].asInt
        server.call(bob, "PUT", "api/v1/tasks/$taskId/otp_setting", """{"need_otp_verify":true}""")
        link = server.call(bob, "GET", "api/v1/tasks/$taskId/share_link")!!.getAsJsonObject("data")["shareLink"].asString
        ApiClient.createRegisterObservable("Ann", "ann@example.org", "secret1").blockingFirst()
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("signhere.api.url")
    }

    /**
     * Polls up to 500 rounds, each advancing the main looper 100 ms and sleeping 20 ms for
     * background threads. It returns the last value even when done never held, so the caller's
     * assertions report the failure.
     */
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
        // Only WebOpenTaskActivity may resolve the browsable view of the link; single() fails on
        // zero matches or several.
        assertEquals(WebOpenTaskActivity::class.java.name, app.packageManager.queryIntentActivities(view, 0).single().activityInfo.name)
        Robolectric.buildActivity(WebOpenTaskActivity::class.java, view).setup()
        // pendingTask pairs the task with an edit flag; the !! fails if it was never set.
        val (task, isEdit) = waitFor({ PDFOpenManager.pendingTask }) { it?.first?.task_id == taskId }!!
        assertEquals(taskId, task.task_id)
        assertTrue(isEdit)
    }
}
