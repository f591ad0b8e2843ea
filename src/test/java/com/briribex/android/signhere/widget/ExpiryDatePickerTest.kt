package com.briribex.android.signhere.widget

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.HomeTestActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The expiry sheet opens on tomorrow, and a date from its picker comes back as the expiry in seconds. */
@RunWith(RobolectricTestRunner::class)
class ExpiryDatePickerTest {
    @Test
    fun pickedCustomDateIsReportedAsTheExpiry() {
        val activity = Robolectric.buildActivity(HomeTestActivity::class.java).setup().get()
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        val sheet = DateUntilExpirationFragment(0)
        var result: Triple<Int, String, Long>? = null
        sheet.setListener { index, text, expiry -> result = Triple(index, text, expiry) }
        sheet.show(activity.supportFragmentManager, "expiry")
        idle()
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        val tomorrowText = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.time)
        assertEquals(tomorrowText, sheet.dialog!!.findViewById<TextView>(R.id.custom_date_text).text.toString())

        sheet.dialog!!.findViewById<View>(R.id.custom_row).performClick()
        idle()
        val picker = sheet.childFragmentManager.findFragmentByTag("CustomDatePickerDialog") as CustomDatePickerDialogFragment
        (picker.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        val (index, text, expiry) = result!!
        assertEquals(3, index)
        assertEquals(tomorrowText, text)
        assertEquals(tomorrow.timeInMillis / 1000.0, expiry.toDouble(), 60.0)
    }
}
