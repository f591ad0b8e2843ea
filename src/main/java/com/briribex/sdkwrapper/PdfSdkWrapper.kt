package com.briribex.sdkwrapper

import android.content.Context
import android.net.Uri
import com.briribex.android.signhere.sdkwrapper.PdfBasicInfoHelper

/**
 * Password checks of a PDF file or uri: true when the document opens with the password.
 */
object PdfSdkWrapper {

    fun verifyFilePassword(context: Context, path: String, password: String?): Boolean =
        PdfBasicInfoHelper.isPasswordCorrect(context, path, password)

    fun verifyUriPassword(context: Context, uri: Uri, password: String?): Boolean =
        PdfBasicInfoHelper.isPasswordCorrect(context, uri, password)
}
