package com.briribex.android.signhere.screen.member

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.SignedUpOnServer
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.requestbody.ReqStampOrSignatureBody
import com.briribex.android.signhere.screen.member.adapter.StampListRecyclerViewAdapter
import com.briribex.android.signhere.waitFor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stamp library against the server stand-in: Ann's stamps are listed, and one she deletes leaves the backend.server. */
@RunWith(RobolectricTestRunner::class)
class StampListTest {
    @get:Rule
    val backend = SignedUpOnServer()

    private fun addStamp() = ApiService.addStampOrSignature(ReqStampOrSignatureBody().apply {
        file_type = "png"; raw = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg=="; category = "stamp"
    }, true).blockingFirst()

    private fun serverStamps() = ApiService.getService().signatures(true, false, null).blockingFirst().map { "${it.id}" }

    @Test
    fun theStampsAreListedAndADeletedOneLeavesTheServerAndTheList() {
        addStamp(); addStamp()
        val activity = Robolectric.buildActivity(StampListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = list.adapter as StampListRecyclerViewAdapter
        waitFor("Ann's stamps") { adapter.itemCount == 2 && list.childCount == 2 }
        assertEquals(serverStamps().toSet(), (0 until 2).map { adapter.getStamp(it).id }.toSet())

        // A tap on the first stamp's delete button, then OK in the confirmation.
        val deleted = adapter.getStamp(0).id
        val button = (list.findViewHolderForAdapterPosition(0) as StampListRecyclerViewAdapter.StampListHolderView).button
        val at = IntArray(2).also { button.getLocationOnScreen(it) }
        val x = at[0] + button.width / 2f
        val y = at[1] + button.height / 2f
        val down = SystemClock.uptimeMillis()
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
        val tip = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        tip.dialog!!.findViewById<TextView>(R.id.id_ok).performClick()
        waitFor("the deletion") { adapter.itemCount == 1 }
        assertEquals(serverStamps(), listOf(adapter.getStamp(0).id))
        assertEquals(false, serverStamps().contains(deleted))
    }
}
