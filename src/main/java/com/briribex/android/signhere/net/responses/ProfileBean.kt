package com.briribex.android.signhere.net.responses

/**
 * The signer profile that fills profile fields in documents.
 */
data class ProfileBean(
    var full_name: String = "",
    var first_name: String = "",
    var email: String = "",
    var telephone: String = "",
    var organization: String = "",
    var nationality: String = "",
    var address: String = ""
)
