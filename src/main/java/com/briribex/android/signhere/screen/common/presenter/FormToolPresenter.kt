package com.briribex.android.signhere.screen.common.presenter

import com.briribex.android.signhere.screen.signreader.bean.SignTaskCompleteBean

/**
 * A mode of the signing reader: what its bottom tools add, the context menu it drives, and whether
 * the job is complete. Each tool answers whether the reader has more to do for it.
 */
interface FormToolPresenter {
    fun initContextMenuListener()

    fun isCompleteSignJob(): SignTaskCompleteBean

    fun formTool_create(): Boolean

    fun formTool_text(): Boolean

    fun formTool_date(): Boolean

    fun formTool_checkbox(): Boolean

    fun formTool_radiobutton(): Boolean

    fun formTool_profile(): Boolean
}
