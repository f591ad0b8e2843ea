/*
 * Shows the splash screen and asks for storage read/write permissions. Once they are granted, it
 * starts background cache cleanup, waits three seconds and then routes to pass code entry,
 * onboarding or the main screen. If they are refused, it shows a dialog flagged to close when
 * denied.
 */
package com.briribex.android.signhere.screen.member

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.sdkwrapper.FileCleaner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {
    // Clears the cache directories in parallel, ignoring any failure
    private fun cleanCaches() {
        // The launch returns at once, so the caller's three-second delay runs alongside the
        // cleanup rather than after it; lifecycleScope cancels the work if the activity is
        // destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val task01 = async {
                runCatching {
                    if (cacheDir.exists()) {
                        FileCleaner.clean(cacheDir, true)
                    }
                }
            }
            val task02 = async {
                runCatching {
                    if (codeCacheDir.exists()) {
                        FileCleaner.clean(codeCacheDir, true)
                    }
                }
            }
            val task03 = async {
                runCatching {
                    // externalCacheDir may be null, for example when shared storage is
                    // unavailable, so this task then does nothing.
                    externalCacheDir?.also {
                        if (it.exists()) {
                            FileCleaner.clean(it, true)
                        }
                    }
                }
            }
            // Each result is already wrapped by runCatching, so these awaits only wait for
            // completion and never rethrow a cleanup error.
            task01.await()
            task02.await()
            task03.await()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        requestPermissionsIfNeeded(
            onPermissionGranted = {
                if (it) {
                    lifecycleScope.launch {
                        cleanCaches()
                        // Keeps the splash visible for three seconds whether or not cleanup has
                        // finished.
                        delay(3000L)
                        // Without a pass code go straight on, otherwise ask for it first
                        if (SpUtils.instance.getAppPasscode().isNullOrEmpty()) {
                            openNextScreen()
                        } else {
                            PassCodeActivity.start(this@SplashActivity)
                        }
                    }
                } else {
                    showPermissionsDeniedDialog(
                        message = R.string.message_no_grant_permissions_to_use_app,
                        closeWhenDenied = true
                    )
                }
            },
            message = R.string.message_saf_permission,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    private fun openNextScreen() {
        // A null or empty stored user UUID is treated as a first run and sends the user to
        // onboarding.
        val openingActivity = if (TextUtils.isEmpty(SpUtils.instance.userUuid)) {
            OnBoardingActivity::class.java
        } else {
            MainActivity::class.java
        }
        val intent = Intent(this, openingActivity)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        // Finishing the splash keeps it out of the back stack, so Back does not return here.
        finish()
    }
}
