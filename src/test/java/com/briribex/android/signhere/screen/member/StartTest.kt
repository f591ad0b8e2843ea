/*
 * Robolectric tests of the app's launch path. splash() builds SplashActivity, checks that it asked
 * for exactly the two storage permissions in order, answers all of them with one verdict, and then
 * moves the main looper on 4 s so that delayed steps run. The tests then read the next started
 * activity. With nothing stored it is onboarding. On denial nothing starts and a dialog shows.
 * With a user uuid and passcode in SpUtils it is PassCodeActivity. A PDF view intent goes through
 * ActionViewActivity to MainActivity, whose file sheet leads to SigningTaskActivity.
 */
package com.briribex.android.signhere.screen.member

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.responses.ResMemberInfo
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.screen.main.fragment.inbox.SteamOptionFragment
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity
import com.briribex.android.signhere.utils.sputils.SpUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The start: the splash's permission gate, then onboarding, the pass code screen or home. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * The order matters, because the requested permissions are compared with this array as a list.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Starts the splash, answers its storage request and lets its wait pass; returns the splash. */
    private fun splash(grant: Boolean): Activity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The shadow keeps the most recent requestPermissions call, with its request code and
        // permissions.
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(storage.toList(), request.requestedPermissions.toList())
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Sends one result per requested permission, all the same. For example, a denial of the
        // two storage permissions sends [DENIED, DENIED].
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(storage.size) { answer })
        // Runs every main-looper task due within the next 4 s of the looper's clock, so delayed
        // navigation from the splash happens before the checks.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        return splash
    }

    /**
     * Each call pops one intent from the activity's queue. It returns null when nothing was
     * started, and also when the intent has no component.
     */
    private fun nextScreen(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun aFreshStartEndsOnOnboarding() {
        val splash = splash(grant = true)
        // Nothing is stored in SpUtils in this test, so the splash routes to onboarding.
        assertEquals(OnBoardingActivity::class.java.name, nextScreen(splash))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aDeniedStoragePermissionShowsTheDialogThatClosesTheApp() {
        // Denial keeps the splash from starting any screen, as the null next screen checks.
        val splash = splash(grant = false)
        assertNull(nextScreen(splash))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog cannot be cancelled, so its button is the only way out.
        assertFalse(shadowOf(dialog).isCancelable)
        // The positive button ends the app. Idling runs its click, after which the splash is
        // finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aPassCodeGuardsHomeAndOnlyTheRightCodeOpensIt() {
        // Stored before the splash is built, so its routing sees a known user with a passcode.
        SpUtils.instance.setUserUuid("u-1")
        SpUtils.instance.savePasscode("2468")
        // The splash's own started intent is passed on, so the pass code screen gets the extras
        // the splash gave it.
        val intent = shadowOf(splash(grant = true)).nextStartedActivity
        assertEquals(PassCodeActivity::class.java.name, intent.component?.className)

        val passCode = Robolectric.buildActivity(PassCodeActivity::class.java, intent).setup().get()
        val input = passCode.findViewById<EditText>(R.id.id_passcode_input_pass)
        // A wrong four-digit code shows the error toast, clears the input and starts nothing.
        input.setText("1357")
        passCode.findViewById<android.view.View>(R.id.id_passcode_confirm).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(passCode.getString(R.string.error_occur_text), ShadowToast.getTextOfLatestToast())
        assertEquals("", input.text.toString())
        assertNull(nextScreen(passCode))

        // The correct code must open MainActivity and finish the pass code screen.
        input.setText("2468")
        Thread.sleep(700) // the confirm button's debounce window (wall-clock time)
        passCode.findViewById<android.view.View>(R.id.id_passcode_confirm).performClick()
        assertEquals(MainActivity::class.java.name, nextScreen(passCode))
        assertTrue(passCode.isFinishing)
    }

    @Test
    fun aPdfOpenedFromAnotherAppReachesHomesFileMenu() {
        SpUtils.instance.setUserUuid("u-1")
        // A confirmed member is stored along with the uuid before the view intent arrives.
        SpUtils.instance.setMemberInfo(ResMemberInfo(uid = "u-1", isConfirmed = true))
        // The file holds only a PDF header line; the test needs no real pages for this path.
        val pdf = java.io.File.createTempFile("Lease", ".pdf").apply { writeText("%PDF-1.4") }
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf")
        val app = RuntimeEnvironment.getApplication()
        // Checks in the manifest that the view intent resolves to ActionViewActivity alone;
        // single() fails if more activities match.
        assertEquals(ActionViewActivity::class.java.name, app.packageManager.queryIntentActivities(view, 0).single().activityInfo.name)
        val opener = Robolectric.buildActivity(ActionViewActivity::class.java, view).setup().get()
        val request = shadowOf(opener).lastRequestedPermission
        // Grants every permission the opener asked for, however many there are.
        opener.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // After the grant the opener must start MainActivity, and that intent is reused below.
        val home = shadowOf(opener).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component?.className)

        // Building MainActivity from that intent passes on whatever the opener put in it about the
        // file.
        val main = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        ShadowLooper.idleMainLooper()
        // The sheet is looked up by its tag; the cast throws if it was not added.
        val sheet = main.supportFragmentManager.findFragmentByTag("SteamOptionFragment") as SteamOptionFragment
        // Idling after the send option lets the dialog it opens show before it is fetched.
        sheet.requireView().findViewById<android.view.View>(R.id.id_steam_opt_send).performClick()
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick() // "Open as it is"
        ShadowLooper.idleMainLooper()
        // The next start comes from the home screen, and it must be the signing task.
        val signing = shadowOf(main).nextStartedActivity
        assertEquals(SigningTaskActivity::class.java.name, signing.component?.className)
    }
}
