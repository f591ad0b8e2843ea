package com.briribex.android.signhere.net.requestbody

/**
 * A document signed in person (or by the member alone): one stage per signer with the fields
 * placed, their values and the attachments added.
 */
class ReqGuestSignBody {
    var file_name: String? = null
    var stage: List<*>? = null

    class Stage {
        var signer_name: String? = null
        var pdf_object_info: List<String?>? = null
        var xfdf_info: List<Xfdf>? = null
        var sign_info: List<SignInfo>? = null
        var attachment_info: List<GuestSignAttach>? = null
    }

    class Xfdf {
        var page: Int = 0
        var object_id: String? = null
        var field_type: String? = null
        var coord: DoubleArray? = null
        var style: Int = 0
        var is_date: Boolean = false
    }

    class SignInfo {
        var object_id: String? = null
        var type: String? = null
        var style: Int = 0
        var value: String? = null
    }

    class GuestSignAttach {
        var file_name: String? = null
        var attachment_type: String? = null
    }
}
