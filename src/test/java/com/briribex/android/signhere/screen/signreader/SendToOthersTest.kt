package com.briribex.android.signhere.screen.signreader

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.SignedUpOnServer
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.screen.main.fragment.inbox.InboxTaskFragment
import com.briribex.android.signhere.screen.main.fragment.inbox.adapter.InboxListAdapter
import com.briribex.android.signhere.screen.main.fragment.inbox.adapter.InboxThumbAdapter
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity
import com.briribex.android.signhere.screen.signingtask.widget.AddSignersView
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.screen.template.fragment.TemplateFragment
import com.briribex.android.signhere.screen.template.activity.TemplateActivity
import com.briribex.android.signhere.screen.upload.UploadTaskActivity
import com.briribex.android.signhere.waitFor
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.document.KMPDFLicenceTest
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.sdkwrapper.SignHereMode
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/**
 * Sending to others and templates, from the signing-task screen that the home menus open on a
 * chosen file: signers added, fields placed for them in the reader, the review, the upload; then
 * the signer signed in on the app finds the task waiting for them.
 */
@RunWith(RobolectricTestRunner::class)
class SendToOthersTest {
    @get:Rule
    val backend = SignedUpOnServer()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var pdf: File

    @Before
    fun document() {
        KMPDFLicenceTest.passLicenceCheck()
        pdf = KMPDFLicenceTest.writePdf(app.cacheDir)
        System.setProperty("signhere.socket.url", backend.server.socketUrl())
    }

    @After
    fun noSocket() {
        System.clearProperty("signhere.socket.url")
    }

    /** The screen the app started last, created and shown. */
    private fun next(): Activity {
        var intent: Intent? = null
        waitFor("a screen to start") { intent = shadowOf(app).nextStartedActivity; intent != null }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().visible().get()
    }

