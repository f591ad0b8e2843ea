/*
 * Launches the system camera or image picker for a result, which comes back through the caller's
 * onActivityResult with the given requestCode. A camera launch first goes through the hosting
 * PermissionActivity's CAMERA permission request, and the capture intent starts only from its
 * success callback. Picker launches need no permission. Exceptions from starting the activity are
 * caught inside these methods.
 */
package com.briribex.android.signhere.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.PermissionActivity

object CameraUtils {

    @JvmStatic
    fun openSystemCamera(activity: PermissionActivity, imageUri: Uri, requestCode: Int) {
        activity.requestPermissionsIfNeeded(
            onSuccess = {
                runCatching {
                    activity.startActivityForResult(
                        buildCaptureIntent(imageUri),
                        requestCode
                    )
                }.onFailure {
                    // A start failure, such as no app handling the capture action, is shown as a
                    // toast with the exception's message, or with its text when the message is
                    // null.
                    Toast.makeText(activity, it.localizedMessage ?: it.toString(), Toast.LENGTH_SHORT).show()
                }
                //TODO what should do if call back is failed?
            },
            reRequestMessageRes = R.string.camera_permission_re_request_message,
            permissions = arrayOf(Manifest.permission.CAMERA)
        )
    }

    @JvmStatic
    fun openSystemCamera(fragment: Fragment, imageUri: Uri, requestCode: Int) {
        (fragment.activity as? PermissionActivity)?.let { activity ->
            activity.requestPermissionsIfNeeded(
                onSuccess = {
                    runCatching {
                        // Starting from the fragment sends the result to the fragment's own
                        // onActivityResult.
                        fragment.startActivityForResult(
                            buildCaptureIntent(imageUri),
                            requestCode
                        )
                    }.onFailure {
                        // On failure the fragment gets a cancelled result with null data, so its
                        // normal result path runs as if the user had backed out.
                        fragment.onActivityResult(requestCode, Activity.RESULT_CANCELED, null)
                    }
                },
                reRequestMessageRes = R.string.camera_permission_re_request_message,
                permissions = arrayOf(Manifest.permission.CAMERA)
            )
        }
    }

    @JvmStatic
    fun pickImage(activity: Activity, requestCode: Int) {
        runCatching {
            val pickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                type = "image/*"
            }
            // Any failure is swallowed, and the caller then simply receives no result.
            activity.startActivityForResult(pickerIntent, requestCode)
        }
        //TODO what should do if call back is failed?
    }

    @JvmStatic
    fun pickImageFromFragment(f: Fragment, requestCode: Int) {
        runCatching {
            val pickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                type = "image/*"
            }
            f.startActivityForResult(pickerIntent, requestCode)
        }
        //TODO what should do if call back is failed?
    }

    /**
     * EXTRA_OUTPUT names where the camera app should write the photo. On API 24 and above, the
     * read grant flag gives the receiving app read access to that URI.
     */
    @JvmStatic
    private fun buildCaptureIntent(uri: Uri): Intent {
        return Intent().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            action = MediaStore.ACTION_IMAGE_CAPTURE
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
        }
    }
}
