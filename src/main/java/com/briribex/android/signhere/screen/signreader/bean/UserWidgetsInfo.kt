/*
 * Data holder for one user's widget assignment: email, name, PDF object strings, placed field
 * entries and attachment settings, all of them nullable.
 */
package com.briribex.android.signhere.screen.signreader.bean

import com.briribex.android.signhere.net.requestbody.AttributeInfo
import com.briribex.android.signhere.net.requestbody.ReqCreateTemplateBody

data class UserWidgetsInfo(
    var email: String?,
    var name: String?,
    var pdf_object_info: List<String>?,
    var xfdf_info: List<XfdfInfo>?,
    var attachment_setting: List<ReqCreateTemplateBody.Attach>?
) {
    /**
     * One placed field: its type, coordinate list, object id, page, date flag, style and attribute
     * options.
     */
    data class XfdfInfo(
        var field_type: String? = null,
        var coord: List<Double> = mutableListOf<Double>(),
        var object_id: String? = null,
        var page: Int? = 0,
        var is_date: Boolean? = false,
        var style: Int? = 0,
        var options: AttributeInfo? = null
    )
}
