/*
 * Checks whether the currently opened attachments fit within the limit from a LimitBean, returning
 * the answer and also storing it in the shared Ref.BooleanRef so the caller can read it later.
 */
package com.briribex.android.signhere.screen.signreader.presenter

import com.briribex.android.signhere.net.responses.LimitBean
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import kotlin.jvm.internal.Ref

internal class AttachLimitListener(
    private val activity: SignReaderActivity,
    private val presenter: SignReaderPresenter,
    private val attachLimit: Ref.BooleanRef
) : (LimitBean?) -> Boolean {
    /**
     * The returns inside run leave invoke itself, and a null bean or null limitation falls through
     * to the else branch.
     */
    override fun invoke(bean: LimitBean?): Boolean = bean?.limitation?.run {
        // With attachment 3, two or three open attachments pass and four fail; -1 passes without
        // counting.
        if (attachment == -1 || PDFOpenManager.attachments.size <= attachment) {
            // 不限制 or 在可放入最大附件數量內
            attachLimit.element = true
            return true
        } else {
            attachLimit.element = false
            return false
        }
    } ?: run {
        // 目前沒有網路回傳資料
        attachLimit.element = false
        return false
    }
}
