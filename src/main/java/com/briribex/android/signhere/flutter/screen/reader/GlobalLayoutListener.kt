/*
 * Keeps the text settings button above the soft keyboard: while the button is visible, each global
 * layout pass measures the keyboard from the visible window frame.
 */
package com.briribex.android.signhere.flutter.screen.reader

import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver

/**
 * Avoid hidden under the keyboard
 */
internal class GlobalLayoutListener(private val flutterReaderView: FlutterReaderView) :
    ViewTreeObserver.OnGlobalLayoutListener {
    val rect = Rect()

    override fun onGlobalLayout() {
        val root = flutterReaderView.root
        if (flutterReaderView.textSettingFloatingBtn.visibility != View.VISIBLE) return
        root.getWindowVisibleDisplayFrame(rect)
        val keyboardHeight = root.bottom - rect.bottom
        val padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            25F,
            root.resources.displayMetrics
        )
        // With a 600 px keyboard and 25 dp at 50 px, translationY becomes -650; with no keyboard
        // it returns to 0.
        flutterReaderView.textSettingFloatingBtn.translationY =
            if (keyboardHeight > 0) (-keyboardHeight - padding).coerceAtMost(0F) else 0F
    }
}
