package com.briribex.android.signhere.net.responses

/**
 * A saved signature, initials or stamp; `raw` is the base64 PNG, `path` its file on this device
 * (written by ApiService when the list arrives).
 */
data class StampOrSignatureBean(
    var id: Int = 0,
    var category: String? = null,
    var raw: String? = null,
    var path: String? = null,
    var updated_at: String? = null
)
