/*
 * Shows a progress dialog held in a fragment, so it can be opened and closed by tag through a
 * FragmentManager. The companion show packs the message and cancel flags into the arguments
 * bundle, the lazy fields read them back when the dialog is built, and onCreateDialog applies them
 * to a ProgressDialog. onStart then centers, dims and sizes the window, and hide looks up the
 * fragment by the same tag and dismisses it.
 */
package com.briribex.android.signhere.screen.signreader.dialog

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import com.briribex.android.signhere.utils.ScreenUtils
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss

class ProgressDialogFragment : AppCompatDialogFragment() {
    /**
     * When there is no bundle or no message key, getString yields null and the empty default
     * message is used.
     */
    private val message: String by lazy { arguments?.getString(KEY_MESSAGE) ?: DEFAULT_MESSAGE }
    /**
     * The elvis default applies only when arguments is null, because Bundle.getBoolean returns
     * false for a missing key rather than null, so a bundle lacking this key makes the dialog
     * non-cancelable.
     */
    private val isEnableCancel: Boolean by lazy { arguments?.getBoolean(KEY_IS_CANCELABLE) ?: DEFAULT_IS_CANCELABLE }
    /**
     * As above, a missing key reads as false, which matches this field's default anyway.
     */
    private val isCanceledOnTouchOutside: Boolean by lazy { arguments?.getBoolean(KEY_IS_CANCELED_ON_TOUCH_OUTSIDE) ?: DEFAULT_IS_CANCELED_ON_TOUCH_OUTSIDE }

    companion object {
        private const val TAG = "ProgressDialogFragment"
        private const val DEFAULT_MESSAGE = ""
        private const val DEFAULT_IS_CANCELABLE = true
        private const val DEFAULT_IS_CANCELED_ON_TOUCH_OUTSIDE = false
        private const val KEY_MESSAGE = "keyMessage"
        private const val KEY_IS_CANCELABLE = "keyIsCancelable"
        private const val KEY_IS_CANCELED_ON_TOUCH_OUTSIDE = "keyIsCanceledOnTouchOutside"

        fun show(
            fragmentManager: FragmentManager,
            message: String = DEFAULT_MESSAGE,
            isCancelable: Boolean = DEFAULT_IS_CANCELABLE,
            isCanceledOnTouchOutside: Boolean = DEFAULT_IS_CANCELED_ON_TOUCH_OUTSIDE
        ) {
            val dialogFragment = ProgressDialogFragment()
            val arguments = Bundle()
            arguments.putString(KEY_MESSAGE, message)
            arguments.putBoolean(KEY_IS_CANCELABLE, isCancelable)
            arguments.putBoolean(KEY_IS_CANCELED_ON_TOUCH_OUTSIDE, isCanceledOnTouchOutside)
            dialogFragment.arguments = arguments
            // TAG is what hide searches for, so show and hide must keep using the same constant.
            dialogFragment.showAllowingStateLoss(fragmentManager, TAG)
        }

        fun hide(fragmentManager: FragmentManager) {
            try {
                // The safe cast yields null when no fragment has this tag or it is of another
                // type, and then nothing is dismissed.
                val dialogFragment = fragmentManager.findFragmentByTag(TAG) as? ProgressDialogFragment
                dialogFragment?.dismissAllowingStateLoss()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val progressDialog = ProgressDialog(context)
        progressDialog.setMessage(message)
        progressDialog.setCancelable(isEnableCancel)
        progressDialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
        // Returning true consumes the back key so it cannot close a non-cancelable dialog; other
        // keys, and back when cancelable, fall through to default handling.
        progressDialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK && !isEnableCancel) {
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        return progressDialog
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.let { window ->
            val windowParams = window.attributes.apply {
                this.gravity = Gravity.CENTER
                this.dimAmount = 0.4f
                // Multiplying before dividing keeps integer precision: a value of 1080 from
                // getMinWidthOrHeight gives 1080 * 3 / 5 = 648 pixels wide.
                this.width = ScreenUtils.getMinWidthOrHeight(context) * 3 / 5
                this.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            window.attributes = windowParams
        }
    }

}
