/*
 * A dialog fragment shows a ProgressDialog with the given message and cancel flags. The back key
 * is swallowed when the dialog is not cancelable. onStart centers the window, dims what is behind
 * it to 0.4 and sets its width to three fifths of the screen.
 */
package com.briribex.android.signhere.widget.commondialog

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import com.briribex.android.signhere.utils.ScreenUtils

class ProgressDialogFragment(
    private val message: String = "",
    private val cancelable: Boolean = true,
    private val canceledOnTouchOutside: Boolean = false
) : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return ProgressDialog(context).apply {
            setMessage(message)
            setCancelable(cancelable)
            setCanceledOnTouchOutside(canceledOnTouchOutside)
            // Returning true consumes the back key so it cannot close a non-cancelable dialog;
            // false leaves the key to default handling.
            setOnKeyListener { _, keyCode, _ ->
                // 棄用 BackPress
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (!cancelable)) {
                    true

                    // 使用 BackPress
                } else {
                    false
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.attributes = dialog?.window?.attributes?.apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            dimAmount = 0.4f
            // On a screen 1080 px wide this gives 1080 * 3 / 5 = 648 px.
            width = ScreenUtils.getScreenWidth(context) * 3 / 5
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
