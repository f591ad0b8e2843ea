package com.briribex.sdkwrapper

import com.briribex.android.signhere.sdkwrapper.saveAs
import com.briribex.kmpdfkit.document.KMPDFDocument
import java.io.File

/**
 * Saves a document to a path and checks that a non-empty file stands there afterwards.
 */
object PdfSaveChecker {

    fun save(document: KMPDFDocument, path: String): Boolean =
        document.saveAs(path) && File(path).let { it.isFile && it.length() > 0 }
}
