/*
 * Streams a PDF that already exists on disk to the Android print framework. The framework calls
 * onLayout first, and this reports a document that carries only a name and a content type. It then
 * calls onWrite, which copies the file into the descriptor the framework provides.
 */
package com.briribex.android.signhere.utils.print

import android.app.Activity
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File
import java.io.FileOutputStream

/**
 * Hands the PDF at [filePath] to the print service as it stands on disk, named [jobName]; the
 * file already holds the flattened pages, so [renderMode] changes nothing here.
 */
class PrintJobAdapter(
    private val activity: Activity,
    private val filePath: String,
    private val jobName: String,
    private val renderMode: Int
) : PrintDocumentAdapter() {

    override fun onLayout(
        oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback, extras: Bundle?
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder(jobName)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .build()
        // Reports a changed layout whenever the attributes are not equal, for example on the first
        // call, where the old attributes are null and the new ones are not.
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        pages: Array<out PageRange>?, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        // Any exception from opening or copying is caught here and passed to onWriteFailed with
        // its message, which may be null.
        runCatching {
            File(filePath).inputStream().use { input ->
                FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) }
            }
        }.onSuccess {
            // The requested pages and the cancellation signal are not used. The whole file is
            // written, so all pages are reported.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }.onFailure {
            callback.onWriteFailed(it.message)
        }
    }
}
