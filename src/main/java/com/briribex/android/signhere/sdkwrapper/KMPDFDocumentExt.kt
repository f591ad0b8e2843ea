package com.briribex.android.signhere.sdkwrapper

import android.net.Uri
import com.briribex.kmpdfkit.common.KMDocumentException
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfkit.document.KMPDFDocument.PSOPDFDocumentError as KMPDFDocumentError
import java.io.File

/**
 * Saves the document to [path] through [KMPDFDocument.saveAs] with its flag set to true.
 * Returns false when the SDK throws [KMDocumentException].
 */
internal fun KMPDFDocument.saveAs(path: String): Boolean = try {
    saveAs(path, true)
} catch (e: KMDocumentException) {
    false
}

/**
 * Tries the Uri first and falls back to an existing file at path; any throwable from either
 * attempt is swallowed, and null means neither source could be opened.
 */
internal fun KMPDFDocument.open(path: String?, uri: Uri?, password: String?): KMPDFDocumentError? {
    try {
        if (uri != null) return open(uri, password)
    } catch (e: Throwable) { }
    try {
        if (path != null && File(path).exists()) return open(path, password)
    } catch (e: Throwable) { }
    return null
}
