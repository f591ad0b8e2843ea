package com.briribex.sdkwrapper

import android.graphics.Bitmap
import com.briribex.android.signhere.sdkwrapper.PdfBasicInfoHelper
import com.briribex.kmpdfkit.document.KMPDFDocument
import java.io.File
import kotlin.math.roundToInt

/**
 * Exports the pages of a document as JPEG images, at the page's own size in points.
 */
class PdfImageExporter(private val document: KMPDFDocument) {

    /** Writes page [pageIndex] to `<dirPath>/<fileName>.jpg`; false when it cannot be rendered or written. */
    fun exportImage(pageIndex: Int, isDrawAnnotation: Boolean, fileName: String, dirPath: String): Boolean {
        val width = document.pageAtIndex(pageIndex)?.size?.width()?.roundToInt() ?: return false
        val bitmap = PdfBasicInfoHelper.getBitmap(document, pageIndex, width, isDrawAnnotation) ?: return false
        return try {
            File(dirPath, "$fileName.jpg").outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        } catch (e: Exception) {
            false
        } finally {
            bitmap.recycle()
        }
    }
}
