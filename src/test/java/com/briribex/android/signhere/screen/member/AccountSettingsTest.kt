/*
 * Runs three settings activities under Robolectric against the server from SignedUpOnServer: the
 * profile editor, the expiry reminder and the OTP options. Each test builds its activity directly
 * and waits for server data to show in a view. It then acts through clicks and reads the server
 * back through ApiService to check what was or was not saved. The profile test also needs the home
 * screen's socket connection, so it sets the socket URL and waits out SocketManager's delay before
 * editing.
 */
package com.briribex.android.signhere.screen.member

import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.SignedUpOnServer
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.waitFor
import com.briribex.android.signhere.widget.CommonEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The signer profile, expiry reminder and OTP settings screens against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    @get:Rule
    val backend = SignedUpOnServer()

    @Test
    fun anEditedProfileIsSavedAndShownOnTheOpenProfileScreen() {
        // home joins the member's socket channel, whose profile_update tells the open profile screen
        System.setProperty("signhere.socket.url", backend.server.socketUrl())
        // Home is built only so that it joins the socket channel; the activity itself is not kept.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The join is detected from SocketManager's log line, which ShadowLog captures.
        waitFor("the socket's join") { ShadowLog.getLogsForTag("SocketManager").any { it.msg.startsWith("channel join ok") } }
        Thread.sleep(6_500) // SocketManager drops the events of the 6 s after the join's verify message
        val profile = Robolectric.buildActivity(AccountMyProfileActivity::class.java).setup().get()
        val edit = profile.findViewById<View>(R.id.idToolbarEdit)
        // The edit button becomes visible once the profile has loaded.
        waitFor("the profile") { edit.visibility == View.VISIBLE }
        edit.performClick()
        val intent = shadowOf(profile).nextStartedActivity
        // The recorded edit intent is used to build the editor.
        val editor = Robolectric.buildActivity(MyProfileEditActivity::class.java, intent).setup().get()
        editor.findViewById<CommonEditText>(R.id.editText_organization).setText("Acme Ltd")
        editor.findViewById<View>(R.id.imageButton_save).performClick()
        waitFor("the save") { editor.isFinishing }
        assertEquals("Acme Ltd", ApiService.getService().profile().blockingFirst().organization)
        val organization = profile.findViewById<TextView>(R.id.textView_myProfile_organization)
        // Polled, since the update reaches the open profile screen later, over the socket.
        waitFor("the saved profile") { organization.text.toString() == "Acme Ltd" }
    }

    @Test
    fun aChosenReminderIsSavedOnTheServer() {
        val activity = Robolectric.buildActivity(AccountReminderActivity::class.java).setup().get()
        val expiry = activity.findViewById<TextView>(R.id.expiry_text)
        val options = activity.resources.getStringArray(R.array.expiry_reminder_array)
        // The first option showing means the server's current setting has loaded.
        waitFor("the settings") { expiry.text.toString() == options[0] }
        expiry.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The choice opens as a DialogFragment holding an AlertDialog; single() expects no other
        // dialog fragment.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog as AlertDialog
        val list = dialog.findViewById<RecyclerView>(R.id.id_radio_button_recycle)!!
        // The layout binds the list's rows, so position 2 has a view holder to click.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Position 2 is the option whose saved value is remind_days_before_expire 2, as the last
        // assertion checks.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The chosen text shows on the screen before any save.
        assertEquals(options[2], expiry.text.toString())
        Thread.sleep(700) // the debounce of the screen's buttons (wall-clock time)
        activity.findViewById<View>(R.id.sava_button).performClick()
        // The screen finishing marks the save as done.
        waitFor("the save") { activity.isFinishing }
        assertEquals(2, ApiService.getUserRelatedInfo().blockingFirst().remind_days_before_expire)
    }

    @Test
    fun smsOnTheFreePlanOpensThePlansInsteadOfSaving() {
        val activity = Robolectric.buildActivity(AccountOTPSettingsActivity::class.java).setup().get()
        val country = activity.findViewById<TextView>(R.id.id_otp_setting_country_mes)
        // The country code starting with + shows the settings have loaded.
        waitFor("the settings") { country.text.startsWith("+") }
        val sms = activity.findViewById<Switch>(R.id.id_otp_setting_phone_switch)
        // Turning phone OTP on while on the free plan starts the plans screen instead of saving.
        sms.performClick()
        waitFor("the plan check") { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(IAPActivity::class.java.name, next.component?.className)
        assertEquals("OTP_SMS", next.getStringExtra("iapOpenMode"))
        // The switch is left off, and the server still has phone OTP off.
        assertFalse(sms.isChecked)
        assertFalse(ApiService.getUserRelatedInfo().blockingFirst().isOtp_via_phone)
    }
}
