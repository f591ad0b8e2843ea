/*
 * Shows a centered confirm dialog from a custom layout, with a title, a plain or spannable
 * message, and two buttons that report true or false to the callback before dismissing.
 * onCreateDialog fills the inflated view and wraps it in an AlertDialog. onStart then sets the
 * window to four fifths of the screen width, with a transparent background and 0.4 dim. showTip
 * adds the fragment under the class's simple name as its tag.
 */
package com.briribex.android.signhere.widget.commondialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.utils.ScreenUtils
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger

/**
 * Dialog text and callback live only in constructor fields, not in arguments, so a fragment
 * recreated by the system gets the defaults: empty labels and a null callback; onCreate closes it.
 */
class TipDialogFragment(
    private val title: String? = "",
    private val message: Any? = "",
    private val positiveText: String? = "",
    private val negativeText: String? = "",
    private var callback: ((Boolean) -> Unit)? = null
) : AppCompatDialogFragment() {

    fun getCallback() = callback

    fun showTip(fm: FragmentManager) {
        showAllowingStateLoss(fm, TipDialogFragment::class.java.simpleName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A copy that the system recreates has lost its text and callback, so it closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val v = View.inflate(context, R.layout.tip_dialog, null)

        //ok and cancel text
        val btnOk: TextView = v.findViewById(R.id.id_ok)
        // A null or empty label falls back to the Ok and Cancel string resources, so both buttons
        // always show text.
        btnOk.text = if (positiveText.isNullOrEmpty()) getString(R.string.Ok) else positiveText
        val btnCancel: TextView = v.findViewById(R.id.id_cancel)
        btnCancel.text = if (negativeText.isNullOrEmpty()) getString(R.string.Cancel) else negativeText

        //title
        if (title.isNullOrEmpty()) {
            v.findViewById<TextView>(R.id.title).visibility = View.GONE
        } else {
            v.findViewById<TextView>(R.id.title).text = title
            v.findViewById<TextView>(R.id.title).visibility = View.VISIBLE
        }

        //content (string or spannableBuilder)
        when (message) {
            // The default message "" is a String, so an empty message keeps the view visible with
            // no text, unlike an empty title, which is hidden. A value of any other type matches
            // no branch and leaves the view as the layout defines it.
            null -> v.findViewById<TextView>(R.id.message).visibility = View.GONE
            is String -> {
                v.findViewById<TextView>(R.id.message).text = message
                v.findViewById<TextView>(R.id.message).visibility = View.VISIBLE
            }
            is SpannableStringBuilder -> {
                v.findViewById<TextView>(R.id.message).text = message
                v.findViewById<TextView>(R.id.message).visibility = View.VISIBLE
                // LinkMovementMethod lets clickable spans in the builder react to taps; plain
                // strings skip it.
                v.findViewById<TextView>(R.id.message).movementMethod = LinkMovementMethod.getInstance()
            }
        }

        // The callback runs before dismiss, while the fragment is still attached.
        v.findViewById<TextView>(R.id.id_ok).withTrigger().clickWithTrigger {
            callback?.invoke(true)
            dismiss()
        }
        v.findViewById<TextView>(R.id.id_cancel).withTrigger().clickWithTrigger {
            callback?.invoke(false)
            dismiss()
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setView(v)
            .create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Closing by an outside touch or the back key goes through neither click handler, so the
        // callback is not invoked.
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Window attributes are applied in onStart, once the dialog from onCreateDialog exists.
        // Integer math sets the width; for example, a screen width of 1080 gives 1080 * 4 / 5 =
        // 864.
        dialog?.window?.let {
            it.setGravity(Gravity.CENTER)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val windowParams = it.attributes
            windowParams.gravity = Gravity.CENTER
            windowParams.dimAmount = 0.4f
            windowParams.width = (ScreenUtils.getScreenWidth(context) * 4) / 5
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.attributes = windowParams
        }
    }

    override fun onStop() {
        // Keeps the soft keyboard hidden when the dialog stops.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
