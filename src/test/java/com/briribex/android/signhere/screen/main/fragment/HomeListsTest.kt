/*
 * Drives MainActivity under Robolectric against a StubServer started for each test, checking that
 * the inbox tabs, search and timeline list the tasks seeded in start(). start() points the app's
 * API and socket URLs at that server through system properties, then seeds a task Bob sends to
 * Ann, one Ann sends to Bob and one unsent draft of Ann's. stop() clears those properties again.
 * Every check polls through waitFor, which advances the paused main looper so answers posted back
 * to the main thread get delivered. The checks read adapter data or rows that have been laid out,
 * rather than waiting on callbacks.
 */
package com.briribex.android.signhere.screen.main.fragment

import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.call
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.screen.main.fragment.inbox.InboxTaskFragment
import com.briribex.android.signhere.screen.main.fragment.inbox.adapter.InboxListAdapter
import com.briribex.android.signhere.screen.main.fragment.inbox.adapter.InboxThumbAdapter
import com.briribex.android.signhere.screen.main.fragment.search.SearchAdapter
import com.briribex.android.signhere.screen.main.fragment.search.SearchFragment
import com.briribex.android.signhere.screen.main.fragment.timeline.TimelineFragment
import com.briribex.android.signhere.screen.main.fragment.timeline.adapter.TimeLineAdapter
import com.briribex.android.signhere.sendTask
import com.briribex.android.signhere.signUp
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.google.android.material.tabs.TabLayout
import okhttp3.OkHttpClient
import okhttp3.Request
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

/**
 * The home screen against the server stand-in: Ann, signed up through the app, has a task from Bob
 * waiting for her, one of hers waiting for Bob, and a draft; the inbox tabs, search and timeline
 * of MainActivity list them.
 */
@RunWith(RobolectricTestRunner::class)
class HomeListsTest {
    /**
     * Recreated in start() for each test, so each test sees only the tasks it seeds.
     */
    private lateinit var server: StubServer
    /**
     * Plain client used to open the mailed confirmation link directly, outside the app's
     * ApiClient.
     */
    private val http = OkHttpClient()
    /**
     * Id of the task Ann sends to Bob; the deletion test deletes it by this id.
     */
    private var contract = 0
    /**
     * Id of Bob's task that waits for Ann; the search test fills it to complete it.
     */
    private var invoice = 0

    /** A task with one signer, its file uploaded through the presigned URL, then sent. */
    private fun send(auth: String, fileName: String, signer: String): Int =
        server.sendTask(auth, """{"file_name":"$fileName","stages":[{"email":"$signer"}]}""")["task_id"].asInt

    /**
     * Points the app at this test's server before the app's ApiClient is first called below;
     * stop() undoes the two properties.
     */
    @Before
    fun start() {
        // Started first, because its url() and socketUrl() feed the properties set next.
        server = StubServer.start(0)
        System.setProperty("signhere.api.url", server.url())
        System.setProperty("signhere.socket.url", server.socketUrl())
        // Bob is created directly on the server; the value signUp returns is passed to send as his
        // auth.
        val bob = server.signUp("Bob", "bob@example.org")
        invoice = send(bob, "Invoice.pdf", "ann@example.org")
        // Ann registers through the app's own call, and blockingFirst holds setup until it
        // completes, so SpUtils holds her login when it is read below.
        ApiClient.createRegisterObservable("Ann", "ann@example.org", "secret1").blockingFirst()
        // Ann confirms her e-mail: an unconfirmed account's home is locked behind the verify banner
        http.newCall(Request.Builder().url(server.outbox().last { it["to"].asString == "ann@example.org" }["link"].asString).build()).execute().close()
        // Header built from the login stored by the register call; the tests rebuild it the same
        // way whenever they act as Ann.
        val ann = SpUtils.instance.getAuthorizationHeader(SpUtils.instance.loginRes)
        // Sent to Bob, so it waits on him and lists under Ann's "inbox others" tab.
        contract = send(ann, "Contract.pdf", "bob@example.org")
        // Created with an empty stages list and never sent, so it stays a draft for the "inbox
        // draft" tab and the timeline's "Draft created" entry.
        server.call(ann, "POST", "api/v1/tasks", """{"file_name":"Lease.pdf","stages":[]}""")
    }

    @After
    fun stop() {
        // Clearing the properties after the stop keeps a later test class from reaching this
        // stopped server.
        server.stop()
        System.clearProperty("signhere.api.url")
        System.clearProperty("signhere.socket.url")
    }

