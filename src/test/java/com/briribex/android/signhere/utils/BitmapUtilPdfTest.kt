/*
 * Checks that `BitmapUtil` turns a list of image paths into a PDF with one page per image. Here
 * that is the same landscape JPEG twice. The new file is opened with the SDK's document class, and
 * its page count and the size of one page are compared with A4 turned on its side.
 */
package com.briribex.android.signhere.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfkit.document.KMPDFLicenceTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Photos become a PDF: one page an image, fitted into A4. */
@RunWith(RobolectricTestRunner::class)
class BitmapUtilPdfTest {

    @Test
    fun imagesBecomePagesOfANewPdf() {
        KMPDFLicenceTest.passLicenceCheck()
        val context = RuntimeEnvironment.getApplication()
        val photo = File(context.cacheDir, "photo.jpg")
        // A 200×100 photo, twice as wide as it is high, so the page takes the landscape branch.
        photo.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val target = File(context.cacheDir, "scan.pdf")

        // The same path twice gives two pages. `blockingFirst` waits until the file is written.
        BitmapUtil.onBitmapsToPDF(context, listOf(photo.path, photo.path), target.path).blockingFirst()

        val document = KMPDFDocument(context)
        assertEquals(KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorSuccess, document.open(target.path))
        assertEquals(2, document.pageCount)
        // Page index 1 is the second image. Both pages come from the same photo.
        val size = document.pageAtIndex(1).size
        assertEquals(842f, size.width(), 0.01f) // a landscape photo: A4 turned, as high as the photo's aspect keeps it
        assertEquals(421f, size.height(), 0.01f)
        document.close()
    }
}
