/*
 * Shows an alert saying a task is not supported and offers to open the task's web page.
 * showForError is the entry point: only when the activity is an AppCompatActivity and the
 * throwable maps to API error code 406038 does it build the fragment, store an optional taskId in
 * its arguments as a Long, and show it allowing state loss. Pressing OK calls openTaskPage, which
 * reads that argument back to choose a URL.
 */
package com.briribex.android.signhere.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialogFragment
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss

class AppNotSupportDialogFragment : AppCompatDialogFragment() {
    /**
     * Null when arguments are missing or hold no "taskId".
     */
    private val taskId by lazy { arguments?.takeIf { it.containsKey("taskId") }?.getLong("taskId") }

    private fun openTaskPage() {
        // Example: taskId 42 opens websiteUrl plus "task?taskId=42", while no stored taskId opens
        // the "tasks" list page.
        val url = if (taskId != null) {
            "${websiteUrl}task?taskId=$taskId"
        } else {
            "${websiteUrl}tasks"
        }
        BrowserUtils.openUrl(requireContext(), url)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).apply {
            setMessage(R.string.notSupportTaskDialogMsg)
            setPositiveButton(android.R.string.ok) { _, _ ->
                openTaskPage()
            }
            setNegativeButton(android.R.string.cancel) { _, _ ->
                dismissAllowingStateLoss()
            }
            setCancelable(true)
        }.create()

    companion object {
        private val websiteUrl = "https://www.docportal.example/"

        fun showForError(
            activity: Activity? = ActivityNavigator.ActivityManager.getTopActivity(),
            throwable: Throwable,
            taskId: Int? = null,
        ) {
            if (activity is AppCompatActivity &&
                ApiException.fromThrowable(throwable).errorCode == 406038
            ) {
                val dialog = AppNotSupportDialogFragment()
                val args = Bundle()
                // The Int is widened to Long to match the getLong read in taskId, and a null
                // taskId leaves the key out so that read yields null.
                taskId?.let {
                    args.putLong("taskId", it.toLong())
                }
                dialog.arguments = args
                dialog.showAllowingStateLoss(activity.supportFragmentManager, null)
            }
        }
    }
}