    /**
     * setup() drives the activity through create, start and resume; its network loads still need
     * the looper run through waitFor.
     */
    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The home screen's fragment of type [T], once it is shown. */
    private inline fun <reified T : Fragment> MainActivity.shown(): T =
        waitFor({ supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.isVisible } }) { it != null }!!

    /** Runs the main looper, letting the server's answers arrive, until [done] holds. */
    private fun <T> waitFor(value: () -> T, done: (T) -> Boolean): T {
        // 500 rounds of 100 ms of looper time plus a 20 ms sleep: about 50 s of looper time and at
        // least 10 s of real time before giving up.
        repeat(500) {
            // idleFor moves the paused main looper's clock forward, running the posted and delayed
            // tasks that fall due, such as results delivered on the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val now = value()
            if (done(now)) return now
            // The real sleep lets background threads, such as HTTP calls, finish and post their
            // results back.
            Thread.sleep(20)
        }
        // On timeout, returns the last value without failing; the caller's assertion then reports
        // the mismatch.
        return value()
    }

    /**
     * Finds the child page whose "inbox type" argument matches [type] and reads the file names
     * from whichever adapter its RecyclerView uses, list or thumbnail. It waits for a non-empty
     * list, so a tab that stays empty yields an empty list after the full timeout.
     */
    private fun inboxNames(inbox: InboxTaskFragment, type: String): List<String?> {
        val tasks = {
            val list = inbox.childFragmentManager.fragments.firstOrNull { it.arguments?.getString("inbox type") == type }
                ?.view?.findViewById<RecyclerView>(R.id.id_inbox_recyler)
            when (val adapter = list?.adapter) {
                is InboxListAdapter -> adapter.signTasks
                is InboxThumbAdapter -> adapter.signTasks
                else -> emptyList()
            }
        }
        return waitFor({ tasks().map { it.file_name } }) { it.isNotEmpty() }
    }

    @Test
    fun inboxTabsListEachTabsTasks() {
        val inbox = home().shown<InboxTaskFragment>()
        // "inbox me" holds the tasks waiting on the user: only Bob's Invoice.pdf.
        assertEquals(listOf("Invoice.pdf"), inboxNames(inbox, "inbox me"))

        val pager = inbox.requireView().findViewById<ViewPager>(R.id.id_inbox_viewpager)
        // Selecting page 1 brings up the "inbox others" page, which is then found by its type
        // argument rather than by its position.
        pager.currentItem = 1
        assertEquals(listOf("Contract.pdf"), inboxNames(inbox, "inbox others"))
        pager.currentItem = 3
        assertEquals(listOf("Lease.pdf"), inboxNames(inbox, "inbox draft"))
    }

    @Test
    fun searchFindsByFileNameOrSignerAndTimelineListsTheEntries() {
        val main = home()
        // The bottom bar's search item switches home to SearchFragment.
        main.findViewById<android.view.View>(R.id.id_bottom_search).performClick()
        val search = main.shown<SearchFragment>()
        // Nullable cast, since the list may have no adapter until results arrive.
        val results = { search.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as SearchAdapter? }
        // Binds each position into a fresh view holder and reads its file name, so the check
        // covers the text a row would show, not only the adapter's data.
        val found = {
            results()?.let { adapter ->
                (0 until adapter.itemCount).map { i ->
                    adapter.createViewHolder(search.requireView() as android.view.ViewGroup, 0)
                        .also { adapter.onBindViewHolder(it, i) }.fileName.text.toString()
                }
            }.orEmpty()
        }
        // IME_ACTION_SEARCH submits the query the way the keyboard's search key would.
        search.requireView().findViewById<EditText>(R.id.id_search_edit).apply {
            setText("lease")
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        // The lowercase query "lease" finds Lease.pdf and neither of the other two files.
        assertEquals(listOf("Lease.pdf"), waitFor(found) { it.isNotEmpty() })
        // the list takes a new search once its last refresh has settled
        val refresh = search.requireView().findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refresh)
        waitFor({ refresh.state }) { it == com.scwang.smart.refresh.layout.constant.RefreshState.None }

        // The text is set with no search action. Selecting tab 1 runs the query against signers,
        // so "bob" finds Contract.pdf, whose only signer is Bob, and not Invoice.pdf, which Bob
        // owns.
        search.requireView().findViewById<EditText>(R.id.id_search_edit).setText("bob")
        search.requireView().findViewById<TabLayout>(R.id.id_search_tablayout).getTabAt(1)!!.select()
        // Waits for exactly that list, since the previous search's result may still be showing.
        assertEquals(listOf("Contract.pdf"), waitFor(found) { it == listOf("Contract.pdf") })

        // Ann signs Bob's Invoice.pdf, its only signer: her signature completes it
        server.call(SpUtils.instance.getAuthorizationHeader(SpUtils.instance.loginRes), "POST", "api/v1/tasks/$invoice/fill", "{}")
        main.findViewById<android.view.View>(R.id.id_bottom_timeline).performClick()
        val timeline = main.shown<TimelineFragment>()
        // A set of names, since a file can have several timeline entries and their order is
        // checked on the laid-out rows below.
        val entries = {
            (timeline.requireView().findViewById<RecyclerView>(R.id.id_timeline_recyler).adapter as TimeLineAdapter)
                .beanList.map { it.file_name }.toSet()
        }
        // Three distinct file names; the list itself may hold more entries than that.
        assertEquals(setOf("Invoice.pdf", "Contract.pdf", "Lease.pdf"), waitFor(entries) { it.size == 3 })
        // each entry tells its action (made, sent) and the role of the one who acted: the owner, Bob's Invoice.pdf too
        val list = timeline.requireView().findViewById<RecyclerView>(R.id.id_timeline_recyler).apply { measure(0, 0); layout(0, 0, 1000, 8000) }
        // Reads a text view from the child at [row] of the laid-out list.
        fun text(row: Int, id: Int) = list.getChildAt(row).findViewById<android.widget.TextView>(id).text.toString()
        // Pairs each row's file name with its status line.
        val rows = (0 until list.childCount).map { text(it, R.id.id_timeline_item_file_name) to text(it, R.id.id_timeline_item_status) }
        assertTrue(rows.toString(), rows.isNotEmpty() && rows.all { it.second == "Draft created by owner" || it.second == "Sent by owner" || it.second == "Signed by signer" })
        // newest first, entries of the same second too; the signature that completed Invoice.pdf shows it completed
        assertTrue(rows.toString(), rows.indexOf("Contract.pdf" to "Sent by owner") in 0 until rows.indexOf("Contract.pdf" to "Draft created by owner"))
        // Reads the file-status view on the row where Ann signed Invoice.pdf; a missing row gives
        // index -1, and getChildAt then returns no view.
        assertEquals(rows.toString(), main.getString(R.string.completed), text(rows.indexOf("Invoice.pdf" to "Signed by signer"), R.id.id_timeline_file_status))
    }

    @Test
    fun theTimelineHidesDeletedTasksOnceTheUserSaysSo() {
        // Contract.pdf is deleted before home opens, so the timeline loads it already deleted and
        // still lists it until the user hides deleted tasks.
        server.call(SpUtils.instance.getAuthorizationHeader(SpUtils.instance.loginRes), "DELETE", "api/v1/tasks/$contract")
        val main = home()
        main.findViewById<android.view.View>(R.id.id_bottom_timeline).performClick()
        val timeline = main.shown<TimelineFragment>()
        val list = timeline.requireView().findViewById<RecyclerView>(R.id.id_timeline_recyler)
        val entries = { (list.adapter as TimeLineAdapter).beanList.map { it.file_name }.toSet() }
        // All three files are still listed, the deleted one included.
        assertEquals(setOf("Invoice.pdf", "Contract.pdf", "Lease.pdf"), waitFor(entries) { it.size == 3 })

        // A deleted task's mark opens the question; its yes hides every deleted task.
        // the list takes a new refresh once its last one has settled
        val refresh = timeline.requireView().findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.id_inbox_smart_refresh)
        waitFor({ refresh.state }) { it == com.scwang.smart.refresh.layout.constant.RefreshState.None }
        // Position of the first entry flagged task_deleted; -1 if there is none, and the
        // view-holder lookup then yields null and the !! throws.
        val deleted = (list.adapter as TimeLineAdapter).beanList.indexOfFirst { it.task_deleted }
        // The layout binds view holders so that the position can be found.
        list.measure(0, 0); list.layout(0, 0, 1000, 8000)
        // Clicking that row's deleted-or-expired mark opens the question.
        list.findViewHolderForAdapterPosition(deleted)!!.itemView.findViewById<android.view.View>(R.id.id_timeline_delete_or_expired).performClick()
        // idle lets the dialog fragment's transaction run.
        shadowOf(Looper.getMainLooper()).idle()
        // single() requires exactly one dialog fragment on the timeline.
        val question = timeline.childFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>().single()
        (question.dialog as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until Contract.pdf is gone, then checks that the other two remain.
        assertEquals(setOf("Invoice.pdf", "Lease.pdf"), waitFor(entries) { "Contract.pdf" !in it })
    }
}
