package com.briribex.android.signhere.widget

import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.HomeTestActivity
import com.briribex.android.signhere.screen.member.AccountOTPSettingsActivity
import com.briribex.android.signhere.screen.signingtask.widget.SignerEditDialog
import com.briribex.android.signhere.widget.commondialog.TipDialogFragment
import com.briribex.android.signhere.widget.radiobuttonlist.RadioButtonListDialog
import com.briribex.android.signhere.widget.radiobuttonlist.RadioButtonListItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Dialogs open when the screen turns: the system recreates each without its caller's values and
 * listener, so the copy closes instead of coming back empty or failing to be made at all.
 */
@RunWith(RobolectricTestRunner::class)
class TurnedDialogsTest {
    private fun dialogs(fm: FragmentManager): List<String> =
        fm.fragments.filterIsInstance<DialogFragment>().flatMap { listOf(it.javaClass.simpleName) + dialogs(it.childFragmentManager) }

    @Test
    fun dialogsOpenWhenTheScreenTurnsCloseInsteadOfComingBackEmpty() {
        val controller = Robolectric.buildActivity(HomeTestActivity::class.java).setup()
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        val fm = controller.get().supportFragmentManager
        val items = listOf(RadioButtonListItem("All"), RadioButtonListItem("Waiting"))
        TipDialogFragment("", "Delete?", "", "") { }.showTip(fm)
        SignerEditDialog("ann@example.org", "Ann") { _, _, _ -> }.showDialog(fm)
        EnterTextDialog("Tag", "", 17187).show(fm, "EnterTextDialog")
        RadioButtonListDialog("Filter", items, 1).show(fm, "RadioButtonListDialog")
        AccountOTPSettingsActivity.CountryCodeListDialog("Country", items, 0).show(fm, "CountryCodeListDialog")
        DateFormatChooseDialog(SimpleDateFormat("yyyy/MM/dd", Locale.US)).show(fm, "DateFormatChooseDialog")
        DateDialogFragment().show(fm, "DateDialogFragment")
        ReviewFragment().show(ReviewFragment.ReviewMode.CREATE, fm)
        val expiry = DateUntilExpirationFragment(0)
        expiry.show(fm, "expiry")
        idle()
        expiry.dialog!!.findViewById<View>(R.id.custom_row).performClick()
        idle()
        assertEquals(10, dialogs(fm).size)

        controller.recreate()
        idle()
        assertEquals(emptyList<String>(), dialogs(controller.get().supportFragmentManager))
    }
}
