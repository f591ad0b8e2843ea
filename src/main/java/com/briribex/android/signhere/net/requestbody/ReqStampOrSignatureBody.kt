package com.briribex.android.signhere.net.requestbody

/**
 * A new signature, initials or stamp: `raw` is the base64 image, `category` "signature",
 * "initial" or "stamp".
 */
class ReqStampOrSignatureBody {
    var file_type: String? = null
    var raw: String? = null
    var device_width: Int = 0
    var category: String? = null
}
