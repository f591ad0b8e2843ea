package com.briribex.android.signhere.utils

import android.content.Context
import android.net.Uri
import java.io.File

object UriFileCopier {
    /**
     * Copies the content at [uri] into a file named [name] in the app cache folder and hands it to
     * [callback], or null when it cannot be read.
     */
    fun copyToFile(context: Context, uri: Uri, name: String, callback: (File?) -> Unit) {
        val file = File(context.cacheDir, name)
        val copied = runCatching {
            context.contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file
        }.getOrNull()
        callback(copied)
    }
}
