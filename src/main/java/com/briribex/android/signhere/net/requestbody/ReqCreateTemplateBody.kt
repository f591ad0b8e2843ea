package com.briribex.android.signhere.net.requestbody

import com.briribex.android.signhere.screen.signreader.bean.UserWidgetsInfo

/**
 * A template to create or update: `otp` is 1 when OTP is on, and each stage holds one signer's
 * fields and requested attachments.
 */
data class ReqCreateTemplateBody(
    var otp: Int,
    var name: String?,
    var tags: List<String>,
    var stages: List<UserWidgetsInfo>?
) {
    data class Attach(var file_name: String? = null, var force: Boolean = false)
}
