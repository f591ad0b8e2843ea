/*
 * When a step was added and the presenter is in create-form mode, expands the toolbar's user list;
 * in every other case it does nothing.
 */
package com.briribex.android.signhere.screen.signreader.presenter

import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.sdkwrapper.SignHereMode
import kotlin.jvm.internal.Ref

internal class CreateFormModeListener(
    private val activity: SignReaderActivity,
    private val presenter: SignReaderPresenter,
    private val attachLimit: Ref.BooleanRef
) : (Boolean) -> Unit {
    override fun invoke(z: Boolean) {
        if (!z) return // 沒有新增步驟, 直接離開
        // The mode is read from the presenter here, not from the activity.
        if (presenter.signHereMode != SignHereMode.CREATE_FORM) return // 不會是表單模式時, 不處理
        activity.toolBarView?.expandUserList() // 更新步驟
    }
}
