package com.briribex.android.signhere.net.responses

/**
 * A saved signature, initials or stamp; `raw` is the base64 PNG.
 */
data class StampOrSignatureBean(
    var id: Int = 0,
    var category: String? = null,
    var raw: String? = null,
    var path: String? = null,
    var updated_at: String? = null
)
