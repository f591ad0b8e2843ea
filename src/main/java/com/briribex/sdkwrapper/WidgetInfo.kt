package com.briribex.sdkwrapper

import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import java.io.Serializable

/**
 * One widget of a page in the overview: its field name and colour, and the signer it belongs to.
 */
data class WidgetInfo(var fieldName: String = "", var color: Int = 0) : Serializable {
    var name: String? = null
    var email: String? = null
    var avatarUrl: String? = null
    var userName: String? = null
    var signatureOrderId: Int? = null
    @Transient var widget: KMPDFWidget? = null
}
