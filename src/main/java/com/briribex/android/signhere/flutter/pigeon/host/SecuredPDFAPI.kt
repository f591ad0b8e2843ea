/*
 * Answers two PDF requests from the Dart side: whether a file needs a password, and stripping that
 * password by rewriting the file in place. Each call opens its own KMPDFDocument and closes it in
 * finally, so no document stays open between calls.
 */
package com.briribex.android.signhere.flutter.pigeon.host

import android.content.Context
import com.briribex.android.signhere.flutter.pigeon.HostSecuredPDFAPI
import com.briribex.android.signhere.flutter.pigeon.UnlockPdfResult
import com.briribex.android.signhere.sdkwrapper.saveAs
import com.briribex.kmpdfkit.document.KMPDFDocument
import java.io.File

/** Kotlin class implementing the Pigeon interface */
class SecuredPDFAPI constructor(context: Context): HostSecuredPDFAPI {
    private val context: Context = context

    override fun checkIfPdfLocked(filePath: String): Boolean? {
        val pdf = KMPDFDocument(context)
        return try {
            // Only the password error counts as locked; any other open result, or an exception,
            // reports false.
            pdf.open(filePath) == KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorPassword
        } catch (e: Exception) {
            false
        } finally {
            pdf.close()
        }
    }

    override fun unlockPdfWith(passcode: String, filePath: String): UnlockPdfResult {
        val pdf = KMPDFDocument(context)
        return try {
            if (pdf.open(filePath, passcode) == KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorPassword) {
                // This early return still runs the finally block, so the document is closed.
                return UnlockPdfResult(isPasswordError = true)
            }
            // The unlocked copy goes to the source path plus "_tmp", for example a.pdf_tmp. The
            // original is then deleted and the copy renamed into its place.
            val tempPath = "${filePath}_tmp"
            pdf.saveAs(tempPath)

            // Replace the file
            File(filePath).delete()
            File(tempPath).renameTo(File(filePath))

            UnlockPdfResult(filePath = filePath)
        } catch (e: Exception) {
            // Any exception, such as one from saveAs, reports a failure that is not a password
            // error and carries no path.
            UnlockPdfResult(isPasswordError = false)
        } finally {
            pdf.close()
        }
    }
}
