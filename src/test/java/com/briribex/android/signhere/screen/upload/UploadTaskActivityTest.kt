/*
 * Runs the upload screen end to end against the backend rule's server. `uploadScreen` starts
 * `UploadTaskActivity` the way the app does and builds it from the recorded intent. The screen
 * then sends the file to storage with the task's grant and finishes, and the test checks toasts,
 * progress text, inbox categories and stored bytes. A socket URL system property points the app at
 * the server for each test and is cleared afterwards. Tasks and forms are created through
 * `ApiService` before the screen opens, so their upload grants come from the server.
 */
package com.briribex.android.signhere.screen.upload

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.amazonaws.http.HttpMethodName
import com.briribex.android.signhere.R
import com.briribex.android.signhere.SignedUpOnServer
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.https.HttpInboxData
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.screen.main.manager.S3TransferManager
import com.briribex.android.signhere.screen.member.IAPActivity
import com.briribex.android.signhere.screen.signreader.bean.OTPTaskInfo
import com.briribex.android.signhere.screen.signreader.bean.UserWidgetsInfo
import com.briribex.android.signhere.screen.upload.UploadTaskActivity.UploadMode
import com.briribex.android.signhere.waitFor
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The upload screen against the server stand-in: the file goes to the presigned URL with its
 * progress shown, the task then stands as its mode says, and an upload that does not finish
 * leaves no task behind.
 */
@RunWith(RobolectricTestRunner::class)
class UploadTaskActivityTest {
    @get:Rule
    val backend = SignedUpOnServer()

    /**
     * The test file is written when the test instance is built, so every test starts with the same
     * bytes under the same name.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val pdf = "%PDF-1.4 signed lease".toByteArray()
    private val file = File(app.cacheDir, "Lease.pdf").apply { writeBytes(pdf) }

    /** The upload screen as [UploadTaskActivity.start] opens it, created and shown. */
    private fun uploadScreen(task: SignTaskBean?, mode: UploadMode, isNewTaskForm: Boolean = false): UploadTaskActivity {
        UploadTaskActivity.start(app, file.absolutePath, task, mode, isNewTaskForm)
        return Robolectric.buildActivity(UploadTaskActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Before
    fun socket() {
        // Set before each test, so every screen created in it reaches the server's socket.
        System.setProperty("signhere.socket.url", backend.server.socketUrl())
    }

    @After
    fun noSocket() {
        // Cleared so that tests outside this class do not inherit the URL.
        System.clearProperty("signhere.socket.url")
    }

    /**
     * Task ids in one inbox category, from the first page of 50.
     */
    private fun inbox(category: String) = ApiService.getService().tasks(category, 1, 50).blockingFirst().map { it.task_id }

    /**
     * Any failure to fetch the task counts as "does not exist".
     */
    private fun exists(taskId: Int) = runCatching { ApiService.getService().task(taskId).blockingFirst() }.isSuccess

    @Test
    fun aSelfSignedUploadStoresTheFileAndTheInboxShowsTheTaskCompleted() {
        // Built first so the home screen is alive to react when the upload finishes.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A task created with no signers, which starts in the draft category.
        val task = ApiService.createSignTask("Lease.pdf", listOf()).blockingFirst()
        assertTrue(task.task_id in inbox("draft"))

        val screen = uploadScreen(task, UploadMode.SELF_SIGNED)
        waitFor("the upload") { screen.isFinishing }

        assertEquals(app.getString(R.string.n_sending, "100%"), screen.findViewById<TextView>(R.id.id_send_tv).text.toString())
        assertEquals(app.getString(R.string.prompt_sending_succeed), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(task.task_id), inbox("completed"))
        // The home screen's inbox turns to its completed tab.
        assertEquals(2, home.findViewById<ViewPager>(R.id.id_inbox_viewpager).currentItem)
        // The completed copy's bucket, key and temporary credentials. A GET is presigned with them
        // and the downloaded bytes must equal the original file.
        val stored = HttpInboxData.getSignAndSendTask(task.task_id).blockingFirst().download_infos!!.completed!!
        val url = stored.credential.credentials.let {
            S3TransferManager.presign(HttpMethodName.GET, it.access_key_id, it.secret_access_key, it.session_token, stored.bucket_name, stored.object_key)
        }
        assertArrayEquals(pdf, S3TransferManager.client.newCall(Request.Builder().url(url).build()).execute().body!!.bytes())
    }

    @Test
    fun aCancelledOrFailedUploadLeavesNoTaskBehind() {
        val cancelled = ApiService.createSignTask("Lease.pdf", listOf()).blockingFirst()
        val screen = uploadScreen(cancelled, UploadMode.SELF_SIGNED)
        // The close button cancels the upload while it is under way.
        screen.findViewById<TextView>(R.id.id_send_close).performClick()
        waitFor("the cancel") { screen.isFinishing }

        // A grant for another object: the storage refuses the file.
        val failed = ApiService.createSignTask("Lease.pdf", listOf()).blockingFirst()
        failed.upload_info!!.upload_info.object_key = "tasks/${cancelled.task_id}/signed.pdf"
        val failing = uploadScreen(failed, UploadMode.SELF_SIGNED)
        waitFor("the failed upload") { failing.isFinishing }

        assertEquals(app.getString(R.string.upload_error_file_upload_2), ShadowToast.getTextOfLatestToast())
        // The failed task is deleted asynchronously, so the test polls for its absence.
        waitFor("the failed task's deletion") { !exists(failed.task_id) }
        // Both uploads that did not finish leave nothing, in any category.
        assertTrue(!exists(cancelled.task_id) && inbox("draft").isEmpty() && inbox("completed").isEmpty())
    }

    @Test
    fun aSentFormIsStartedUntilTheFreePlansMonthlyLimitThenTheUpgradeIsOffered() {
        // A form for one recipient with the OTP options off, unwrapped from the server's reply.
        fun newForm() = ApiService.createForm("Lease.pdf", false,
            mutableListOf(UserWidgetsInfo("bob@example.org", "Bob", null, null, null)),
            OTPTaskInfo(false, false, 0, false, "")).blockingFirst().data!!

        // The first three forms of the month are accepted and go to waiting_for_others.
        repeat(3) {
            val form = newForm()
            val screen = uploadScreen(form, UploadMode.CREATE_FORM_EMAIL, isNewTaskForm = true)
            waitFor("the form sent") { screen.isFinishing }
            assertEquals(app.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast())
            assertTrue(form.task_id in inbox("waiting_for_others"))
        }

        // The fourth form is refused. Its task stays a draft and the screen offers an upgrade
        // instead of finishing.
        val refused = newForm()
        val screen = uploadScreen(refused, UploadMode.CREATE_FORM_EMAIL, isNewTaskForm = true)
        // Captured inside the polling lambda so the dialog found there can be clicked afterwards.
        var dialog: DialogFragment? = null
        waitFor("the upgrade offer") {
            dialog = screen.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull()
            dialog != null
        }
        assertEquals(app.getString(R.string.upload_error_file_upload_2), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(refused.task_id), inbox("draft"))

        (dialog!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the plans") { screen.isFinishing }
        // Accepting the upgrade offer starts the plans screen.
        assertEquals(IAPActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
