/*
 * Drives whole signing flows under Robolectric against the backend that the rule signs up. Each
 * test starts from the home screen or the templates list and follows the started intents into the
 * signing-task screen, the reader and the upload screen. It builds each next activity from the
 * intent the previous one started, then checks the server's inbox and stored files. The before and
 * after hooks pass the PDF licence check, point the socket URL property at the backend, clear
 * FileProvider's root cache and reset WidgetHelper, so no test inherits that static state.
 * Asynchronous work is awaited by polling with waitFor and idling the main looper, and stored
 * objects are read or written directly through presigned URLs built from each object's
 * credentials.
 */
package com.briribex.android.signhere.screen.signreader

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.amazonaws.http.HttpMethodName
import com.briribex.android.signhere.R
import com.briribex.android.signhere.SignedUpOnServer
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.https.HttpInboxData
import com.briribex.android.signhere.net.requestbody.ReqStampOrSignatureBody
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.screen.main.manager.S3TransferManager
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.upload.UploadTaskActivity
import com.briribex.android.signhere.waitFor
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfkit.document.KMPDFLicenceTest
import com.briribex.sdkwrapper.SignHereMode
import com.briribex.sdkwrapper.WidgetHelper
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.briribex.android.signhere.net.requestbody.ReqCreateTemplateBody
import com.briribex.android.signhere.net.responses.DownloadInfoBean
import com.briribex.android.signhere.screen.main.DownloadActivity
import com.briribex.android.signhere.screen.main.fragment.inbox.MainMenuDialogFragment
import com.briribex.android.signhere.screen.signreader.bean.UserWidgetsInfo
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.screen.template.activity.AddAttachActivity
import com.briribex.android.signhere.screen.template.activity.TemplateActivity
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.briribex.android.signhere.screen.member.KtSignEditActivity
import com.briribex.android.signhere.widget.EnterTextDialog
import com.briribex.android.signhere.screen.signreader.proxy.RemoteSignFormModeProxy
import com.briribex.android.signhere.screen.template.activity.CreateAttachActivity
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.junit.After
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
import java.io.File

