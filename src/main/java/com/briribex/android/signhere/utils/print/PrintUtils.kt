/*
 * Starts system printing of a file and shows yes/no warning dialogs. printFile checks print
 * support, builds A4 color attributes at 300 by 300 resolution with no minimum margins, and hands
 * a PrintJobAdapter for the file to the PrintManager. Any exception thrown along the way becomes
 * an error toast. showConfirmDialog labels the buttons from string resources and runs the callback
 * only on the positive choice.
 */
package com.briribex.android.signhere.utils.print

import android.app.Activity
import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import androidx.fragment.app.FragmentManager
import androidx.print.PrintHelper
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment

object PrintUtils {

    /**
     * Resolved from resources on first use, not when the object is first loaded.
     */
    private val DIALOG_POSITIVE by lazy { DottedSignApplication.context.getString(R.string.and_mdtviewer_yes) }
    private val DIALOG_NEGATIVE by lazy { DottedSignApplication.context.getString(R.string.and_mdtviewer_no) }

    fun printFile(activity: Activity, filePath: String, jobName: String, renderMode: Int) {
        runCatching {
            if (PrintHelper.systemSupportsPrint()) {
                val printAttrs =
                    PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setResolution(PrintAttributes.Resolution("id", "print", 300, 300))
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build()
                (activity.getSystemService(Context.PRINT_SERVICE) as PrintManager?)?.print(
                    jobName,
                    PrintJobAdapter(activity, filePath, jobName, renderMode),
                    printAttrs
                )
            } else {
                // Devices without print support get this toast and no job is started.
                ToastUtil.showToast(R.string.system_not_printable)
            }
        }.onFailure {
            // Any exception above ends here, including a failed PrintManager cast.
            ToastUtil.showToast(R.string.print_error)
        }
    }

    fun showConfirmDialog(fm: FragmentManager?, content: String?, positiveCallback: () -> Unit) {
        // With no fragment manager or no content, nothing is shown and the callback never runs.
        if (fm != null && content != null) {
            WarnDialogFragment.Factory.showWarning("", fm, content, DIALOG_POSITIVE, DIALOG_NEGATIVE) { isPositive ->
                if (isPositive) {
                    positiveCallback()
                }
            }
        }
    }
}
