package com.briribex.android.signhere.net.responses

/**
 * A country with its ISO code and telephone calling code.
 */
data class CountryInfoBean(var name: String? = null, var alpha2: String? = null, var calling_code: String? = null)
