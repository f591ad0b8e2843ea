package com.briribex.android.signhere.sdkwrapper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Bitmap.Config.ARGB_4444
import android.net.Uri
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfkit.document.KMPDFDocument.PSOPDFDocumentError as KMPDFDocumentError
import java.io.File
import kotlin.math.roundToInt

/**
 * Each check opens its own document and closes it again, so nothing stays open between calls.
 */
object PdfBasicInfoHelper {

    fun isPasswordProtected(context: Context, path: String): Boolean {
        // True only when opening without a password reports the password error.
        return checkOpenFileResult(context, path, null, KMPDFDocumentError.kPDFDocumentErrorPassword)
    }

    fun isPasswordProtected(context: Context, uri: Uri): Boolean {
        return checkOpenFileResult(context, uri, null, KMPDFDocumentError.kPDFDocumentErrorPassword)
    }

    /**
     * True only when the open succeeds with the given password; a null password checks that the
     * file opens without one.
     */
    fun isPasswordCorrect(context: Context, path: String, password: String? = null): Boolean {
        return checkOpenFileResult(context, path, password, KMPDFDocumentError.kPDFDocumentErrorSuccess)
    }

    fun isPasswordCorrect(context: Context, uri: Uri, password: String? = null): Boolean {
        return checkOpenFileResult(context, uri, password, KMPDFDocumentError.kPDFDocumentErrorSuccess)
    }

    private fun checkOpenFileResult(
        context: Context, path: String, password: String?,
        result: KMPDFDocumentError
    ): Boolean {
        val document = KMPDFDocument(context)

        val error = document.open(path, password)

        // The result is taken before close so that the close call cannot change what is returned.
        val passed = error == result
        document.close()

        return passed
    }

    private fun checkOpenFileResult(
        context: Context, uri: Uri, password: String?,
        result: KMPDFDocumentError
    ): Boolean {
        val document = KMPDFDocument(context)

        val error = document.open(uri, password)

        val passed = error == result
        document.close()

        return passed
    }

    /**
     * Get the page count of the PDF document.
     *
     * @param context : Context
     * @param file  : the PDF File.
     * @return the Int of page count.
     */
    fun getPageCount(context: Context, file: File): Int {
        // The open result is not checked, so the count is whatever the SDK reports for a document
        // that failed to open.
        val document = KMPDFDocument(context)
        document.open(file.absolutePath)
        val count = document.pageCount
        document.close()
        return count
    }

    /**
     * Get the page count of the PDF document.
     *
     * @param context : Context
     * @param uri  : the PDF file Uri.
     * @return the Int of page count.
     */
    @Deprecated("",
        ReplaceWith("PdfBasicInfoHelper::getPageCount(Context, File)"),
        DeprecationLevel.ERROR)
    /**
     * Marked with error level, so any call site fails to compile.
     */
    fun getPageCount(context: Context, uri: Uri): Int {
        val document = KMPDFDocument(context)
        document.open(uri)
        val count = document.pageCount
        document.close()
        return count
    }

    /**
     * Get the bitmap of the specific page of PDF document.
     *
     * @param kmpdfDocument  : KMPDFDocument to calculate the bitmap for
     * @param position : the page position (start from 0).
     * @param picWidth : this value will be the Int to decide the picture width.
     * The picture height will be ratio with this value.
     * @param isDrawAnnotation : Boolean which indicates if annotation should be shown on the page when rendering
     * @return the Bitmap of page, null can be returned.
     */
    fun getBitmap(kmpdfDocument: KMPDFDocument, position: Int, picWidth: Int, isDrawAnnotation: Boolean = true): Bitmap? {
        return try {
            val page = kmpdfDocument.pageAtIndex(position) ?: throw RuntimeException("KMPDFPage is null!")
            val size = page.size ?: throw RuntimeException("size is null!")
            // Scale is the target width over the page width, e.g. a 600 wide page at 300 pixels
            // gives 0.5, and a height of 800 then becomes 400.
            val scale = picWidth/size.width()
            val scaleHeight = (size.height() * scale).roundToInt()
            // ARGB_4444 uses two bytes per pixel, which halves the memory of ARGB_8888.
            val bitmap = Bitmap.createBitmap(picWidth, scaleHeight, ARGB_4444)
            page.renderPage(bitmap, scale, picWidth, scaleHeight, 0, 0, picWidth, scaleHeight,
                -1, 255, 0, isDrawAnnotation, true)
            bitmap
        } catch (throwable: Exception) {
            // Missing pages, a null size and render failures all come back as null instead of
            // throwing.
            return null
        }
    }

    /**
     * Get the bitmap of the specific page of PDF document and close the document afterwards.
     *
     * @param context  : Context
     * @param filePath  : the PDF file path.
     * @param position : the page position (start from 0).
     * @param picWidth : this value will be the Int to decide the picture width.
     * The picture height will be ratio with this value.
     * @param isDrawAnnotation : Boolean which indicates if annotation should be shown on the page when rendering
     * @return the Bitmap of page, null can be returned.
     */
    fun getBitmap(context: Context, filePath: String, position: Int, picWidth: Int, isDrawAnnotation: Boolean = true): Bitmap? {
        val kmpdfDocument = KMPDFDocument(context)
        var bitmap: Bitmap? = null
        try {
            // Any result other than success is turned into an exception, so the caller only sees
            // null.
            val result = kmpdfDocument.open(filePath)
            if (result == KMPDFDocumentError.kPDFDocumentErrorSuccess) {
                bitmap = getBitmap(kmpdfDocument, position, picWidth, isDrawAnnotation)
            }
            else {
                throw RuntimeException("open($filePath): $result")
            }
        } catch (e: Exception) {
            bitmap = null
        }
        finally {
            // Close errors are swallowed so that a failed close cannot hide a bitmap that was
            // already rendered.
            try {
                kmpdfDocument.close()
            } catch (e: Exception) {

            }
        }
        return bitmap
    }
}