    private fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The signers page of the signing-task screen: each signer added through "Add others", then Next. */
    private fun addSigners(screen: SigningTaskActivity, vararg signers: Pair<String, String>) {
        val view = screen.findViewById<AddSignersView>(R.id.id_signing_addSignsView)
        waitFor("the signers page") { view.visibility == View.VISIBLE }
        for ((name, email) in signers) {
            val before = ShadowPopupMenu.getLatestPopupMenu()
            // the first tap also fetches the plan's limits, and the menu opens once they are known
            waitFor("the add menu") {
                ShadowPopupMenu.getLatestPopupMenu().let { it != before && shadowOf(it).isShowing }
                    || false.also { view.findViewById<View>(R.id.id_sign_signer_add_other_btn).performClick() }
            }
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_add_name))
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.id_dialog_setSigner_name)!!.setText(name)
            dialog.findViewById<EditText>(R.id.id_dialog_setSigner_email)!!.setText(email)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
    }

    /** The reader, once its first page shows. */
    private fun reader(): SignReaderActivity {
        val reader = next() as SignReaderActivity
        waitFor("the first page") { (reader.readerView.getChild(0) as? KMPDFPageView)?.annotations != null }
        return reader
    }

    private fun fields(reader: SignReaderActivity): List<KMPDFWidget> =
        reader.getKmpdfDocument()!!.pageAtIndex(0).annotations.orEmpty().filterIsInstance<KMPDFWidget>()

    /** The signer at [index] chosen in the toolbar's list, then a field placed for them with the bottom bar's tool. */
    private fun placeField(reader: SignReaderActivity, index: Int, tool: Int = R.id.toolbar_add_signreader_rl) {
        reader.toolBarView!!.setCurrentSigner(reader.toolBarView!!.getSignerList()[index])
        reader.tap(tool)
    }

    /** The review's Send, then the upload screen until it is done. */
    private fun reviewAndSend(reader: SignReaderActivity) {
        reader.tap(R.id.reader_complete)
        val review = reader.supportFragmentManager.findFragmentByTag("ReviewFragment") as DialogFragment
        review.dialog!!.findViewById<EditText>(R.id.messageInput).setText("Please sign")
        review.dialog!!.findViewById<View>(R.id.submitButton).performClick()
        upload()
    }

    /** The signing-task screen as the home menus open it on the chosen file, once it shows the document. */
    private fun signingPage(open: SigningTaskActivity.OpenType): SigningTaskActivity {
        SigningTaskActivity.start(app, pdf.path, open)
        val signing = next() as SigningTaskActivity
        waitFor("the document") { signing.findViewById<RecyclerView>(R.id.id_signing_doc_recycleView).adapter != null }
        return signing
    }

    private fun upload() {
        val upload = next() as UploadTaskActivity
        waitFor("the upload") { upload.isFinishing }
    }

    private fun tasks(category: String): List<SignTaskBean> = ApiService.getService().tasks(category, 1, 50).blockingFirst()

    /** Home's inbox, once shown, on its tab [page]. */
    private fun inbox(home: MainActivity, page: Int): InboxTaskFragment {
        var inbox: InboxTaskFragment? = null
        waitFor("the inbox") { inbox = home.supportFragmentManager.fragments.filterIsInstance<InboxTaskFragment>().firstOrNull(); inbox?.view != null }
        inbox!!.requireView().findViewById<ViewPager>(R.id.id_inbox_viewpager).currentItem = page
        return inbox!!
    }

    /** The names that [inbox]'s tab [type] lists. */
    private fun listed(inbox: InboxTaskFragment, type: String): List<String?> {
        val list = inbox.childFragmentManager.fragments.firstOrNull { it.arguments?.getString("inbox type") == type }
            ?.view?.findViewById<RecyclerView>(R.id.id_inbox_recyler)
        return when (val adapter = list?.adapter) {
            is InboxListAdapter -> adapter.signTasks
            is InboxThumbAdapter -> adapter.signTasks
            else -> emptyList()
        }.map { it.file_name }
    }

    /** Bob signs up on the app and opens his inbox: the names on its "waiting for me" tab. */
    private fun bobsInbox(): List<String?> {
        ApiClient.createRegisterObservable("Bob", "bob@example.org", "secret1").blockingFirst()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val inbox = inbox(controller.get(), 0)
        var names = listOf<String?>()
        waitFor("the waiting task") { names = listed(inbox, "inbox me"); names.isNotEmpty() }
        controller.pause().stop().destroy() // home's socket closes with it
        return names
    }

    @Test
    fun aFormSentToBobWaitsForHimInHisInbox() {
        // Ann's home, on its drafts tab, behind the sending screens; its socket passes an event on
        // 6 s after the one before (the join's), so that the form's creation refreshes its lists as by hand
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val inbox = inbox(home.get(), 3)
        Thread.sleep(6500)
        home.pause().stop()
        val signing = signingPage(SigningTaskActivity.OpenType.SIGN_OTHER_OPEN)
        signing.findViewById<EditText>(R.id.id_sign_filename_et).setText("Lease")
        signing.tap(R.id.id_signing_signer_next_btn)
        addSigners(signing, "Bob" to "bob@example.org", "Cy" to "cy@example.org")
        signing.tap(R.id.id_signing_signer_next_btn)

        val reader = reader()
        assertEquals(SignHereMode.CREATE_FORM, reader.signHereMode)
        placeField(reader, 0)
        // Cy has no field yet: the form is not sent
        reader.tap(R.id.reader_complete)
        assertEquals(null, reader.supportFragmentManager.findFragmentByTag("ReviewFragment"))
        placeField(reader, 1, R.id.toolbar_text_signreader_rl)
        val (bobs, cys) = fields(reader)
        assertEquals(reader.toolBarView!!.getSignerList().map { it.color or (0xFF shl 24) },
            listOf(bobs, cys).map { com.briribex.sdkwrapper.WidgetHelper.getBackgroundColor(it) or (0xFF shl 24) })
        reviewAndSend(reader)

        val sent = tasks("waiting_for_others").single()
        assertEquals("Lease", sent.file_name)
        assertEquals(listOf("bob@example.org", "cy@example.org"), sent.stages!!.map { it.email })
        assertEquals(listOf(listOf(bobs.fieldName), listOf(cys.fieldName)), sent.stages!!.map { it.pdf_object_info })
        assertEquals(listOf("signature", "textfield"), sent.stages!!.map { it.xfdf_info!!.single().field_type })
        // back home, the form (made as a draft, then started) waits for others and has left the drafts tab
        home.restart().resume()
        waitFor("home's lists") { listed(inbox, "inbox draft").isEmpty() && listed(inbox, "inbox others") == listOf("Lease") }
        home.pause().stop().destroy()
        assertEquals(listOf("Lease"), bobsInbox())
    }

    @Test
    fun aDraftIsKeptThenOpenedFromTheDraftsAndSent() {
        val signing = signingPage(SigningTaskActivity.OpenType.SIGN_OTHER_OPEN)
        signing.findViewById<EditText>(R.id.id_sign_filename_et).setText("Lease")
        signing.tap(R.id.id_signing_signer_next_btn)
        addSigners(signing, "Bob" to "bob@example.org")
        signing.tap(R.id.id_signing_signer_next_btn)
        val reader = reader()
        placeField(reader, 0)

        // Back offers the draft
        reader.onBackPressed()
        val ask = reader.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog as AlertDialog
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        upload()
        val draft = tasks("draft").single()
        assertTrue(tasks("waiting_for_others").isEmpty())

        // From the drafts: the draft's file and signers open in the reader with Bob's field, then it is sent
        PDFOpenManager.openTask(app, draft, true)
        next() // the download
        val again = reader()
        assertEquals(SignHereMode.CREATE_FORM, again.signHereMode)
        assertEquals(listOf("bob@example.org"), again.toolBarView!!.getSignerList().map { it.email })
        assertEquals(1, fields(again).size)
        reviewAndSend(again)

        assertEquals(listOf(draft.task_id), tasks("waiting_for_others").map { it.task_id })
        assertEquals(listOf("Lease"), bobsInbox())
    }

    @Test
    fun blankDocumentBecomesATemplateThenATaskIsSentFromIt() {
        backend.server.setUserType("ann@example.org", "pro") // templates need a paid plan
        val signing = signingPage(SigningTaskActivity.OpenType.CREATE_TEMPLATE_OPEN)
        signing.findViewById<EditText>(R.id.id_sign_filename_et).setText("Lease")
        signing.tap(R.id.id_signing_signer_next_btn)
        waitFor("the roles") { signing.findViewById<AddSignersView>(R.id.id_signing_addSignsView).getSigners().size == 2 }
        signing.tap(R.id.id_signing_signer_next_btn)

        val reader = reader()
        assertEquals(SignReaderActivity.TemplateType.CREATE, reader.templateType)
        placeField(reader, 0)
        placeField(reader, 1, R.id.toolbar_text_signreader_rl)
        reader.tap(R.id.reader_complete)
        upload()
        val template = ApiService.getService().templates(null, null, 1, 50).blockingFirst().single()
        assertEquals(listOf("Lease", "Lease"), listOf(template.file_name, PDFOpenManager.fileName))
        assertEquals(2, template.stages!!.size)

        // Templates list: the template's tap checks it may be used, then fetches it and opens its signers page
        val templates = Robolectric.buildActivity(TemplateActivity::class.java).setup().visible().get()
        tapTheTemplate(templates)
        next() // the download
        val fromTemplate = next() as SigningTaskActivity
        val roles = fromTemplate.findViewById<AddSignersView>(R.id.id_signing_addSignsView)
        waitFor("the document") { fromTemplate.findViewById<RecyclerView>(R.id.id_signing_doc_recycleView).adapter != null }
        fromTemplate.tap(R.id.id_signing_signer_next_btn)
        waitFor("the roles") { roles.getSigners().size == 2 }
        roles.getSigners()[0].email = "bob@example.org"
        roles.getSigners()[1].email = "cy@example.org"
        fromTemplate.tap(R.id.id_signing_signer_next_btn)

        val sending = reader()
        assertEquals(SignReaderActivity.TemplateType.SIGN_TASK, sending.templateType)
        assertEquals(2, fields(sending).size)
        reviewAndSend(sending)

        val sent = tasks("waiting_for_others").single()
        assertEquals(template.template_id, sent.template_id)
        assertEquals(listOf("bob@example.org", "cy@example.org"), sent.stages!!.map { it.email })
        assertEquals(listOf("Lease"), bobsInbox())
    }

    @Test
    fun theFreePlanRefusesAFourthSigner() {
        val signing = signingPage(SigningTaskActivity.OpenType.SIGN_OTHER_OPEN)
        signing.tap(R.id.id_signing_signer_next_btn)
        addSigners(signing, "Bob" to "bob@example.org", "Cy" to "cy@example.org", "Di" to "di@example.org")
        val view = signing.findViewById<AddSignersView>(R.id.id_signing_addSignsView)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        view.findViewById<View>(R.id.id_sign_signer_add_other_btn).performClick()
        // the plan's limit is shown instead of the add menu
        waitFor("the limit's answer") { signing.supportFragmentManager.fragments.any { it is DialogFragment } }
        assertTrue(ShadowPopupMenu.getLatestPopupMenu() === menu)
        assertEquals(3, view.getSigners().size)
    }
}

/**
 * A tap on the one template of [templates]' list, on its "all" page once the loaded tags have rebuilt
 * the pager (a tap on a first page is lost with it), after the page's refresh as a pull ends.
 */
internal fun tapTheTemplate(templates: TemplateActivity) {
    var page: TemplateFragment? = null
    waitFor("the template list") { page = templates.supportFragmentManager.fragments.filterIsInstance<TemplateFragment>().firstOrNull { it.arguments?.getBoolean("isInit") == false }; page?.view != null }
    // the pull-down gesture: the page's own refresh listener, as the layout calls it at the end of a pull
    val pull = page!!.requireView().findViewById<SmartRefreshLayout>(R.id.id_base_template_refresh)
    (SmartRefreshLayout::class.java.getDeclaredField("mRefreshListener").apply { isAccessible = true }.get(pull) as OnRefreshListener).onRefresh(pull)
    val list = page!!.requireView().findViewById<RecyclerView>(R.id.id_base_template_recycler)
    waitFor("the template") { list.adapter!!.itemCount == 1 }
    list.measure(0, 0); list.layout(0, 0, 1000, 2000)
    list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
}
