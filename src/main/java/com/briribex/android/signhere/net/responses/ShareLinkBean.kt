package com.briribex.android.signhere.net.responses

/**
 * The public link of a task.
 */
data class ShareLinkBean(var shareLink: String? = null)
