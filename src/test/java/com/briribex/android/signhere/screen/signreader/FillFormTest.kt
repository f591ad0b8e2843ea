/*
 * Robolectric tests of the signing reader, run against the server of the SignedUpOnServer rule.
 * form() writes a two-page PDF with three widgets at fixed page rects. send() posts a task through
 * the server's sendTask, with stages built from field names. openFromInbox() taps the first task
 * in an inbox tab and follows DownloadActivity into SignReaderActivity. tapField turns a page rect
 * into view coordinates and calls the reader's onSingleTapUp; fillText and the signature picker
 * fill fields from there. values(), recordedXfdf() and the task queries compare what the document
 * and the server hold. The tests cover passing a form on to a next signer, one-time passwords,
 * read-only reopening, a locked PDF, a profile value and a required attachment.
 */
package com.briribex.android.signhere.screen.signreader

import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.SignedUpOnServer
import com.briribex.android.signhere.call
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.screen.main.DownloadActivity
import com.briribex.android.signhere.screen.main.MoreInformationActivity
import com.briribex.android.signhere.screen.main.ShareActivity
import com.briribex.android.signhere.sendTask
import com.briribex.android.signhere.signUp
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.screen.main.fragment.inbox.InboxTaskFragment
import com.briribex.android.signhere.screen.member.KtSignEditActivity
import com.briribex.android.signhere.screen.member.OTPConfirmActivity
import com.briribex.android.signhere.screen.member.bean.OTPSettingBean
import com.briribex.android.signhere.screen.member.PassCodeActivity
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.sdkwrapper.PdfBasicInfoHelperTest
import com.briribex.android.signhere.waitFor
import com.briribex.android.signhere.widget.ProfileDialogFragment
import com.briribex.android.signhere.widget.ProfileEditText
import com.briribex.android.signhere.widget.SignListDialogFragment
import com.briribex.android.signhere.widget.SignatureEditView
import com.briribex.android.signhere.widget.numberkeyboard.ConFirmNumber
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import androidx.appcompat.app.AlertDialog
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget.PSOWidgetType
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfkit.document.KMPDFLicenceTest
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.sdkwrapper.SignHereMode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.utils.UserLimitInfoUtil
import org.robolectric.shadows.ShadowPopupMenu
import com.briribex.android.signhere.screen.upload.UploadTaskActivity
import com.briribex.android.signhere.screen.template.activity.AddAttachActivity
import com.briribex.android.signhere.screen.main.fragment.inbox.MainMenuDialogFragment
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import android.widget.Switch
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity
import com.briribex.android.signhere.screen.signingtask.widget.AddSignersView

/**
 * Bob sends Ann a form through the server stand-in's API; Ann, signed up in the app, opens it from
 * her inbox, fills and signs it in the signing reader and sends it.
 */
@RunWith(RobolectricTestRunner::class)
class FillFormTest {
    /**
     * Kotlin puts the annotation on the getter, because JUnit reads rules only from public fields
     * or methods. backend.server is used by the helpers below.
     */
    @get:Rule
    val backend = SignedUpOnServer()

    /**
     * Page-space rects: the text field is 200 x 40 at (100, 300). form() places a widget here and
     * tapField aims at its centre, so both must use the same values.
     */
    private val textRect = RectF(100f, 300f, 300f, 340f)
    /**
     * The signature field, 200 x 60 at (100, 100) on page 0.
     */
    private val signRect = RectF(100f, 100f, 300f, 160f)
    /**
     * The next signer's text field, 200 x 40 at (100, 500); it is left out of the first stage's
     * field list.
     */
    private val carolRect = RectF(100f, 500f, 300f, 540f)

    /**
     * lazy signs up the sender on first use, once per test instance. The value is the credential
     * that send and taskForBob pass to the server.
     */
    private val bob by lazy { backend.server.signUp("Bob", "bob@example.org") }

