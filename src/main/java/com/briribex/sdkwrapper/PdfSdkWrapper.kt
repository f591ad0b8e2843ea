package com.briribex.sdkwrapper

import android.content.Context
import android.net.Uri
import com.briribex.android.signhere.sdkwrapper.PdfBasicInfoHelper

/** Password checks of a PDF by path or by content URI, through [PdfBasicInfoHelper]. */
object PdfSdkWrapper {
    @JvmStatic
    fun verifyFilePassword(context: Context, path: String, password: String): Boolean =
        PdfBasicInfoHelper.isPasswordCorrect(context, path, password)

    @JvmStatic
    fun verifyUriPassword(context: Context, uri: Uri, password: String): Boolean =
        PdfBasicInfoHelper.isPasswordCorrect(context, uri, password)
}
