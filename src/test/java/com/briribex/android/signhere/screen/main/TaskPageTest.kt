package com.briribex.android.signhere.screen.main

import android.app.Activity
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.https.PagedList
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.screen.main.fragment.inbox.InboxTaskFragment
import com.briribex.android.signhere.screen.main.fragment.more.AuditTrailFragment
import com.briribex.android.signhere.screen.main.fragment.inbox.adapter.InboxListAdapter
import com.briribex.android.signhere.screen.main.fragment.inbox.adapter.InboxThumbAdapter
import com.briribex.android.signhere.screen.main.fragment.timeline.TimelineFragment
import com.briribex.android.signhere.screen.main.fragment.timeline.adapter.TimeLineAdapter
import com.briribex.android.signhere.call
import com.briribex.android.signhere.sendTask
import com.briribex.android.signhere.signUp
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.CommonEditText
import com.briribex.android.signhere.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import server.StubServer

/**
 * The task page (MoreInformationActivity) against the server stand-in, opened as the home screen
 * opens it (the timeline's more button): Bob sent Invoice.pdf to Ann, Carol and Dave in that order.
 */
@RunWith(RobolectricTestRunner::class)
class TaskPageTest {
    /**
     * A fresh server per test, so tasks and accounts never carry over.
     */
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start(0)
        System.setProperty("signhere.api.url", server.url())
        // signUp returns Bob's authorization, which sendTask uses. The stage order fixes the
        // signer order that later assertions check.
        server.sendTask(server.signUp("Bob", "bob@example.org"), """{"file_name":"Invoice.pdf","stages":[{"name":"Ann","email":"ann@example.org"},
            {"name":"Carol","email":"carol@example.org"},{"name":"Dave","email":"dave@example.org"}]}""")
        // Registered last, so the login the app keeps is Ann's when the screens are built.
        ApiClient.createRegisterObservable("Ann", "ann@example.org", "secret1").blockingFirst()
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("signhere.api.url")
    }

    /**
     * A RecyclerView binds rows only once measured and laid out. The 1000 x 4000 bounds give room
     * for the rows the tests ask for; a row outside them gives a null view holder.
     */
    private fun laidOut(list: RecyclerView): RecyclerView = list.apply { measure(0, 0); layout(0, 0, 1000, 4000) }

    /**
     * The first visible fragment of type T, or null while none is visible.
     */
    private inline fun <reified T : Fragment> MainActivity.fragment(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.isVisible }

    /** Home, the timeline, then the more button of [fileName]'s entry: the task page the app starts. */
    private fun taskPage(fileName: String = "Invoice.pdf"): MoreInformationActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Switches the home screen's bottom bar to the timeline.
        main.findViewById<View>(R.id.id_bottom_timeline).performClick()
        lateinit var timeline: RecyclerView
        // Waits until the timeline's adapter holds the named file; the list is kept in timeline
        // for the click below.
        waitFor("the timeline") {
            main.fragment<TimelineFragment>()?.view?.findViewById<RecyclerView>(R.id.id_timeline_recyler)
                ?.also { timeline = it }?.adapter?.let { list -> (list as TimeLineAdapter).beanList.any { it.file_name == fileName } } == true
        }
        val entry = (timeline.adapter as TimeLineAdapter).beanList.indexOfFirst { it.file_name == fileName }
        // The !! fails if the entry's row is not bound after layout.
        laidOut(timeline).findViewHolderForAdapterPosition(entry)!!.itemView.findViewById<View>(R.id.id_timeline_more).performClick()
        // peek leaves the intent queued, so nextStartedActivity below still returns it.
        waitFor("the task page") { shadowOf(main).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(MoreInformationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun theTaskPageListsEverySignerOfATaskWithThreeSigners() {
        val signers = laidOut(taskPage().findViewById(R.id.id_more_recycler))
        // Three rows, one per stage, once the page has loaded the task.
        waitFor("the signers") { signers.adapter!!.itemCount == 3 }
        val names = (0 until 3).map { signers.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.id_signer_name).text.toString() }
        // Rows are numbered from 1 in stage order; Ann, the logged-in user, shows as (Me).
        assertEquals(listOf("Signer 1: (Me)", "Signer 2: Carol", "Signer 3: Dave"), names)
    }

    @Test
    fun aReceiverHandsTheirTurnOnAndTheNewSignerFindsTheTask() {
        val page = taskPage()
        // Opens the page's popup menu; ShadowPopupMenu keeps the latest one for the next line.
        page.findViewById<View>(R.id.id_more_more_ll).performClick()
        // The menu's first item: "Hand on to someone else", for a task someone else sent.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(Menu.NONE, 0)
        val change: Activity = Robolectric.buildActivity(ChangeSignerByReceiverActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        assertEquals(false, change.isFinishing)
        // An address with a space must be refused with the invalid-recipient toast while the
        // screen stays open.
        change.findViewById<EditText>(R.id.id_receiver_change_email).setText("jonah west@example")
        change.findViewById<View>(R.id.id_receiver_change_send).performClick()
        // Runs the main looper so the click's toast is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(change.getString(R.string.invalid_recipient_err_msg), ShadowToast.getTextOfLatestToast())
        change.findViewById<EditText>(R.id.id_receiver_change_email).setText("eve@example.org")
        change.findViewById<View>(R.id.id_receiver_change_send).performClick()
        // The screen finishing is the sign that the hand-over to Eve was accepted.
        waitFor("the hand-over") { change.isFinishing }

        // Eve's registration replaces the stored login, so the MainActivity built next shows her
        // inbox.
        ApiClient.createRegisterObservable("Eve", "eve@example.org", "secret1").blockingFirst()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Reads the file names in the "inbox me" child list, whether its adapter is the list or
        // the thumbnail form. Before the list exists it gives an empty list.
        val waitingForEve = {
            val list = main.fragment<InboxTaskFragment>()?.childFragmentManager?.fragments
                ?.firstOrNull { it.arguments?.getString("inbox type") == "inbox me" }?.view?.findViewById<RecyclerView>(R.id.id_inbox_recyler)
            when (val adapter = list?.adapter) {
                is InboxListAdapter -> adapter.signTasks.map { it.file_name }
                is InboxThumbAdapter -> adapter.signTasks.map { it.file_name }
                else -> emptyList()
            }
        }
        // Eve's inbox must hold exactly this one task.
        waitFor("Eve's inbox") { waitingForEve() == listOf("Invoice.pdf") }
    }

    @Test
    fun theTaskPageAndTheHandOverKeepTheirTaskWhenTheScreenTurns() {
        val page = taskPage()
        // recreate() rebuilds the activity as a screen turn does; the rebuilt page must not
        // finish, so it still has its task.
        val turnedPage = Robolectric.buildActivity(MoreInformationActivity::class.java, page.intent).setup().recreate().get()
        assertEquals(false, turnedPage.isFinishing)
        page.findViewById<View>(R.id.id_more_more_ll).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(Menu.NONE, 0)
        // The same check for the hand-over screen, built from the intent the page's menu started.
        val change = Robolectric.buildActivity(ChangeSignerByReceiverActivity::class.java, shadowOf(page).nextStartedActivity).setup().recreate().get()
        assertEquals(false, change.isFinishing)
    }

    @Test
    fun theAuditTrailListsTheTasksEntriesPastTheTimelinesFirstPage() {
        val page = taskPage()
        // a page of newer tasks for Ann, each from its own sender (a free plan sends only a few)
        repeat(PagedList.PAGE_SIZE) {
            // Each new task goes to Ann, PAGE_SIZE of them in all, so Invoice.pdf falls past the
            // first page of her tasks.
            server.sendTask(server.signUp("Sender$it", "sender$it@example.org"), """{"file_name":"Note$it.pdf","stages":[{"name":"Ann","email":"ann@example.org"}]}""")
        }
        // Rebuilt from the same intent so its audit trail loads after the new tasks exist.
        val reopened = Robolectric.buildActivity(MoreInformationActivity::class.java, page.intent).setup().get()
        // Passes only if the audit trail's list reaches Invoice.pdf beyond that first page.
        waitFor("Invoice.pdf in its audit trail") {
            reopened.supportFragmentManager.fragments.filterIsInstance<AuditTrailFragment>().firstOrNull()?.view
                ?.findViewById<RecyclerView>(R.id.id_audit_recycler)?.adapter?.let { list -> (list as TimeLineAdapter).beanList.any { it.file_name == "Invoice.pdf" } } == true
        }
    }

    @Test
    fun theSenderReplacesTheSignerChosenFromTheList() {
        // Ann's own task, in order: Ben at his turn, Cara after him
        val ann = SpUtils.instance.getAuthorizationHeader(SpUtils.instance.loginRes)
        // The answer's task_id is used below to read the task back from the server.
        val sent = server.sendTask(ann, """{"file_name":"Order.pdf","stages":[{"name":"Ben","email":"ben@example.org"},{"name":"Cara","email":"cara@example.org"}]}""")
        val page = taskPage("Order.pdf")
        page.findViewById<View>(R.id.id_more_more_ll).performClick()
        // The menu's first item: "Replace a signer", for a task she sent.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(Menu.NONE, 0)
        // The activity is made visible before its list row is clicked.
        val change = Robolectric.buildActivity(ChangeSignerBySendActivity::class.java, shadowOf(page).nextStartedActivity).setup().visible().get()
        val list = change.findViewById<RecyclerView>(R.id.id_sender_change_signer_list)
        // Runs the looper so the list binds its rows.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Position 1 is the signer to replace; the expected list below shows it was Cara, after
        // Ben.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        change.findViewById<CommonEditText>(R.id.id_sender_change_signer_enter).setText("dan@example.org")
        change.findViewById<View>(R.id.id_sender_change_signer_send).performClick()
        waitFor("the replacement") { change.isFinishing }
        // The server's detail lists Ann, the sender, first and then the stages in order; Cara's
        // place must now be Dan's.
        val signers = server.call(ann, "GET", "api/v1/tasks/${sent["task_id"].asInt}")!!.getAsJsonArray("detail").map { it.asJsonObject["email"].asString }
        assertEquals(listOf("ann@example.org", "ben@example.org", "dan@example.org"), signers)
        // The open task page must refresh on its own. With no name given, the new signer is shown
        // by email.
        waitFor("the task page's new signer") {
            page.findViewById<RecyclerView>(R.id.id_more_recycler)?.let { laidOut(it).findViewHolderForAdapterPosition(1) }
                ?.itemView?.findViewById<TextView>(R.id.id_signer_name)?.text?.toString() == "Signer 2: dan@example.org"
        }
    }
}
