/*
 * Runs the app's network code against a StubServer started on a free port for each test. The
 * signhere.api.url system property points the app's clients at it, and stop() clears the property
 * so no later test reaches a stopped server. Each test first signs a member up through ApiClient,
 * which leaves that member signed in, then exercises one path. The paths are email sign-in and its
 * error code, the paged inbox and its cache, the sign-out on a 401, and an upload followed by a
 * byte-for-byte download.
 */
package com.briribex.android.signhere.net.https

import android.app.Activity
import android.os.Looper
import com.briribex.android.signhere.net.responses.ResLogin
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.network.RetrofitUtil
import com.briribex.android.signhere.screen.main.manager.S3TransferManager
import com.briribex.android.signhere.screen.main.manager.UploadManager
import com.briribex.android.signhere.utils.sputils.SpUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The app's own network layer (ApiClient, ApiService, the paging tasks, RetrofitUtil, the upload
 * and transfer managers) against the backend stand-in, which `signhere.api.url` points at.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {
    private lateinit var server: StubServer

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, so the address is read from url() only after
        // start.
        server = StubServer.start(0)
        System.setProperty("signhere.api.url", server.url())
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("signhere.api.url")
    }

    private fun register() = ApiClient.createRegisterObservable("Ann", "ann@example.org", "secret1").blockingFirst()

    @Test
    fun registerThenSignInWithEmailAndAWrongPassword() {
        register()
        // Clearing the stored login first means the sign-in below is what fills it, not the
        // sign-up.
        SpUtils.instance.setLoginRes(null)

        val member = ApiClient.loginWithEmail("ann@example.org", "secret1", true).blockingFirst()
        assertEquals("Ann", member.name)
        assertNotNull(SpUtils.instance.loginRes?.access_token)
        assertEquals("ann@example.org", ApiService.fetchMemberInfo().blockingFirst().email)

        try {
            ApiClient.loginWithEmail("ann@example.org", "wrong!", false).blockingFirst()
            fail("a wrong password signs in")
        } catch (e: ApiException) {
            // SignInActivity shows its own "sign-in failed" text for this code.
            assertEquals(401001, e.errorCode)
        }
    }

    @Test
    fun theInboxPagingTaskPagesPastOnePage() {
        register()
        // Five more drafts than PAGE_SIZE fill the first page and leave five for a second page.
        repeat(PagedList.PAGE_SIZE + 5) {
            ApiService.getService().createForm(mapOf("file_name" to "doc$it.pdf", "stages" to emptyList<Any>())).blockingFirst()
        }
        val drafts = HttpInboxPagingTask(HttpInboxPagingTask.TaskType.DRAFT)

        // fetchPage(true) starts over and returns exactly one page. fetchPage(false) continues and
        // returns all items so far, and their distinct task ids must count every created draft, so
        // no page repeats or skips one.
        assertEquals(PagedList.PAGE_SIZE, drafts.fetchPage(true).blockingFirst().size)
        val all = drafts.fetchPage(false).blockingFirst()
        assertEquals(PagedList.PAGE_SIZE + 5, all.map { it.task_id }.toSet().size)
        // The fetched list is also what the task caches, and a summary is stored alongside it.
        assertEquals(all, drafts.loadCachedItems())
        assertNotNull(drafts.loadSummary())

        // another user on this device does not see Ann's counts
        ApiClient.createRegisterObservable("Bob", "bob@example.org", "secret1").blockingFirst()
        assertNull(drafts.loadSummary())
    }

    @Test
    fun a401SignsTheUserOutAndOpensSignIn() {
        register()
        // Storing a token the server does not know makes the next authorised call answer 401.
        SpUtils.instance.setLoginRes(ResLogin("Bearer", "no-longer-valid"))

        try {
            // Composing getThisIfUserTokenInvalid onto the call turns the 401 into an ApiException
            // with that code, clears the stored login and starts the sign-in screen; the lines
            // after check all three.
            ApiService.getUserTypeLimit().compose(RetrofitUtil.getThisIfUserTokenInvalid()).blockingFirst()
            fail("an invalid token is accepted")
        } catch (e: ApiException) {
            assertEquals(401, e.errorCode)
        }
        assertNull(SpUtils.instance.loginRes)
        // The start is read from the application, as no activity is open in this test.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("com.briribex.android.signhere.screen.member.SignInActivity", next.component?.className)
    }

    @Test
    fun aFileUploadedThroughUploadManagerComesBackByteForByte() {
        register()
        val task = ApiService.getService().createForm(mapOf("file_name" to "a.pdf", "stages" to emptyList<Any>())).blockingFirst().data!!
        val original = task.upload_infos!!.original
        // (it * 31).toByte() keeps the low 8 bits, so byte 9 is 279 - 256 = 23. Neighbouring bytes
        // always differ by 31, so a shifted or truncated copy fails the comparison.
        val bytes = ByteArray(70_000) { (it * 31).toByte() }
        val file = File.createTempFile("upload", ".pdf").apply { writeBytes(bytes) }

        val uploaded = CompletableFuture<Unit>()
        val info = original.upload_info
        // The upload uses the credentials, bucket and key the server gave for the task's original
        // file, with the mission id passed as a string. Its context is an activity that is built
        // but not set up.
        UploadManager(Robolectric.buildActivity(Activity::class.java).get(), original.mission_id.toString(),
            info.credential.credentials.access_key_id, info.credential.credentials.secret_access_key,
            info.credential.credentials.session_token, info.bucket_name, info.object_key
        ).upload(file, object : UploadManager.UploadListener {
            override fun onProgress(uploaded: Long, total: Long) {}
            override fun onSuccess() { uploaded.complete(Unit) }
            override fun onFailure(t: Throwable) { uploaded.completeExceptionally(t) }
        })
        // get waits up to 10 s. A failure passed to onFailure is rethrown wrapped in an
        // ExecutionException, and a late upload throws a TimeoutException.
        uploaded.get(10, TimeUnit.SECONDS)

        // The download uses the credentials from the task's download infos, so the stored object
        // is read back through its own grant rather than the upload's.
        val stored = ApiService.getService().taskDownloadInfos(task.task_id, false).blockingFirst().download_infos!!.original!!
        var downloaded: File? = null
        S3TransferManager(RuntimeEnvironment.getApplication(), stored.credential.credentials.access_key_id,
            stored.credential.credentials.secret_access_key, stored.credential.credentials.session_token,
            stored.bucket_name, stored.object_key
        ).download(Files.createTempDirectory("dl").toFile(), "a.pdf", object : S3TransferManager.TransferListener {
            override fun onProgress(current: Long, total: Long) {}
            override fun onComplete(isSuccess: Boolean, file: File?) {
                // A failed download fails the test inside this callback.
                assertTrue(isSuccess)
                downloaded = file
            }
        })
        // The download's completion is awaited by idling the main looper every 20 ms for up to 10
        // s. If onComplete never comes, downloaded stays null and the !! below fails.
        val until = System.currentTimeMillis() + 10_000
        while (downloaded == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertArrayEquals(bytes, downloaded!!.readBytes())
    }
}
