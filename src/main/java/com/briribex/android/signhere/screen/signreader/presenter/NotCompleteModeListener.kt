/*
 * When a step was added, expands the toolbar's user list unless the activity is in self-sign or
 * fill-form mode, so create-form and every other mode get the update.
 */
package com.briribex.android.signhere.screen.signreader.presenter

import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.sdkwrapper.SignHereMode

internal class NotCompleteModeListener(
    private val activity: SignReaderActivity
) : (Boolean) -> Unit {
    override fun invoke(z: Boolean) {
        if (!z) return // 沒有新增步驟, 離開以下的 when

        when (activity.signHereMode) {
            SignHereMode.SELF_SIGN, SignHereMode.FILL_FORM -> return
            else -> {
                activity.toolBarView?.expandUserList() // 更新步驟
            }
        }
    }
}