    /** The two-page PDF with the text fields "name" and "carol" and the signature field "sign" on page 0, as Bob's app places them. */
    private fun form(): ByteArray {
        // The licence check is passed before KMPDFDocument is used to write or edit the PDF.
        KMPDFLicenceTest.passLicenceCheck()
        val pdf = KMPDFLicenceTest.writePdf(RuntimeEnvironment.getApplication().cacheDir)
        KMPDFDocument(RuntimeEnvironment.getApplication()).apply {
            open(pdf.path)
            pageAtIndex(0).addFormWidget(PSOWidgetType.PSO_Widget_TextField).apply { setFieldName("name"); setRect(textRect) }
            pageAtIndex(0).addFormWidget(PSOWidgetType.PSO_Widget_SignatureFields).apply { setFieldName("sign"); setRect(signRect) }
            pageAtIndex(0).addFormWidget(PSOWidgetType.PSO_Widget_TextField).apply { setFieldName("carol"); setRect(carolRect) }
            // Saved and closed before reading, so the returned bytes contain the three new
            // widgets.
            save()
            close()
        }
        return pdf.readBytes()
    }

    /** Bob's task for Ann, then [next] if given: [file] uploaded through its presigned URL, then sent; Ann fills [fields] and adds the [attachments] asked. */
    private fun send(file: ByteArray, fields: List<String>, next: String = "", from: String = bob, to: String = "ann@example.org", attachments: String = "[]"): Int {
        // For fields ["name", "sign"] this gives
        // {"object_id":"name","page":0},{"object_id":"sign","page":0}. An empty list gives an
        // empty array.
        val xfdf = fields.joinToString(",") { """{"object_id":"$it","page":0}""" }
        // The same fields as quoted names, for example "name","sign".
        val names = fields.joinToString(",") { "\"$it\"" }
        // next is pasted raw after the first stage inside the stages array, so it must begin with
        // a comma, as the test's carol stage does. attachments is inserted as raw JSON too. The
        // result is the task_id of the server's answer.
        return backend.server.sendTask(from, """{"file_name":"Lease.pdf","stages":[{"email":"$to","name":"Ann",
            "pdf_object_info":[$names],"xfdf_info":[$xfdf],"attachment_setting":$attachments}$next]}""", file)["task_id"].asInt
    }

    /**
     * Reads the task with bob's credential; !! throws if the call returns null.
     */
    private fun taskForBob(id: Int) = backend.server.call(bob, "GET", "api/v1/tasks/$id")!!
    /**
     * Reads the task with the header of the login stored in SpUtils, so it shows the task as the
     * app's current member sees it.
     */
    private fun taskForAnn(id: Int) = backend.server.call(SpUtils.instance.getAuthorizationHeader(SpUtils.instance.loginRes), "GET", "api/v1/tasks/$id")!!

