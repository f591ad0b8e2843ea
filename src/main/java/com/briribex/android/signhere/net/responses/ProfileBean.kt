package com.briribex.android.signhere.net.responses

/**
 * The signer profile that fills profile fields in documents.
 */
data class ProfileBean(
    var full_name: String? = null,
    var first_name: String? = null,
    var email: String? = null,
    var telephone: String? = null,
    var organization: String? = null,
    var nationality: String? = null,
    var address: String? = null
)
