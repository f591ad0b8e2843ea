package com.briribex.android.signhere.utils.extension

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.screen.signreader.dialog.ProgressDialogFragment
import com.briribex.android.signhere.utils.ReflectionUtils
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment

/**
 * Show progress with string resource id
 * @param strResId string resource id
 * @param isCancelable true is cancelable, false is un-cancelable
 * @param isCanceledOnTouchOutside true is dismiss when out side touch, false is keep when out side touch
 */
@JvmOverloads
fun FragmentActivity.showProgress(
    strResId: Int,
    isCancelable: Boolean = true,
    isCanceledOnTouchOutside: Boolean = false
) {
    showProgress(getString(strResId), isCancelable, isCanceledOnTouchOutside)
}

/**
 * Show progress
 * @param message display message
 * @param isCancelable true is cancelable, false is un-cancelable
 * @param isCanceledOnTouchOutside true is dismiss when out side touch, false is keep when out side touch
 */
@JvmOverloads
fun FragmentActivity.showProgress(
    message: String = getString(R.string.loading),
    isCancelable: Boolean = true,
    isCanceledOnTouchOutside: Boolean = false
) {
    runOnUiThread {
        try {
            // Skips when the activity is finishing or destroyed.
            if (!isFinishing && !isDestroyed) {
                ProgressDialogFragment.show(
                    supportFragmentManager,
                    message,
                    isCancelable,
                    isCanceledOnTouchOutside
                )
            }
        } catch (t: Throwable) {
            // Failures to show are logged and dropped; callers get no signal.
            t.printStackTrace()
        }
    }
}

fun FragmentActivity.stopProgress() {
    runOnUiThread {
        try {
            ProgressDialogFragment.hide(supportFragmentManager)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}

/**
 * Show progress
 * @param message display message
 * @param isCancelable true is cancelable, false is un-cancelable
 * @param isCanceledOnTouchOutside true is dismiss when out side touch, false is keep when out side touch
 */
@JvmOverloads
fun FragmentManager.showProgress(
    message: String,
    isCancelable: Boolean = true,
    isCanceledOnTouchOutside: Boolean = false
) {
    ProgressDialogFragment.show(this, message, isCancelable, isCanceledOnTouchOutside)
}

fun FragmentManager.stopProgress() {
    ProgressDialogFragment.hide(this)
}

fun DialogFragment.showAllowingStateLoss(fm: FragmentManager, tag: String?) {
    try {
        // Sets the same private fields that DialogFragment.show sets, so a later dismiss treats
        // this dialog as shown; a renamed field throws and is caught below.
        ReflectionUtils.setFieldValue(this, "mDismissed", false)
        ReflectionUtils.setFieldValue(this, "mShownByMe", true)
        // Commits allowing state loss so showing after onSaveInstanceState does not throw, at the
        // cost of the dialog possibly being lost on restore.
        fm.beginTransaction().add(this, tag).commitAllowingStateLoss()
        // Runs the add now, so the dialog is attached before this returns.
        fm.executePendingTransactions()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

@JvmOverloads
fun Fragment.showProgress(
    strResId: Int,
    isCancelable: Boolean = true,
    isCanceledOnTouchOutside: Boolean = false
) {
    activity?.showProgress(strResId, isCancelable, isCanceledOnTouchOutside)
}

fun Fragment.stopProgress() {
    activity?.stopProgress()
}

/** The app is not supported on this device: offers the web app's task list instead. */
fun showAppNotSupportedDialog(fragmentManager: FragmentManager) =
    AppNotSupportDialogFragment().showAllowingStateLoss(fragmentManager, "AppNotSupportDialogFragment")

/** Tells that data acceleration (CDN) is off and offers to turn it on. */
fun showCdnNoticeDialog(fragmentManager: FragmentManager) = CdnNoticeDialogFragment().showAllowingStateLoss(fragmentManager, "CdnNoticeDialogFragment")

class CdnNoticeDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: android.os.Bundle?): android.app.Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.cdn_notice_message)
            .setPositiveButton(R.string.cdn_notice_turn_on) { _, _ -> SpUtils.instance.setCdnOpen(true) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
}
