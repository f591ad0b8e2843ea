/*
 * On each layout pass, measures the soft keyboard as the gap between the root view's bottom and
 * the visible frame, less the navigation bar, and tells the listener only when that value changes.
 */
package com.briribex.android.signhere.utils

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.ViewTreeObserver
import android.view.Window

/**
 * Added to the window's decor view as a global layout listener: reports the height the soft
 * keyboard covers, or that it is hidden.
 */
class KeyboardHeightHelper(
    private val activity: Activity,
    private val window: Window,
    private val listener: KeyboardHeightListener
) : ViewTreeObserver.OnGlobalLayoutListener {

    interface KeyboardHeightListener {
        fun onKeyboardHeightChanged(width: Int, height: Int)
        fun onKeyboardHidden()
    }

    /**
     * Starting at -1 makes the first pass report unless it measures exactly -1.
     */
    private var lastHeight = -1

    override fun onGlobalLayout() {
        if (activity.isFinishing) return
        val decorView = window.decorView
        val visible = Rect()
        decorView.getWindowVisibleDisplayFrame(visible)
        val navBar = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) decorView.rootWindowInsets?.stableInsetBottom ?: 0 else 0
        // Example: root 2400, visible bottom 1500, bar 120 gives 780; with the keyboard hidden,
        // bottom 2280 gives 0, which counts as hidden.
        val height = decorView.rootView.height - visible.bottom - navBar
        if (height == lastHeight) return
        lastHeight = height
        if (height > 0) listener.onKeyboardHeightChanged(visible.width(), height) else listener.onKeyboardHidden()
    }
}
