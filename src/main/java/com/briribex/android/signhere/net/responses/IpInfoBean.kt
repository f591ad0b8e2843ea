package com.briribex.android.signhere.net.responses

/**
 * The country of the client's address.
 */
data class IpInfoBean(var country_code: String? = null)
