/*
 * Turns touch events on a RecyclerView into single-tap and long-press callbacks that receive the
 * ViewHolder and view of the row under the finger. Every event reaching onInterceptTouchEvent
 * clears the stored tap position, records the RecyclerView and goes to a lazily built
 * GestureDetector. On a tap or long press the detector saves the raw screen coordinates for
 * isTouchInside and hands the matching row to whichever callback is set.
 */
package com.briribex.android.signhere.widget.commonlistener

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class OnRecyclerItemListener(
    val context: Context,
    var singleTapListener: ((RecyclerView.ViewHolder, view: View) -> Unit)? = null,
    var longPressListener: ((RecyclerView.ViewHolder, view: View) -> Unit)? = null
) : RecyclerView.OnItemTouchListener {
    private var recyclerView: RecyclerView? = null

    /**
     * Built on first use with the constructor's context; its listener reads recyclerView, which
     * onInterceptTouchEvent sets before each event is fed in.
     */
    private val mGestureDetector: GestureDetector by lazy {
        GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Returns true only when a row was found under the tap and a tap callback is set;
                // that result is what onInterceptTouchEvent passes back to the RecyclerView.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    lastRawX = e.rawX
                    lastRawY = e.rawY
                    return dispatchToChild(e) { vh, v ->
                        singleTapListener?.let {
                            it.invoke(vh, v)
                            true
                        } ?: false
                    }
                }

                // The result of dispatchToChild is dropped here, since onLongPress returns
                // nothing.
                override fun onLongPress(e: MotionEvent) {
                    super.onLongPress(e)
                    lastRawX = e.rawX
                    lastRawY = e.rawY

                    dispatchToChild(e) { vh, v ->
                        longPressListener?.let {
                            it.invoke(vh, v)
                            true
                        } ?: false
                    }
                }

                // e.x and e.y are relative to the RecyclerView, which is the space
                // findChildViewUnder expects; no RecyclerView yet, no child at that point or no
                // holder all yield false.
                private fun dispatchToChild(
                    e: MotionEvent,
                    action: (RecyclerView.ViewHolder, View) -> Boolean
                ): Boolean {
                    val rv = recyclerView ?: return false
                    val child = rv.findChildViewUnder(e.x, e.y) ?: return false
                    val holder = rv.getChildViewHolder(child) ?: return false
                    return action(holder, child)
                }
            }
        )
    }

    private var lastRawX = -1f
    private var lastRawY = -1f

    // Whether the last tap's raw screen position lies within the view's on-screen bounds
    fun isTouchInside(view: View?): Boolean {
        if (view == null) return false

        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val viewX1 = location[0]
        val viewY1 = location[1]
        val viewX2 = viewX1 + view.measuredWidth
        val viewY2 = viewY1 + view.measuredHeight

        // Edges count as inside. Example: a view at screen (100, 200) measuring 50 by 40 covers x
        // 100 to 150 and y 200 to 240, so a tap at raw (120, 210) is inside. With no tap recorded
        // the coordinates are -1, and the check fails unless the bounds reach -1.
        return lastRawY <= viewY2 && lastRawY >= viewY1 && lastRawX >= viewX1 && lastRawX <= viewX2
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Cleared on every event, so isTouchInside only sees the position of the tap or long press
        // currently being reported to a callback.
        lastRawX = -1f
        lastRawY = -1f
        recyclerView = rv
        return mGestureDetector.onTouchEvent(e)
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }
}
