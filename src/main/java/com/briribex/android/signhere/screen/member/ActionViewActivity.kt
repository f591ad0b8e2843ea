/*
 * Entry screen for an external view intent. When it is launched with ACTION_VIEW, it takes the
 * data URI, resolves a display name through DocumentFile and hands both to
 * SteamOptionFragment.openFile. It then requests storage and camera permissions and only moves on
 * once they are granted. It goes to PassCodeActivity when an app passcode is stored, and otherwise
 * to MainActivity or OnBoardingActivity depending on whether a user UUID is saved. A denial shows
 * the storage-permission dialog instead of navigating.
 */
package com.briribex.android.signhere.screen.member

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.documentfile.provider.DocumentFile
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.screen.MainActivity
import com.briribex.android.signhere.screen.main.fragment.inbox.SteamOptionFragment
import com.briribex.android.signhere.utils.Utils
import com.briribex.android.signhere.utils.sputils.SpUtils

class ActionViewActivity : BaseActivity() {

    /**
     * An empty stored user UUID selects onboarding. This activity finishes right after starting
     * the target, so it does not remain beneath it.
     */
    private fun openMainOrOnboarding() {
        val targetClass = if (TextUtils.isEmpty(SpUtils.instance.userUuid)) {
            OnBoardingActivity::class.java
        } else {
            MainActivity::class.java
        }
        startActivity(Intent(this, targetClass).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //android 8.0 版本排除橫竖屏需求排除
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_action_view)
        ActivityNavigator.ActivityManager.finishAllExcept(ActionViewActivity::class.java)

        val action: String? = intent?.action
        if(action != null){
            when(action){
                Intent.ACTION_VIEW -> {
                    intent?.data?.let { documentData->
                        val documentFile: DocumentFile? = DocumentFile.fromSingleUri(this, documentData)
                        // The name falls back to an empty string when the URI cannot be wrapped or
                        // reports no name, which triggers the generated PDF name below.
                        var fileName: String = documentFile?.name ?: ""
                        if(TextUtils.isEmpty(fileName)){
                            fileName = Utils.generatePdfFileName()
                        }

                        // The file is handed over before permissions are requested, so it is
                        // passed on whatever the permission result turns out to be.
                        SteamOptionFragment.openFile(documentData,fileName)
                    }
                }
            }
        }

        requestPermissionsIfNeeded(onPermissionGranted = { granted ->
            if (granted) {
                // 權限已允許
                if(TextUtils.isEmpty(SpUtils.instance.getAppPasscode())){
                    openMainOrOnboarding()
                }else {
                    PassCodeActivity.start(this@ActionViewActivity)
                    finish()
                }
            } else {
                showPermissionsDeniedDialog(R.string.storage_permission_message,true)
            }
        }, message = R.string.app_name, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }
}
