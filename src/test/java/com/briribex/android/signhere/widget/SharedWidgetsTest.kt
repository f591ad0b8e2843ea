package com.briribex.android.signhere.widget

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.briribex.android.signhere.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The signature pad, the swipe menu and the banner, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class SharedWidgetsTest {

    private val context get() = RuntimeEnvironment.getApplication()

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun layOut(view: View, width: Int, height: Int) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
    }

    @Test
    fun theSignaturePadRecordsStrokesAndBoundsThem() {
        val pad = SignatureEditView(context)
        layOut(pad, 400, 200)
        pad.setPen(10, Color.BLACK, 255)
        assertTrue(pad.isEmpty)

        touch(pad, MotionEvent.ACTION_DOWN, 100f, 50f)
        touch(pad, MotionEvent.ACTION_MOVE, 150f, 80f)
        touch(pad, MotionEvent.ACTION_UP, 200f, 100f)

        assertFalse(pad.isEmpty)
        val rect = pad.signViewRect
        // the points, widened by half the pen's width (5) and a pixel
        assertTrue(rect.left in 90..95 && rect.top in 40..45)
        assertTrue(rect.right in 205..210 && rect.bottom in 105..110)

        pad.clear()
        assertTrue(pad.isEmpty)
    }

    @Test
    fun theSwipeMenuOpensOnASwipeAndCloses() {
        val row = SwipeMenuLayout(context).apply {
            addView(View(context), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100))
            addView(View(context), ViewGroup.LayoutParams(120, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        layOut(row, 500, 100)

        touch(row, MotionEvent.ACTION_DOWN, 400f, 50f)
        touch(row, MotionEvent.ACTION_MOVE, 300f, 50f)
        touch(row, MotionEvent.ACTION_MOVE, 250f, 50f)
        touch(row, MotionEvent.ACTION_UP, 250f, 50f)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(120, row.scrollX)

        row.closeMenu()
        assertEquals(0, row.scrollX)

        row.setSwipeEnable(false)
        touch(row, MotionEvent.ACTION_DOWN, 400f, 50f)
        touch(row, MotionEvent.ACTION_MOVE, 250f, 50f)
        touch(row, MotionEvent.ACTION_UP, 250f, 50f)
        assertEquals(0, row.scrollX)
    }

    @Test
    fun theBannerGoesBackToTheReasonShownBefore() {
        val banner = ToastCustomView(context)
        val message = banner.findViewById<TextView>(R.id.id_toast_custom_message)
        val action = banner.findViewById<TextView>(R.id.id_toast_custom_action)
        assertEquals(View.GONE, banner.visibility)

        banner.setAction("Verify your e-mail", "Resend", Runnable {})
        banner.setShowing(true, ToastCustomView.ShowMode.AccountVerify)
        banner.setMessage("No internet connection", false)
        banner.setShowing(true, ToastCustomView.ShowMode.NetError)
        assertEquals("No internet connection", message.text.toString())
        assertEquals(View.GONE, action.visibility)

        banner.setShowing(false, ToastCustomView.ShowMode.NetError)
        assertEquals("Verify your e-mail", message.text.toString())
        assertEquals(View.VISIBLE, action.visibility)

        banner.setShowing(false, ToastCustomView.ShowMode.AccountVerify)
        assertEquals(View.GONE, banner.visibility)
    }
}
