/*
 * Exercises BaseActivity's requestPermissionsIfNeeded and showPermissionsDeniedDialog through a
 * bare subclass. Robolectric's shadows grant or deny permissions and record what the activity asks
 * the system for. A request either answers its callback at once when every permission is held, or
 * asks only for the missing ones and answers once onRequestPermissionsResult arrives. The tests
 * make that call by hand, using the recorded request code.
 */
package com.briribex.android.signhere.base

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import com.briribex.android.signhere.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

class PermissionTestActivity : BaseActivity()

/** requestPermissionsIfNeeded: the granted and the refused branch; the refusal dialog that closes the app. */
@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built on first use, so each test sets its grants and denials on the application before the
     * activity exists.
     */
    private val activity by lazy { Robolectric.buildActivity(PermissionTestActivity::class.java).setup().get() }

    @Test
    fun grantedPermissionsAnswerAtOnceWithoutAsking() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS)
        val answers = mutableListOf<Boolean>()
        var succeeded = false

        // Both call forms are covered: positional arguments with the message resource second, and
        // named arguments with an array of permissions. Each must answer true without any system
        // request.
        activity.requestPermissionsIfNeeded({ answers.add(it) }, R.string.app_name,
            Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS)
        activity.requestPermissionsIfNeeded(onSuccess = { succeeded = true },
            reRequestMessageRes = R.string.camera_permission_re_request_message,
            permissions = arrayOf(Manifest.permission.CAMERA))

        assertEquals(listOf(true), answers)
        assertTrue(succeeded)
        // No request was recorded, so permissions already held never reach the system dialog.
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun refusedPermissionsAreAskedForAndAnswerFalse() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val answers = mutableListOf<Boolean>()

        activity.requestPermissionsIfNeeded({ answers.add(it) }, R.string.app_name,
            Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS)

        // Only the missing permission is asked for; the answer waits for the user's choice.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        assertTrue(answers.isEmpty())

        // The result is delivered by hand with the recorded request code, as the system would
        // deliver it after the user refuses. A single DENIED entry makes the answer false.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(false), answers)
    }

    @Test
    fun aPermissionGrantedWhenAskedAnswersTrue() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        var succeeded = false

        activity.requestPermissionsIfNeeded(onSuccess = { succeeded = true },
            reRequestMessageRes = R.string.camera_permission_re_request_message,
            permissions = arrayOf(Manifest.permission.CAMERA))
        val request = shadowOf(activity).lastRequestedPermission
        // A GRANTED result for the only missing permission is enough for onSuccess to run.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))

        assertTrue(succeeded)
    }

    @Test
    fun theDeniedDialogThatClosesTheAppFinishesEveryScreen() {
        val below = Robolectric.buildActivity(PermissionTestActivity::class.java).setup().get()
        // The activity built here lies below the lazily built one that shows the dialog. With
        // closeWhenDenied, confirming must finish both screens, not just the one showing the
        // dialog.
        activity.showPermissionsDeniedDialog(R.string.camera_permission_re_request_message, closeWhenDenied = true)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog cannot be cancelled, so its positive button is the only way to close it.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets any work the click posted run before the finishing checks.
        ShadowLooper.idleMainLooper()

        assertTrue(activity.isFinishing)
        assertTrue(below.isFinishing)
    }
}
