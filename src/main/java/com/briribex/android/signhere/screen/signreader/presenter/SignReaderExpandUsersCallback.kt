/*
 * A Boolean callback that expands the reader toolbar's user list on true, and does nothing on
 * false or when the toolbar is null.
 */
package com.briribex.android.signhere.screen.signreader.presenter

import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity

class SignReaderExpandUsersCallback(
    private val activity: SignReaderActivity
) : (Boolean) -> Unit {
    override fun invoke(shouldExpand: Boolean) {
        if (shouldExpand) activity.toolBarView?.expandUserList()
    }
}
