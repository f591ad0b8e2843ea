package com.briribex.sdkwrapper

import android.content.Context
import android.net.Uri
import com.briribex.kmpdfkit.utils.KMFileUtils

/**
 * The local file path behind a uri: the path of a file uri or the data column of a content uri;
 * null when the uri names no local file.
 */
object UriPathResolver {

    fun getPath(context: Context, uri: Uri): String? = KMFileUtils.toPath(context, uri)

    fun getRealPath(context: Context, uri: Uri?): String? = uri?.let { KMFileUtils.toPath(context, it) }
}