    /** A tap on [view]'s point ([x], [y]), as a finger gives it. */
    private fun tap(view: View, x: Float, y: Float, afterDown: () -> Unit = {}) {
        // Both events share downTime t, and the UP comes 50 ms later at the same point, so the
        // view sees one tap.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Runs between DOWN and UP, while the press is held.
        afterDown()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Runs the click handlers and anything else the tap posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** From the home screen, the first task of Ann's inbox tab [tab] tapped, downloaded, and opened in the reader. */
    private fun openFromInbox(tab: String = "inbox me", page: Int = 0): ActivityController<SignReaderActivity> {
        // Clears intents left over from earlier steps, so the waits below read only the starts
        // caused by this open.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        lateinit var list: RecyclerView
        // Checked again on every poll, because the inbox fragment, its pager page and the child
        // list appear only after loading. The tab is matched by the child fragment's "inbox type"
        // argument. The wait ends when exactly one row is laid out.
        waitFor("the task in the inbox") {
            val inbox = home.supportFragmentManager.fragments.filterIsInstance<InboxTaskFragment>().firstOrNull()
            // The pager is set to the tab's page on each poll, so the fragment for that tab gets
            // created.
            inbox?.view?.findViewById<ViewPager>(R.id.id_inbox_viewpager)?.currentItem = page
            val child = inbox?.childFragmentManager?.fragments?.firstOrNull { it.arguments?.getString("inbox type") == tab }
            child?.view?.findViewById<RecyclerView>(R.id.id_inbox_recyler)?.also { list = it }?.childCount == 1
        }
        val item = list.getChildAt(0)
        // item.left and item.top are relative to the list, which is the frame that
        // list.dispatchTouchEvent uses. The tap hits the row's centre.
        tap(list, item.left + item.width / 2f, item.top + item.height / 2f)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var started: Intent? = null
        // started keeps the first intent popped. If the condition is evaluated again, it does not
        // pop a second intent and lose the first.
        waitFor("the download") { (started ?: app.nextStartedActivity.also { started = it }) != null }
        assertEquals(DownloadActivity::class.java.name, started!!.component?.className)
        // The download screen is only built; what it starts next is read from the application's
        // queue.
        Robolectric.buildActivity(DownloadActivity::class.java, started).setup()
        // Reset, so that the second wait pops the reader's intent and not the download's.
        started = null
        waitFor("the reader") { (started ?: app.nextStartedActivity.also { started = it }) != null }
        assertEquals(SignReaderActivity::class.java.name, started!!.component?.className)
        // The controller is returned so tests can pause, resume and destroy the reader.
        return Robolectric.buildActivity(SignReaderActivity::class.java, started).setup()
    }

    /**
     * The counter text, in the form "signed / total", for example "1 / 2".
     */
    private fun SignReaderActivity.signed() = findViewById<TextView>(R.id.signed_tv).text.toString()

    private fun SignReaderActivity.pageView(): KMPDFPageView {
        // The page is ready once readerView's first child is a KMPDFPageView whose annotations
        // have loaded.
        waitFor("page 0") { (readerView.getChild(0) as? KMPDFPageView)?.annotations != null }
        return readerView.getChild(0) as KMPDFPageView
    }

    /** A tap on the field of page 0 at [rect] (page space), given to the reader as its gesture detector gives it. */
    private fun SignReaderActivity.tapField(rect: RectF) {
        val page = pageView()
        val size = readerView.getPageNoZoomSize(0)
        // convertRectFromPage maps the page-space rect into the page's unzoomed pixel size,
        // honouring crop mode.
        val r = readerView.kmpdfDocument.pageAtIndex(0).convertRectFromPage(readerView.isCropMode, size.width(), size.height(), rect)
        // The result is scaled by the view's scaleValue and offset by its position. For example, a
        // converted centre of (200, 320) on a page at left 0, top 40, with scale 1.5, gives x =
        // 300 and y = 520.
        val x = page.left + r.centerX() * page.scaleValue
        val y = page.top + r.centerY() * page.scaleValue
        // The tap goes straight to the reader's onSingleTapUp, not through touch dispatch, with
        // downTime 0.
        readerView.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The text field at [rect] filled with [text]: its menu's edit, then the input box. */
    private fun SignReaderActivity.fillText(rect: RectF, text: String) {
        tapField(rect)
        // The field's popup menu must be showing; !! throws if it is not.
        shownMenu()!!.contentView.findViewById<View>(R.id.edit).performClick()
        // The page view focuses an EditText for typing once edit is chosen.
        waitFor("the input box") { pageView().focusedChild is EditText }
        (pageView().focusedChild as EditText).apply { setText(text) }.clearFocus()
        // Clearing the focus ends the edit. Idling lets the reader store the text and update its
        // counter.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The values of page 0's fields in the reader's document: each text field's text, each signature field's state. */
    private fun SignReaderActivity.values(): List<Any?> = getKmpdfDocument()!!.pageAtIndex(0).annotations.orEmpty()
        .filterIsInstance<KMPDFWidget>().map { (it as? KMPDFTextWidget)?.text ?: (it as? KMPDFSignatureWidget)?.isSigned }

    /**
     * Null when no popup window was shown, or when the last one has closed.
     */
    private fun shownMenu(): PopupWindow? = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }

    private fun draw(pad: SignatureEditView) {
        val t = SystemClock.uptimeMillis()
        // One stroke from DOWN at (20, 20), through (90, 60), to UP at (140, 30), spread over 40
        // ms.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 90f, 60f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 140f, 30f, 0))
    }

    /** The values of Ann's fields that the server stand-in recorded, from the XFDF she sent. */
    private fun recordedXfdf(id: Int): String =
        String(Base64.decode(backend.server.filledValues(id).last().asString, Base64.DEFAULT))

    @Test
    fun aReceivedTaskIsFilledSignedAndSentFromTheInbox() {
        // The next signer's stage, with a leading comma because send() appends it after the first
        // stage. It owns only the field carol.
        val carol = """,{"email":"carol@example.org","name":"Carol","pdf_object_info":["carol"],"xfdf_info":[{"object_id":"carol","page":0}]}"""
        // Only name and sign belong to the first stage, so the reader counts two fields.
        val id = send(form(), listOf("name", "sign"), next = carol)
        val controller = openFromInbox()
        val reader = controller.get()
        assertEquals(SignHereMode.FILL_FORM, reader.signHereMode)
        // Only Ann's own fields count, and the form is not sent until they are all filled.
        waitFor("Ann's fields counted") { reader.signed() == "0 / 2" }
        // The pages button opens the overview of the document's pages.
        reader.findViewById<View>(R.id.toolbar_top_signreader_rl).performClick()
        assertEquals(2, reader.findViewById<RecyclerView>(R.id.pageview_rv).adapter!!.itemCount)
        // Completing early shows the not-finished toast. The server must have recorded no filled
        // values yet.
        reader.findViewById<View>(R.id.reader_complete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(reader.getString(R.string.consent_progress_not_finished), ShadowToast.getTextOfLatestToast())
        assertTrue(backend.server.filledValues(id).isEmpty)

        // The text field: its menu's edit opens the input box, and what is typed fills it.
        reader.fillText(textRect, "Ann Example")
        // Filling the text field counts one of the two fields.
        assertEquals("1 / 2", reader.signed())

        // The signature field: the picker, where a signature is drawn, then picked.
        reader.tapField(signRect)
        // The signature tap opens this picker, found by its tag; the cast throws if it is absent.
        val picker = reader.supportFragmentManager.findFragmentByTag("SignListDialogFragment") as SignListDialogFragment
        // first_sign_hint is tapped because no signature is saved yet; it starts the signature
        // editor for a result.
        picker.requireDialog().findViewById<View>(R.id.first_sign_hint).performClick()
        // Holds the intent and request code that the reader passed to startActivityForResult.
        val editorIntent = shadowOf(reader).nextStartedActivityForResult.intent
        val editor = Robolectric.buildActivity(KtSignEditActivity::class.java, editorIntent).setup().get()
        draw(editor.findViewById(R.id.id_edit_sign_signatureEditView))
        editor.findViewById<View>(R.id.id_edit_sign_done).performClick()
        // The editor finishes once its signature is saved.
        waitFor("the saved signature") { editor.isFinishing }
        // Takes the reader through onPause and onResume, as a return from the editor would. The
        // wait that follows expects the new signature in the picker, which is still open.
        controller.pause().resume()
        waitFor("the signature in the picker") { picker.requireDialog().findViewById<View>(R.id.first_sign_image).visibility == View.VISIBLE }
        // Picking the signature fills the signature field, which brings the count to two of two.
        picker.requireDialog().findViewById<View>(R.id.first_sign_image).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2 / 2", reader.signed())

        reader.findViewById<View>(R.id.reader_complete).performClick()
        // Completing with every field filled sends the form and finishes the reader.
        waitFor("the sent form") { reader.isFinishing }
        // The task moves on to Carol, who is asked to sign with the task's link; the server holds Ann's values, and only hers.
        assertEquals("waiting_for_others", taskForBob(id)["category"].asString)
        // The server mailed the next signer a sign request for this task, with a link carrying a
        // token.
        assertTrue(backend.server.outbox().any { it["to"].asString == "carol@example.org" && it["subject"].asString == "sign_request:$id"
            && it["link"].toString().contains("sign?token=") })
        val xfdf = recordedXfdf(id)
        // The XFDF the server recorded must leave out the next signer's field.
        assertFalse(xfdf, xfdf.contains("carol"))
        // The name field on page 0, with the typed value and the signature field marked as signed
        // with an appearance.
        assertTrue(xfdf, xfdf.contains("<field name=\"name\" page=\"0\""))
        assertTrue(xfdf, xfdf.contains("<value>Ann Example</value>"))
        assertTrue(xfdf, xfdf.contains("<field name=\"sign\"") && xfdf.contains("<value>signed</value><appearance"))

        // Carol opens the task with Ann's values and fills her field; the completed task's file holds both.
        ApiClient.createRegisterObservable("Carol", "carol@example.org", "secret1").blockingFirst()
        // The registration just above changes the app's member, so this inbox is the next
        // signer's.
        val second = openFromInbox().get()
        // Only the next signer's own field is counted.
        waitFor("Carol's field counted") { second.signed() == "0 / 1" }
        // take(2) are the first two widgets in page order, name and sign, carrying the first
        // signer's values.
        assertEquals(listOf("Ann Example", true), second.values().take(2))
        second.fillText(carolRect, "Carol Example")
        second.findViewById<View>(R.id.reader_complete).performClick()
        waitFor("the completed task") { second.isFinishing }
        // The completed tab is the pager's page 2. The completed file holds all three values.
        assertEquals(listOf("Ann Example", true, "Carol Example"), openFromInbox("inbox completed", 2).get().values())
    }

    @Test
    fun aFormSentByAMemberWithEmailedOneTimePasswordsRefusesAWrongCodeAndTakesTheMailedOne() {
        // Ann, whose settings send one-time passwords by e-mail, sends herself a form from a chosen PDF ("Add me", a text
        // field for her); the review opens with its one-time password switch on, from her settings.
        ApiService.saveOtpSetting(OTPSettingBean(false, 0, "", true, false, "")).blockingFirst()
        // The licence check must pass before the PDF is written and opened.
        KMPDFLicenceTest.passLicenceCheck()
        // The start comes from the application context, so next(null, ...) reads the application's
        // queue.
        SigningTaskActivity.start(RuntimeEnvironment.getApplication(), KMPDFLicenceTest.writePdf(RuntimeEnvironment.getApplication().cacheDir).path, SigningTaskActivity.OpenType.SIGN_OTHER_OPEN)
        val signing = next(null, SigningTaskActivity::class.java).get()
        // The document list gets its adapter once the PDF has opened.
        waitFor("the document") { signing.findViewById<RecyclerView>(R.id.id_signing_doc_recycleView).adapter != null }
        signing.findViewById<View>(R.id.id_signing_signer_next_btn).performClick()
        val signers = signing.findViewById<AddSignersView>(R.id.id_signing_addSignsView)
        // the first tap also fetches the plan's limits
        waitFor("Ann as the signer") { signers.getSigners().isNotEmpty() || false.also { signers.findViewById<View>(R.id.id_sign_signer_add_me_btn).performClick() } }
        signing.findViewById<View>(R.id.id_signing_signer_next_btn).performClick()
        val sending = next(signing, SignReaderActivity::class.java).get()
        // Waits until page 0 is drawn before using the toolbar.
        sending.pageView()
        // The text tool leaves one widget on page 0, whose rect is read next; single() fails
        // otherwise.
        sending.findViewById<View>(R.id.toolbar_text_signreader_rl).performClick()
        val field = sending.getKmpdfDocument()!!.pageAtIndex(0).annotations!!.single().rect
        sending.findViewById<View>(R.id.reader_complete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The review dialog fragment is found by its tag after complete.
        val review = (sending.supportFragmentManager.findFragmentByTag("ReviewFragment") as DialogFragment).requireDialog()
        // The switch is checked from the member's saved OTP setting once it loads.
        waitFor("her settings in the review") { review.findViewById<Switch>(R.id.needOtpSwitch).isChecked }
        review.findViewById<View>(R.id.submitButton).performClick()
        val upload = next(sending, UploadTaskActivity::class.java).get()
        // The upload screen finishes after sending the task.
        waitFor("the sent form") { upload.isFinishing }

        // Her turn, from the inbox: her field filled, complete asks for the code that the server mailed her.
        val reader = openFromInbox().get()
        // The same rect that the sending reader placed.
        reader.fillText(field, "Ann Example")
        reader.findViewById<View>(R.id.reader_complete).performClick()
        // Completing a task that needs a one-time password starts OTPConfirmActivity, not the
        // upload.
        val otp = next(reader, OTPConfirmActivity::class.java).get()
        val mail = backend.server.outbox().last { it["subject"].asString.startsWith("otp:") }
        // The mail's subject is "otp:" followed by the task id, and its token field is the code.
        val (id, code) = mail["subject"].asString.removePrefix("otp:").toInt() to mail["token"].asString
        assertEquals(View.INVISIBLE, otp.findViewById<View>(R.id.tvCheckErrorTitle).visibility)
        fun enter(digits: String) {
            // Each character minus '0' gives the digit that onNumberClick takes.
            digits.forEach { otp.onNumberClick(it - '0') }
            otp.onConfirm()
        }

        // Raises each digit by one, modulo 10, so every digit is wrong; for example "4095" becomes
        // "5106".
        enter(code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        // A refusal clears the entered numbers to null and shows the error title.
        waitFor("the refusal") { otp.findViewById<ConFirmNumber>(R.id.vConFirmNum).numbers == null }
        assertEquals(View.VISIBLE, otp.findViewById<View>(R.id.tvCheckErrorTitle).visibility)
        assertFalse(reader.isFinishing)
        // The wrong code left the task still waiting for this member.
        assertEquals("waiting_for_me", taskForAnn(id)["category"].asString)

        enter(code)
        waitFor("the completed task") { reader.isFinishing }
        // The right code finishes both the confirmation screen and the reader, and the task
        // becomes completed.
        assertTrue(otp.isFinishing)
        assertEquals("completed", taskForAnn(id)["category"].asString)
    }

    @Test
    fun aCompletedTaskReopensReadOnlyWithItsShareAndPrintMenu() {
        // No fields, so fillForm with no values completes the task straight away.
        val id = send(form(), listOf())
        ApiService.fillForm("$id", null, null, null).blockingFirst()
        // Completed tasks sit on page 2, the completed tab.
        val reader = openFromInbox("inbox completed", 2).get()
        assertEquals(SignHereMode.READ_ONLY, reader.signHereMode)
        assertEquals(SignReaderActivity.TemplateType.COMPLETED, reader.templateType)
        // A read-only reader has no complete button.
        assertEquals(View.GONE, reader.findViewById<View>(R.id.reader_complete).visibility)

        reader.findViewById<View>(R.id.reader_more).performClick()
        // The more button's popup must be showing; !! throws otherwise.
        val menu = shownMenu()!!.contentView
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.print_layout).visibility)
        menu.findViewById<View>(R.id.share_layout).performClick()
        val share = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, share.component?.className)
        // Share gets the reader's own task file path as its extra.
        assertEquals(reader.taskFilePath, share.getStringExtra("filePath"))
    }

    @Test
    fun ownTaskWaitingForOthersOpensReadOnlyWithItsInformation() {
        // Here the app's member sends the task and bob receives it, so it waits on others.
        send(form(), listOf(), from = SpUtils.instance.getAuthorizationHeader(SpUtils.instance.loginRes), to = "bob@example.org")
        // Tasks waiting for others sit on page 1, the others tab.
        val reader = openFromInbox("inbox others", 1).get()
        assertEquals(SignHereMode.READ_ONLY, reader.signHereMode)

        reader.findViewById<View>(R.id.reader_more).performClick()
        val menu = shownMenu()!!.contentView
        // This menu has no share entry at all.
        assertEquals(null, menu.findViewById<View>(R.id.share_layout))
        menu.findViewById<View>(R.id.info_layout).performClick()
        var started: Intent? = null
        // started keeps the popped intent, so a repeated evaluation does not lose it.
        waitFor("the task's page") { (started ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.also { started = it }) != null }
        assertEquals(MoreInformationActivity::class.java.name, started!!.component?.className)
    }

    @Test
    fun aLockedTaskOpensInTheReaderOnlyWithItsPassword() {
        KMPDFLicenceTest.passLicenceCheck()
        // A copy of the test PDF locked with the password "secret".
        val locked = PdfBasicInfoHelperTest.lockedPdf(RuntimeEnvironment.getApplication().cacheDir, "secret").readBytes()
        send(locked, listOf())
        val reader = openFromInbox().get()
        // The reader asks for the password through PassCodeActivity before it opens anything.
        val asked = shadowOf(reader).nextStartedActivityForResult
        assertEquals(PassCodeActivity.TYPE_READER, asked.requestCode)
        // No document is open while the password is unknown.
        assertEquals(null, reader.getKmpdfDocument())

        val passCode = Robolectric.buildActivity(PassCodeActivity::class.java, asked.intent).setup().get()
        fun enter(password: String) {
            // The DONE editor action submits the password the same way the keyboard does.
            passCode.findViewById<EditText>(R.id.id_passcode_input_pass).apply { setText(password) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
            shadowOf(Looper.getMainLooper()).idle()
        }
        enter("guess")
        // A wrong password shows the error toast and keeps the screen open.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_occur_text), ShadowToast.getTextOfLatestToast())
        assertFalse(passCode.isFinishing)

        enter("secret")
        // The right password brings up a warning, and its positive button closes the screen.
        val warning = passCode.supportFragmentManager.fragments.filterIsInstance<WarnDialogFragment>().single()
        (warning.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(passCode.isFinishing)
        // Hands the pass code screen's result back to the reader, which then opens the PDF.
        shadowOf(reader).receiveResult(asked.intent, shadowOf(passCode).resultCode, shadowOf(passCode).resultIntent)
        reader.pageView()
        assertEquals(2, reader.getKmpdfDocument()!!.pageCount)
    }

    @Test
    fun theSignerProfilesValueFillsATextFieldFromItsMenu() {
        // Sets the member's full name on the server before the form is opened.
        backend.server.call(SpUtils.instance.getAuthorizationHeader(SpUtils.instance.loginRes), "PUT", "api/v1/profile", """{"full_name":"Ann Example"}""")
        send(form(), listOf("name", "sign"))
        val reader = openFromInbox().get()
        waitFor("Ann's fields counted") { reader.signed() == "0 / 2" }
        reader.tapField(textRect)
        // The profile entry of the field's menu opens the profile dialog.
        shownMenu()!!.contentView.findViewById<View>(R.id.profile).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val profile = reader.supportFragmentManager.findFragmentByTag("ProfileDialogFragment") as ProfileDialogFragment
        val fullName = profile.requireDialog().findViewById<ProfileEditText>(R.id.fullNameField)
        // The dialog loads the profile, so the wait covers that load.
        waitFor("Ann's profile") { fullName.content == "Ann Example" }
        // Tapping the full name fills the tapped field with it and counts it.
        fullName.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1 / 2", reader.signed())
        assertEquals("Ann Example", reader.getKmpdfDocument()!!.pageAtIndex(0).annotations.filterIsInstance<KMPDFTextWidget>().single { it.fieldName == "name" }.text)
    }

    /** The activity that [from] (or the app, for a new task's start) started, created and shown. */
    private fun <T : Activity> next(from: Activity?, cls: Class<T>): ActivityController<T> {
        var started: Intent? = null
        // started keeps the first intent popped. With from null, the application's queue is read
        // instead of the activity's.
        waitFor(cls.simpleName) { (started ?: (from?.let { shadowOf(it).nextStartedActivity } ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).also { started = it }) != null }
        assertEquals(cls.name, started!!.component?.className)
        // setup() runs create, start, resume and the rest, so the returned activity is shown.
        return Robolectric.buildActivity(cls, started).setup()
    }

    @Test
    fun aRequiredAttachmentIsAddedFromAPickedFileStoredWithTheTaskAndOpensFromIt() {
        // One attachment slot, "ID card", with force true.
        val id = send(form(), listOf(), attachments = """[{"file_name":"ID card","force":true}]""")
        val filling = openFromInbox()
        val reader = filling.get()
        assertEquals(SignReaderActivity.TemplateType.ADD_SIGN, reader.templateType)
        // No fields, so the counter shows 0 / 0 but complete still needs the attachment.
        waitFor("the fields counted") { reader.signed() == "0 / 0" }
        reader.findViewById<View>(R.id.reader_complete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Completing without the attachment shows the assign-attachment toast and records nothing.
        assertEquals(reader.getString(R.string.assign_attachment), ShadowToast.getTextOfLatestToast())
        assertTrue(backend.server.filledValues(id).isEmpty)

        // The toolbar's attachments: the request's slot, its menu's browse, and a PDF picked there.
        reader.findViewById<View>(R.id.reader_attach_layout).performClick()
        val adding = next(reader, AddAttachActivity::class.java).get()
        val slots = adding.findViewById<RecyclerView>(R.id.id_add_attach_list)
        // The first slot carries the requested name.
        assertEquals("ID card", slots.getChildAt(0).findViewById<TextView>(R.id.id_add_attach_item_name).text.toString())
        slots.getChildAt(0).findViewById<View>(R.id.id_add_attach_item_empty).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Picking the empty slot opens the same menu dialog as home's "+", and browse is tapped
        // there.
        adding.supportFragmentManager.fragments.filterIsInstance<MainMenuDialogFragment>().single()
            .requireView().findViewById<View>(R.id.id_menu_browse).performClick()
        // Pops the picker's start for a result, for its intent.
        val picker = shadowOf(adding).nextStartedActivityForResult
        // Also pops the picker from the plain started-activity queue, so it is not read as a later
        // screen.
        shadowOf(adding).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Copied to passport.pdf, overwriting, so the slot shows that name.
        val picked = KMPDFLicenceTest.writePdf(File(RuntimeEnvironment.getApplication().cacheDir, "picked").apply { mkdirs() })
            .let { pdf -> pdf.copyTo(File(pdf.parentFile, "passport.pdf"), true) }
        // The authority must match the FileProvider in the manifest; resolveContentProvider looks
        // it up there.
        val authority = "com.briribex.android.signhere.fileprovider"
        Robolectric.buildContentProvider(FileProvider::class.java).create(adding.packageManager.resolveContentProvider(authority, 0))
        // A content URI for the file, as a document picker would return one.
        val uri = FileProvider.getUriForFile(adding, authority, picked)
        shadowOf(adding).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("the picked file") { slots.getChildAt(0).findViewById<TextView>(R.id.id_add_attach_item_pdf_name).text == "passport.pdf" }
        // Going back returns to the reader with the slot filled.
        adding.onBackPressed()

        // Complete: the form is sent with the file, which is uploaded to the slot that the answer gives.
        reader.findViewById<View>(R.id.reader_complete).performClick()
        val uploading = next(reader, UploadTaskActivity::class.java)
        val upload = uploading.get()
        // Both screens finish after the upload.
        waitFor("the upload") { upload.isFinishing && reader.isFinishing }
        val task = taskForBob(id)
        // Completing with the attachment closes the task for the sender.
        assertEquals("completed", task["category"].asString)
        val stored = task.getAsJsonArray("attachments").single().asJsonObject
        // The server keeps the picked file under its own name.
        assertEquals("passport.pdf", stored["file_name"].asString)

        // Ann's completed task lists it in the toolbar's attachments; picked, it is fetched and opens read only.
        val reading = openFromInbox("inbox completed", 2)
        // The completed task lists the attachment in the toolbar's popup menu.
        val completed = reading.get()
        completed.findViewById<View>(R.id.reader_attach_layout).performClick()
        // Performs the menu item with id 0, which fetches the attachment.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(0, 0)
        val download = next(completed, DownloadActivity::class.java)
        // The reader for the attachment follows the download screen.
        val viewing = next(completed, SignReaderActivity::class.java)
        val viewer = viewing.get()
        assertEquals(SignReaderActivity.TemplateType.ATTACH, viewer.templateType)
        assertEquals(SignHereMode.READ_ONLY, viewer.signHereMode)
        assertEquals("passport.pdf", viewer.findViewById<TextView>(R.id.pdf_title).text.toString())
        // The opened file has the same bytes as the picked one.
        assertTrue(File(viewer.taskFilePath!!).readBytes().contentEquals(picked.readBytes()))
        // Closes every document opened and destroys the controllers, so nothing stays open after
        // the test.
        listOf(viewer, completed, reader).forEach { it.getKmpdfDocument()?.close() }
        listOf(viewing, download, reading, uploading, filling).forEach { it.pause().stop().destroy() }
        // Resets PDFOpenManager and the saved limit info, both shared state that the test changed.
        PDFOpenManager.reset()
        UserLimitInfoUtil.saveLimitBean(null)
    }
}
