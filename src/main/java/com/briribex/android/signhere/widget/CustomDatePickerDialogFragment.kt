/*
 * Wraps a DatePicker in an alert dialog and limits the range of dates relative to today using
 * three flags. The picker starts at initDateStr, read as yyyy-MM-dd, or at the current date.
 * onCreateDialog seeds mYear, mMonth and mDay, keeps them in step with the picker, and passes them
 * to datePickerListener when Done is pressed; Cancel calls cancelListener. onStart centres the
 * window and sets it to four fifths of the screen width.
 */
package com.briribex.android.signhere.widget

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.DatePicker
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.utils.DateUtils
import java.util.Calendar
import com.briribex.android.signhere.utils.ScreenUtils
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss

class CustomDatePickerDialogFragment(
    private val rcEarlyThanToday: Boolean = false,
    private val rcLaterThanToday: Boolean = false,
    private val rcEqualToday: Boolean = false,
    private val initDateStr: String = ""
) : AppCompatDialogFragment() {

    /**
     * These hold the picked date; mMonth is zero-based as in Calendar, so the listener gets 0 for
     * January.
     */
    private var mYear = 0
    private var mMonth = 0
    private var mDay = 0
    var datePickerListener: ((Int, Int, Int) -> Unit)? = null
        private set
    var cancelListener: (() -> Unit)? = null
        private set

    fun setDateSelectedListener(listener: ((Int, Int, Int) -> Unit)?) {
        datePickerListener = listener
    }

    fun showPicker(fm: FragmentManager) {
        showAllowingStateLoss(fm, "CustomDatePickerDialog")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A copy that the system recreates has lost its limits and listeners, so it closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        var year = Calendar.getInstance().get(Calendar.YEAR)
        var month = Calendar.getInstance().get(Calendar.MONTH) // zero-based
        var day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

        // The string is parsed once per field; an empty initDateStr keeps today's date.
        if (initDateStr.isNotEmpty()) {
            year = DateUtils.getCalendar(initDateStr, "yyyy-MM-dd").get(Calendar.YEAR)
            month = DateUtils.getCalendar(initDateStr, "yyyy-MM-dd").get(Calendar.MONTH) // zero-based
            day = DateUtils.getCalendar(initDateStr, "yyyy-MM-dd").get(Calendar.DAY_OF_MONTH)
        }

        mYear = year
        mMonth = month
        mDay = day

        val layout = DatePicker(context)
        layout.init(year, month, day) { _, y, m, d ->
            mYear = y
            mMonth = m
            mDay = d
        }

        // Example: with only rcEarlyThanToday set, limit is now minus 86,400,000 ms, so yesterday
        // is the latest date allowed; rcEqualToday keeps limit at now, which lets today itself be
        // picked.
        var limit = System.currentTimeMillis()
        if (!rcEqualToday) {
            if (rcEarlyThanToday) {
                limit -= 1000 * 60 * 60 * 24
            } else if (rcLaterThanToday) {
                limit += 1000 * 60 * 60 * 24
            }
        }

        // When both direction flags are set, no bound is applied; when neither is set, min and max
        // are pinned to now, so only today can be chosen.
        if (rcEarlyThanToday && !rcLaterThanToday) {
            layout.maxDate = limit
        } else if (!rcEarlyThanToday && rcLaterThanToday) {
            layout.minDate = limit
        } else if (!rcEarlyThanToday && !rcLaterThanToday) {
            layout.maxDate = limit
            layout.minDate = limit
        }

        return AlertDialog.Builder(requireContext(), R.style.CustomDatePickerDialogTheme)
            .setView(layout)
            .setPositiveButton(R.string.done) { _, _ ->
                datePickerListener?.invoke(mYear, mMonth, mDay)
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                cancelListener?.invoke()
            }
            .create()
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.let {
            it.setGravity(Gravity.CENTER)
            it.setBackgroundDrawable(ColorDrawable(Color.WHITE))

            val layoutParams = it.attributes.apply {
                gravity = Gravity.CENTER
                dimAmount = 0.4f //黑暗度
                // Example: a screen 1080 px wide gives a dialog 864 px wide.
                width = ScreenUtils.getScreenWidth(context) * 4 / 5
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            it.attributes = layoutParams
        }
    }

    override fun onStop() {
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        super.onStop()
    }
}
