/*
 * Shows a standard AlertDialog with a message, a positive button, and an optional title and
 * negative button. The four strings live in fragment arguments, while the callback lives only in a
 * field. The companion methods build the argument bundle, attach the callback and show the
 * fragment under the class's simple name. showMessage and showWithTitle resolve string resources
 * and pass an empty negative label, so their dialogs have one button.
 */
package com.briribex.android.signhere.widget.commondialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss

class WarnDialogFragment : AppCompatDialogFragment() {
    /**
     * Each lazy delegate reads the arguments once, on first use in onCreateDialog; a missing key
     * or missing bundle yields "".
     */
    private val title: String by lazy { arguments?.getString("title") ?: "" }
    private val content: String by lazy { arguments?.getString("content") ?: "" }
    private val positiveText: String by lazy { arguments?.getString("positive") ?: "" }
    private val negativeText: String by lazy { arguments?.getString("negative") ?: "" }

    /**
     * The callback is not in the arguments, so a recreated instance holds null and its buttons
     * only close the dialog.
     */
    private var callback: ((Boolean) -> Unit)? = null

    fun getCallback() = callback

    fun setCallback(callback: ((Boolean) -> Unit)?) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This throws if the fragment is not attached to a context.
        val context = context!!
        val builder = AlertDialog.Builder(context)
        builder.setMessage(content)
        // An AlertDialog button closes the dialog after its listener runs, so the positive path
        // only needs to report true.
        builder.setPositiveButton(positiveText, { _, _ ->
            callback?.invoke(true)
        })

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title)
        }

        // With an empty negative label no negative button is added, so this dialog's callback can
        // only receive true.
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, { _, _ ->
                callback?.invoke(false)
                dismissAllowingStateLoss()
            })
        }
        // Back or an outside touch cancels without calling the callback.
        builder.setCancelable(true)
        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        fun showMessage(
            context: Context,
            manager: FragmentManager,
            msg: Int,
            positive: Int,
            callback: ((Boolean) -> Unit)?
        ): WarnDialogFragment {
            // Passing an empty title and an empty negative label yields a message with a single
            // button.
            return showWarning(
                "",
                manager,
                context.getString(msg),
                context.getString(positive),
                "",
                callback = callback
            )
        }

        fun showWithTitle(
            context: Context,
            manager: FragmentManager,
            title: Int,
            msg: Int,
            positive: Int,
            callback: ((Boolean) -> Unit)?
        ): WarnDialogFragment {
            return showWarning(
                context.getString(title),
                manager,
                context.getString(msg),
                context.getString(positive),
                "",
                callback = callback
            )
        }

        fun showWarning(
            title: String,
            manager: FragmentManager,
            msg: String,
            positive: String,
            negative: String,
            callback: ((Boolean) -> Unit)? = null
        ): WarnDialogFragment {
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("content", msg)
            bundle.putString("positive", positive)
            bundle.putString("negative", negative)
            val fragment = WarnDialogFragment()
            // The arguments are set before showing, so the lazy properties find them when the
            // dialog is created.
            fragment.arguments = bundle
            fragment.setCallback(callback)
            fragment.showAllowingStateLoss(manager, WarnDialogFragment::class.java.simpleName)
            // The returned fragment lets callers swap the callback later through setCallback.
            return fragment
        }

    }
}