/**
 * Signing on the device, from the signing-task screen's Next on a picked PDF through the signing
 * reader, its tools and the upload screen to a completed task on the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SignOnDeviceTest {
    @get:Rule
    val backend = SignedUpOnServer()

    /**
     * JUnit makes a new instance for each test, so this picks up the application that Robolectric
     * made for that test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun licence() {
        KMPDFLicenceTest.passLicenceCheck()
        // Read while the app connects its socket, so it must be set before any activity is built
        // and cleared after each test.
        System.setProperty("signhere.socket.url", backend.server.socketUrl())
        // Also cleared before the test, since an earlier class may have shared files and left
        // roots for a different application's directories.
        noSharedRoots()
    }

    @After
    fun noSocket() {
        // Clears what the reader left in this static helper, so the next test's reader() wait
        // starts without it.
        WidgetHelper.reset()
        System.clearProperty("signhere.socket.url")
        noSharedRoots()
    }

    /**
     * FileProvider keeps the roots of the first app that shared, in a static cache; each test's app
     * has directories of its own, so a later test's shares (here or in an earlier class) would find no root.
     */
    private fun noSharedRoots() =
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

    /**
     * Runs every task already due on the paused main looper without advancing its clock; posts
     * from background threads count only once they arrive.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The activity that [from] started, created and shown. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // A start through the activity is recorded on its own shadow, and a start through the
        // application context on the app's shadow. Both calls consume the intent. If neither has
        // one, the non-null declared type makes this line fail.
        val intent: Intent = shadowOf(from).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        // Checked before building, so a wrong screen fails here with both class names instead of
        // failing later during setup.
        assertEquals(cls.name, intent.component?.className)
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // fully shown.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The signing-task screen on a picked PDF, as the home screen's add-document menu opens it. */
    private fun signingTask(home: Activity, open: SigningTaskActivity.OpenType): SigningTaskActivity {
        // The directory may not exist yet in a fresh cache, hence mkdirs before writePdf writes
        // the PDF into it.
        val pdf = KMPDFLicenceTest.writePdf(File(app.cacheDir, "picked").apply { mkdirs() })
        // Passing home means the start is recorded on home's shadow, or on the app's shadow, where
        // next() looks.
        SigningTaskActivity.start(home, pdf.path, open)
        return next(home, SigningTaskActivity::class.java).also {
            // The Next button is looked up only once it exists in the layout; the pages load
            // asynchronously.
            waitFor("the document's pages") { it.findViewById<View>(R.id.id_signing_signer_next_btn) != null }
        }
    }

    private fun reader(from: Activity): SignReaderActivity {
        val reader = next(from, SignReaderActivity::class.java)
        // Both conditions are needed: the helper must hold this reader's view, not an older one,
        // and the first page must have been added as a child.
        waitFor("the first page") { WidgetHelper.getReaderView() === reader.readerView && reader.readerView.getChild(0) != null }
        // Flushes what the first page's arrival posted before tools are tapped.
        idle()
        return reader
    }

    /**
     * Only page 0 is read, and only its form widgets; the !! assumes the reader has its document
     * open.
     */
    private fun widgets(reader: SignReaderActivity): List<KMPDFWidget> =
        reader.getKmpdfDocument()!!.pageAtIndex(0).annotations.filterIsInstance<KMPDFWidget>()

    private fun dialogs(host: AppCompatActivity): List<DialogFragment> {
        // Walks depth-first through child fragment managers, parent before children, because a
        // dialog may be hosted by a fragment rather than the activity.
        fun all(fragments: List<Fragment>): List<Fragment> = fragments.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        return all(host.supportFragmentManager.fragments).filterIsInstance<DialogFragment>()
    }

    private inline fun <reified T : DialogFragment> dialog(host: AppCompatActivity): T {
        // Idles first so pending fragment transactions and dialog shows have run.
        idle()
        // single() fails if no dialog of that type, or more than one, is showing, so helpers must
        // let earlier dialogs dismiss first.
        return dialogs(host).filterIsInstance<T>().single()
    }

    /**
     * Fails on the !! if the task has no download info or no completed file yet.
     */
    private fun storedFile(taskId: Int): ByteArray = stored(HttpInboxData.getSignAndSendTask(taskId).blockingFirst().download_infos!!.completed!!)

    /** The object that [at] names, fetched (GET) or, with [put], stored through its presigned URL. */
    private fun stored(at: DownloadInfoBean.DownloadBean, put: ByteArray? = null): ByteArray {
        // The URL is signed for one method with the object's temporary credentials, so the presign
        // and the request below must use the same method.
        val url = at.credential.credentials.let {
            S3TransferManager.presign(if (put == null) HttpMethodName.GET else HttpMethodName.PUT, it.access_key_id, it.secret_access_key, it.session_token, at.bucket_name, at.object_key)
        }
        // A GET sends no body; a PUT sends the given bytes, and its response body is returned but
        // the callers ignore it.
        return S3TransferManager.client.newCall(Request.Builder().url(url).method(if (put == null) "GET" else "PUT", put?.toRequestBody()).build()).execute().body!!.bytes()
    }

    /**
     * Reads the first page of up to 50 tasks of the category, blocking until the API answers.
     */
    private fun inbox(category: String) = ApiService.getService().tasks(category, 1, 50).blockingFirst()

    @Test
    fun signingMyselfEndsInACompletedTaskWithTheSignedFile() {
        // A saved signature must exist before the reader opens, so the picker has one to show in
        // its second image slot.
        ApiService.saveSignature(ReqStampOrSignatureBody().apply {
            // Only the category and file type are set beside the base64 image data; the boolean
            // argument is passed as false.
            file_type = "png"; category = "signature"
            raw = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg=="
        }, false).blockingFirst()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val signing = signingTask(home, SigningTaskActivity.OpenType.SIGN_SELF_OPEN)
        // In self-sign mode Next goes straight from the pages to the reader.
        signing.findViewById<View>(R.id.id_signing_signer_next_btn).performClick()
        // Peeking does not consume the start, so reader() can still take it through next().
        waitFor("the reader") { shadowOf(signing).peekNextStartedActivity() != null }
        val reader = reader(signing)
        assertEquals(SignHereMode.SELF_SIGN, reader.signHereMode)

        // A signature of my own from the picker, and today's date.
        reader.findViewById<View>(R.id.toolbar_add_signreader_rl).performClick()
        val picker = dialog<com.briribex.android.signhere.widget.SignListDialogFragment>(reader)
        // The saved signature loads asynchronously, so the test waits until its image is visible
        // before tapping it.
        waitFor("my signature") { picker.requireDialog().findViewById<View>(R.id.second_sign_image).visibility == View.VISIBLE }
        picker.requireDialog().findViewById<View>(R.id.second_sign_image).performClick()
        // The signature counts as placed only once a signature widget on page 0 reports that it is
        // signed.
        waitFor("the signature field") { widgets(reader).any { it is KMPDFSignatureWidget && it.isSigned } }
        reader.findViewById<View>(R.id.toolbar_mark_signreader_rl).performClick()
        val dates = dialog<com.briribex.android.signhere.widget.DateDialogFragment>(reader)
        // The regex checks for a four-digit year, then a two-digit month and a two-digit day
        // joined by hyphens, with anything allowed after.
        dates.requireDialog().findViewById<View>(R.id.id_dialog_format_typeThree).performClick()
        idle()
        // single() also proves the date tool added exactly one text widget.
        val date = widgets(reader).filterIsInstance<KMPDFTextWidget>().single()
        assertTrue(date.text.matches(Regex("\\d{4}-\\d\\d-\\d\\d.*")))

        // Complete, and the signed copy shared too.
        reader.findViewById<View>(R.id.reader_complete).performClick()
        val finish = dialog<com.briribex.android.signhere.widget.ReaderFinishEditDialogFragment>(reader)
        // The second icon of the finish dialog is the choice taken here, and its result is checked
        // below.
        finish.requireDialog().findViewById<View>(R.id.second_icon).performClick()
        // The upload screen may be started from the application context or from the reader, so
        // both shadows are peeked.
        waitFor("the upload screen") { shadowOf(app).peekNextStartedActivity() != null || shadowOf(reader).peekNextStartedActivity() != null }
        val upload = next(reader, UploadTaskActivity::class.java)
        // The upload screen finishes itself once the upload is done.
        waitFor("the upload") { upload.isFinishing }

        val task = inbox("completed").single()
        assertTrue(task.isCompleted)
        // KMPDFDocument opens a path, so the stored bytes are written to a cache file first.
        val saved = KMPDFDocument(app).apply { open(File(app.cacheDir, "stored.pdf").apply { writeBytes(storedFile(task.task_id)) }.path) }
        // The stored copy keeps both fields as widgets: the signature and the date.
        assertEquals(2, saved.pageAtIndex(0).annotations.filterIsInstance<KMPDFWidget>().size)
        // The shared copy is flattened: its signature and date are page content.
        val shared = shadowOf(upload).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val flat = File(app.cacheDir, "shared.pdf").apply {
            // The stream is a content URI, read through the resolver; this is the share that needs
            // the cleared FileProvider roots.
            writeBytes(app.contentResolver.openInputStream(shared.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.readBytes())
        }
        assertEquals(0, KMPDFDocument(app).apply { open(flat.path) }.pageAtIndex(0).annotations.size)
        // Home stays, on its inbox's completed tab.
        assertTrue(!home.isFinishing)
        // Index 2 of the inbox pager is the completed tab.
        assertEquals(2, home.findViewById<ViewPager>(R.id.id_inbox_viewpager).currentItem)
    }

    /** In person: the signing-task screen's signers page in the in-person mode, with [names] added by name, then Next. */
    private fun guestReader(home: Activity, vararg names: String): SignReaderActivity {
        // The document and signer names are entered in other-signer mode, and the in-person mode
        // is chosen on the signers page.
        val signing = signingTask(home, SigningTaskActivity.OpenType.SIGN_OTHER_OPEN)
        // The first Next moves from the pages to the signers page, where the mode chooser and the
        // add button live.
        signing.findViewById<View>(R.id.id_signing_signer_next_btn).performClick()
        signing.findViewById<View>(R.id.id_signing_toolbar_choose_cl).performClick()
        signing.findViewById<View>(R.id.id_signing_mode_guest).performClick()
        names.forEach { name ->
            signing.findViewById<View>(R.id.id_sign_signer_add_other_btn).performClick()
            // Acts as if the popup's add-by-name item had been chosen.
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.menu_add_name, 0)
            val enter = dialog<EnterTextDialog>(signing)
            enter.requireDialog().findViewById<EditText>(R.id.input_field).setText(name)
            (enter.requireDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Lets the dialog dismiss and the signer list update, so the next name's dialog() call
            // finds only its own EnterTextDialog.
            idle()
        }
        signing.findViewById<View>(R.id.id_signing_signer_next_btn).performClick()
        waitFor("the reader") { shadowOf(signing).peekNextStartedActivity() != null }
        // The mode is asserted here so every in-person test fails early if the signers page did
        // not switch modes.
        return reader(signing).also { assertEquals(SignHereMode.GUEST_SIGN, it.signHereMode) }
    }

    /** The current signer draws a signature in the editor that the reader's signature tool opens. */
    private fun drawSignature(reader: SignReaderActivity) {
        reader.findViewById<View>(R.id.toolbar_add_signreader_rl).performClick()
        // In the in-person mode the signature tool starts the editor for a result instead of
        // showing the picker.
        val started = shadowOf(reader).nextStartedActivityForResult
        // Robolectric tracks starts and starts for result in separate queues, so this drains the
        // same start from the other queue; later next() and peek calls then don't see the editor.
        shadowOf(reader).nextStartedActivity
        assertEquals(SignReaderActivity.REQUEST_GUEST_SIGNATURE, started.requestCode)
        // The editor is built from the started intent so it gets the extras that the reader sent.
        val editor = Robolectric.buildActivity(KtSignEditActivity::class.java, started.intent).setup().get()
        val pad = editor.findViewById<View>(R.id.id_edit_sign_signatureEditView)
        val t = SystemClock.uptimeMillis()
        // Down, move and up events at increasing times make one stroke on the pad, 20 ms apart.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 90f, 60f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 140f, 30f, 0))
        editor.findViewById<View>(R.id.id_edit_sign_done).performClick()
        waitFor("the signature") { editor.isFinishing }
        // Counted before the result is delivered, so the wait below looks for exactly one more
        // signed field, even when signatures already exist.
        val signed = widgets(reader).count { it is KMPDFSignatureWidget && it.isSigned }
        // Separately built activities don't pass results to each other, so the editor's result
        // code and intent are handed to the reader as the system would hand them.
        shadowOf(reader).receiveResult(started.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        waitFor("the signature field") { widgets(reader).count { it is KMPDFSignatureWidget && it.isSigned } == signed + 1 }
    }

    @Test
    fun signingInPersonEndsInACompletedTaskWithTheSignersFields() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reader = guestReader(home, "Bob")
        drawSignature(reader)
        reader.findViewById<View>(R.id.toolbar_mark_signreader_rl).performClick()
        dialog<com.briribex.android.signhere.widget.DateDialogFragment>(reader).requireDialog()
            .findViewById<View>(R.id.id_dialog_format_typeThree).performClick()
        idle()

        // With every signer signed, no finish dialog is handled: complete leads straight to the
        // upload screen.
        reader.findViewById<View>(R.id.reader_complete).performClick()
        waitFor("the upload screen") { shadowOf(app).peekNextStartedActivity() != null || shadowOf(reader).peekNextStartedActivity() != null }
        val upload = next(reader, UploadTaskActivity::class.java)
        waitFor("the upload") { upload.isFinishing }

        // The last toast must be the upload's success message.
        assertEquals(app.getString(R.string.upload_sign_task_success), ShadowToast.getTextOfLatestToast())
        val task = inbox("completed").single()
        assertTrue(task.isGuestTask && task.isCompleted)
        val saved = KMPDFDocument(app).apply { open(File(app.cacheDir, "stored.pdf").apply { writeBytes(storedFile(task.task_id)) }.path) }
        // The stored copy keeps the drawn signature and the date as two widgets.
        assertEquals(2, saved.pageAtIndex(0).annotations.filterIsInstance<KMPDFWidget>().size)
        assertEquals(2, home.findViewById<ViewPager>(R.id.id_inbox_viewpager).currentItem)
    }

    @Test
    fun anInPersonSigningIsNotSentUntilEverySignerHasSigned() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Two signers are added, but only the first draws a signature.
        val reader = guestReader(home, "Bob", "Carol")
        drawSignature(reader)

        reader.findViewById<View>(R.id.reader_complete).performClick()
        // Lets complete run its check and show its toast.
        idle()
        assertEquals(app.getString(R.string.consent_progress_not_finished), ShadowToast.getTextOfLatestToast())
        // Nothing was started, so no upload screen opened.
        assertEquals(null, shadowOf(reader).peekNextStartedActivity())
        // The server holds the task neither as completed nor as a draft.
        assertTrue(inbox("completed").isEmpty() && inbox("draft").isEmpty())
    }

    @Test
    fun aTemplateAsksItsSignersForTheAttachmentsOfItsRequestList() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Template creation mode: the signer added below is a role name.
        val signing = signingTask(home, SigningTaskActivity.OpenType.CREATE_TEMPLATE_OPEN)
        // This Next leads to the signers page, where no mode is chosen before adding the role.
        signing.findViewById<View>(R.id.id_signing_signer_next_btn).performClick()
        signing.findViewById<View>(R.id.id_sign_signer_add_other_btn).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.menu_add_name, 0)
        dialog<EnterTextDialog>(signing).apply {
            requireDialog().findViewById<EditText>(R.id.input_field).setText("Tenant")
            (requireDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Lets the name dialog dismiss and the role appear before Next.
        idle()
        signing.findViewById<View>(R.id.id_signing_signer_next_btn).performClick()
        waitFor("the reader") { shadowOf(signing).peekNextStartedActivity() != null }
        val reader = reader(signing)
        // The reader opens in template creation rather than in a signing mode.
        assertEquals(SignReaderActivity.TemplateType.CREATE, reader.templateType)

        // The toolbar's attachments open the request list, where a request is added by its name.
        reader.findViewById<View>(R.id.reader_attach_layout).performClick()
        val asking = next(reader, CreateAttachActivity::class.java)
        asking.findViewById<View>(R.id.id_create_attach_add).performClick()
        // The name dialog is shown asynchronously after the add tap.
        waitFor("the name dialog") { dialogs(asking).any { it is EnterTextDialog } }
        dialog<EnterTextDialog>(asking).apply {
            requireDialog().findViewById<EditText>(R.id.input_field).setText("ID card")
            (requireDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        idle()
        // Back returns to the reader, whose presenter holds the stages.
        asking.onBackPressed()
        // Each signer's stage asks for it.
        val stage = (reader.presenter.formToolPresenter as RemoteSignFormModeProxy).getStages().first { it.name == "Tenant" }
        assertEquals("ID card", stage.attachment_setting!!.single().file_name)
    }

    @Test
    fun inPersonFromATemplateEachSignerAddsTheAttachmentsOfTheirRole() {
        backend.server.setUserType("ann@example.org", "pro") // templates need a paid plan
        // The template (made in the app in SendToOthersTest), here through the server's API: its role asks for a required "ID card".
        val asking = listOf(UserWidgetsInfo("", "Tenant", listOf(), listOf(), listOf(ReqCreateTemplateBody.Attach("ID card", true))))
        // Creating the template returns upload info for its file.
        val made = ApiService.createTemplate(ReqCreateTemplateBody(0, "Lease", listOf(), asking)).blockingFirst()
        // Stores a PDF through the presigned PUT URL, so the template has a file for the app to
        // download.
        stored(made.upload_info!!.upload_info, KMPDFLicenceTest.writePdf(File(app.cacheDir, "template").apply { mkdirs() }).readBytes())

        // The templates list: the template tapped opens its signers page, where the signing is made in person.
        val templates = Robolectric.buildActivity(TemplateActivity::class.java).setup().visible().get()
        tapTheTemplate(templates)
        // The template tap starts the download screen through the application context, so next()
        // finds it on the app's shadow.
        waitFor("the download") { shadowOf(app).peekNextStartedActivity() != null }
        next(templates, DownloadActivity::class.java)
        // The download screen, once built, starts the signers page when its download ends.
        waitFor("the signers page") { shadowOf(app).peekNextStartedActivity() != null }
        val signing = next(templates, SigningTaskActivity::class.java)
        waitFor("the document's pages") { signing.findViewById<View>(R.id.id_signing_signer_next_btn) != null }
        // No names are added: the template's role supplies the signer before Next opens the
        // reader.
        signing.findViewById<View>(R.id.id_signing_signer_next_btn).performClick()
        signing.findViewById<View>(R.id.id_signing_toolbar_choose_cl).performClick()
        signing.findViewById<View>(R.id.id_signing_mode_guest).performClick()
        signing.findViewById<View>(R.id.id_signing_signer_next_btn).performClick()
        waitFor("the reader") { shadowOf(signing).peekNextStartedActivity() != null }
        val reader = reader(signing)
        assertEquals(SignHereMode.GUEST_SIGN, reader.signHereMode)

        // The toolbar's attachments: Tenant's request, where a picked PDF is added.
        reader.findViewById<View>(R.id.reader_attach_layout).performClick()
        // Lists the attachment requests of the template's role, one row per request.
        val adding = next(reader, AddAttachActivity::class.java)
        val slots = adding.findViewById<RecyclerView>(R.id.id_add_attach_list)
        // Row 0 must be the role's ID card request.
        assertEquals("ID card", slots.getChildAt(0).findViewById<TextView>(R.id.id_add_attach_item_name).text.toString())
        // Tapping the empty slot shows a menu whose browse item starts a file picker for a result.
        slots.getChildAt(0).findViewById<View>(R.id.id_add_attach_item_empty).performClick()
        dialog<MainMenuDialogFragment>(adding).requireView().findViewById<View>(R.id.id_menu_browse).performClick()
        val picker = shadowOf(adding).nextStartedActivityForResult
        // Drains the same start from the plain queue, as in drawSignature.
        shadowOf(adding).nextStartedActivity
        // Copied under a new name, overwriting any earlier copy, so the row can be checked by the
        // file name it shows.
        val picked = KMPDFLicenceTest.writePdf(File(app.cacheDir, "picked").apply { mkdirs() }).let { it.copyTo(File(it.parentFile, "passport.pdf"), true) }
        // The authority must match the provider declared in the manifest, since the provider info
        // is resolved from it.
        val authority = "com.briribex.android.signhere.fileprovider"
        // Registers the provider with Robolectric so getUriForFile works and the app can open the
        // returned URI through the content resolver.
        Robolectric.buildContentProvider(FileProvider::class.java).create(adding.packageManager.resolveContentProvider(authority, 0))
        // Hands back a content URI as a picker's OK result would.
        shadowOf(adding).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(adding, authority, picked)))
        // The row shows the file name once the app has read the picked URI.
        waitFor("the picked file") { slots.getChildAt(0).findViewById<TextView>(R.id.id_add_attach_item_pdf_name).text == "passport.pdf" }
        adding.onBackPressed()

        // Tenant signs; complete sends the signing with the file, which is stored with the completed task.
        drawSignature(reader)
        reader.findViewById<View>(R.id.reader_complete).performClick()
        waitFor("the upload screen") { shadowOf(app).peekNextStartedActivity() != null || shadowOf(reader).peekNextStartedActivity() != null }
        val upload = next(reader, UploadTaskActivity::class.java)
        waitFor("the upload") { upload.isFinishing }
        val task = inbox("completed").single()
        assertTrue(task.isGuestTask && task.isCompleted)
        // The completed task must carry exactly one attachment.
        val attachment = HttpInboxData.getSignAndSendTask(task.task_id).blockingFirst().attachments!!.single()
        assertEquals("passport.pdf", attachment.file_name)
        // The stored attachment must have the same bytes as the picked file.
        assertTrue(stored(attachment.download_infos!!.attachment!!).contentEquals(picked.readBytes()))
        // Closes the reader's document and resets PDFOpenManager's static state, so neither
        // carries into later tests.
        reader.getKmpdfDocument()?.close()
        PDFOpenManager.reset()
    }
}
