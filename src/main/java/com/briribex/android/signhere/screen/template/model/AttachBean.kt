package com.briribex.android.signhere.screen.template.model

/**
 * An attachment that a template asks its signers for, as CreateAttachListAdapter lists it:
 * [index] is its place in the list, [force] whether it is required. Ordered by [index].
 */
data class AttachBean(var index: Int, var name: String?, var force: Boolean) : Comparable<AttachBean> {
    override fun compareTo(other: AttachBean): Int = index.compareTo(other.index)
}
