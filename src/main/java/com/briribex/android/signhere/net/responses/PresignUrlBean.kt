package com.briribex.android.signhere.net.responses

/**
 * A URL that the file may be PUT to without other credentials.
 */
data class PresignUrlBean(var presign_url: String? = null)
