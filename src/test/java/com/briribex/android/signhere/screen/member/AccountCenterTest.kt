/*
 * Opens AccountCenterActivity the way the home screen does, through the menu's navigation sheet,
 * and checks logout, a name change, an avatar crop and upload, and an e-mail change. It runs
 * against the server that the SignedUpOnServer rule provides. Each test gets its centre from
 * openAccountCentre, which also asserts that the sheet's account row targets
 * AccountCenterActivity. The shared waitFor polls until network results show in the views. Saved
 * changes are then read back from the server through ApiService, and from SpUtils for the local
 * copy.
 */
package com.briribex.android.signhere.screen.member

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.SignedUpOnServer
import com.briribex.android.signhere.run.PickedFiles
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.waitFor
import com.briribex.android.signhere.writeTwoColourPicture
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.theartofdev.edmodo.cropper.CropImageActivity
import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The account centre against the server stand-in: opened from the home screen's navigation sheet. */
@RunWith(RobolectricTestRunner::class)
class AccountCenterTest {
    @get:Rule
    val backend = SignedUpOnServer()

    /** Home's menu button opens the sheet; its account row starts the account centre. */
    private fun openAccountCentre(): AccountCenterActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // onMenu is called directly, with the window's decor view as the clicked view.
        main.onMenu(main.window.decorView)
        // idle lets the sheet's fragment transaction commit before the sheet is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = main.supportFragmentManager.fragments.filterIsInstance<BottomSheetDialogFragment>().single()
        sheet.requireView().findViewById<View>(R.id.id_nav_account).performClick()
        // Robolectric records started activities instead of launching them; the recorded intent is
        // then used to build the centre, so it gets the same extras.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AccountCenterActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(AccountCenterActivity::class.java, intent).setup().get()
    }

    /**
     * Null-safe: until the header view exists, the lookup yields null and the callers' waits keep
     * polling.
     */
    private fun headerName(centre: AccountCenterActivity) =
        centre.findViewById<TextView>(R.id.id_user_header_name)?.text?.toString()

    @Test
    fun logoutWipesTheStoredUserAndOpensOnboarding() {
        val centre = openAccountCentre()
        // The header showing the name means the member info has loaded before logout is pressed.
        waitFor(timeoutMs = 15_000, what = "the member info") { headerName(centre) == "Ann" }

        centre.findViewById<View>(R.id.btn_logout).performClick()
        waitFor(timeoutMs = 15_000, what = "onboarding") { shadowOf(centre).peekNextStartedActivity() != null }
        // nextStartedActivity takes the intent that peekNextStartedActivity only looked at.
        assertEquals(OnBoardingActivity::class.java.name, shadowOf(centre).nextStartedActivity.component?.className)
        // After logout the uuid is an empty string, while the login and the member info are null.
        assertEquals("", SpUtils.instance.userUuid)
        assertNull(SpUtils.instance.loginRes)
        assertNull(SpUtils.instance.memberInfo)
    }

    @Test
    fun aNewNameSavedInTheProfileTabReachesTheServer() {
        val centre = openAccountCentre()
        // Page 1 is the profile tab with the name field, the avatar button and the save button.
        centre.findViewById<ViewPager>(R.id.vp_account_page).currentItem = 1
        waitFor(timeoutMs = 15_000, what = "the member info") { headerName(centre) == "Ann" }

        centre.findViewById<EditText>(R.id.fgm_acc_info_edit_name).setText("Ann Lee")
        centre.findViewById<View>(R.id.fgm_acc_info_save).performClick()
        waitFor(timeoutMs = 15_000, what = "the new name in the header") { headerName(centre) == "Ann Lee" }
        // Read straight from the server, so a name kept only locally would fail here.
        assertEquals("Ann Lee", ApiService.getService().member().blockingFirst().name)
        // The local member info in SpUtils holds the same name.
        assertEquals("Ann Lee", SpUtils.instance.memberInfo?.name)
    }

    @Test
    fun anAvatarPickedFromTheGalleryIsCroppedToItsWindowAndStored() {
        val centre = openAccountCentre()
        centre.findViewById<ViewPager>(R.id.vp_account_page).currentItem = 1
        waitFor(timeoutMs = 15_000, what = "the member info") { headerName(centre) == "Ann" }
        // The avatar button shows a popup window, whose ListView is taken from the application's
        // latest popup.
        centre.findViewById<View>(R.id.fgm_acc_info_edit_avatar).performClick()
        (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView).performItemClick(null, 1, 1) // Choose from gallery
        // a 400 x 200 picture: blue left half, a red square on the white right half; the cropper's window is its middle 160 x 160
        val photo = File(centre.cacheDir, "receipt.png").also { writeTwoColourPicture(it) }
        PickedFiles.install() // the system's picker answers with the photo as content
        // The gallery intent recorded by the popup click gets the photo's content URI as its OK
        // result.
        shadowOf(centre).receiveResult(shadowOf(centre).nextStartedActivity, Activity.RESULT_OK, Intent().setData(PickedFiles.uriOf(photo)))
        // The app answers the pick by starting the cropper; that intent is taken next.
        val crop = shadowOf(centre).nextStartedActivity
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop).setup().get()
        // The cropper's action is found by its visible text "Crop"; single() fails unless exactly
        // one view matches.
        ArrayList<View>().also { cropper.window.decorView.findViewsWithText(it, "Crop", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        // The cropper's own result code and intent go back to the centre as the answer to the crop
        // intent.
        shadowOf(centre).receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // A file whose name starts with compressed_ in the cache marks that the cropped picture
        // has been compressed.
        waitFor("the compressed picture") { centre.cacheDir.listFiles()!!.any { it.name.startsWith("compressed_") } }
        // About 1 s more of looper time and 400 ms of real time before save, for work still
        // pending after the compressed file appears.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        centre.findViewById<View>(R.id.fgm_acc_info_save).performClick()

        // Reads url100 of the member's icon from the server on each call.
        fun iconUrl() = ApiService.getService().member().blockingFirst().profile_data.icon_info.icon_url.url100
        // Polls until the URL contains /icons/, the sign the test takes for a stored avatar.
        waitFor(timeoutMs = 15_000, what = "the stored avatar") { iconUrl().contains("/icons/") }
        // Downloads the stored picture and decodes it into a Bitmap.
        val stored = OkHttpClient().newCall(Request.Builder().url(iconUrl()).build()).execute().use { BitmapFactory.decodeStream(it.body!!.byteStream()) }
        // picture (140, 100) is blue, (260, 100) red, (220, 25) white
        fun at(x: Int, y: Int) = stored.getPixel(x * stored.width / 160, y * stored.height / 160)
        // The window starts at picture (120, 20), so window (20, 80) is picture (140, 100): blue,
        // in the left half.
        assertTrue(Color.blue(at(20, 80)) > 200 && Color.red(at(20, 80)) < 60)
        // Window (140, 80) is picture (260, 100), inside the red square.
        assertTrue(Color.red(at(140, 80)) > 200 && Color.blue(at(140, 80)) < 60)
        // Window (100, 5) is picture (220, 25), white, so both red and blue are high.
        assertTrue(Color.red(at(100, 5)) > 200 && Color.blue(at(100, 5)) > 200)
    }

    @Test
    fun theNewEmailIsSentOnlyOnceItIsAValidAddress() {
        val centre = openAccountCentre()
        // help_text shows a dialog whose OK button starts ChangeEmailActivity.
        centre.findViewById<View>(R.id.help_text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // getLatestDialog returns the dialog the click just showed.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.id_ok).performClick()
        val intent = shadowOf(centre).nextStartedActivity
        val change = Robolectric.buildActivity(ChangeEmailActivity::class.java, intent).setup().get()

        val input = change.findViewById<EditText>(R.id.emailInput)
        val submit = change.findViewById<View>(R.id.submitButton)
        // An address with nothing after the @ must flag an error and leave submit unclickable.
        input.setText("ann.lee@")
        assertTrue(change.findViewById<TextInputLayout>(R.id.EmailTextInputLayout).isErrorEnabled)
        assertFalse(submit.isClickable)

        input.setText("ann.lee@example.org")
        assertTrue(submit.isClickable)
        submit.performClick()
        // The change screen finishing marks the server's acceptance.
        waitFor(timeoutMs = 15_000, what = "the change") { change.isFinishing }
        // The open account centre's header shows the new address, as the server holds it.
        waitFor("the new address in the header") {
            centre.findViewById<TextView>(R.id.id_user_header_email).text.toString() == "ann.lee@example.org"
        }
    }
}
