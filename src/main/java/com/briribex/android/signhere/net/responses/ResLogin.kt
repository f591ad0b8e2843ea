package com.briribex.android.signhere.net.responses

/**
 * The token pair that the login calls answer with; SpUtils stores it per user and builds the
 * Authorization header from it.
 */
data class ResLogin(
    var token_type: String? = null,
    var access_token: String? = null,
    var created_at: Long = 0
)
