/*
 * Checks that sending a document to signers opens the signing reader in create-form mode.
 * `openRemoteSigning` records the file path, the signer list and the sort flag on
 * `PDFOpenManager`'s shared state, then starts `SignReaderActivity` from the host. The test builds
 * that reader from the recorded intent and reads the same state back. The SDK licence check is
 * passed before any PDF is written or opened.
 */
package com.briribex.android.signhere.screen.signreader.util

import android.app.Activity
import android.widget.TextView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.screen.signingtask.bean.SigningTaskBean
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.utils.Utils
import com.briribex.kmpdfkit.document.KMPDFLicenceTest
import com.briribex.sdkwrapper.SignHereMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Sending a document to others, as the signing-task screen's Next does: the session holds the
 * document and its signers in their order, and the reader opens in the create-form mode.
 */
@RunWith(RobolectricTestRunner::class)
class PDFOpenManagerTest {

    @Test
    fun remoteSigningOpensTheReaderWithTheSignersInOrder() {
        // Passed before the PDF is written or opened, so the SDK accepts the calls below.
        KMPDFLicenceTest.passLicenceCheck()
        // A plain host activity built by Robolectric, whose shadow records the reader's start
        // instead of launching it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pdf = KMPDFLicenceTest.writePdf(host.cacheDir).path
        // Each signer carries its own index and the colour at that index, so the order given here
        // is the order checked at 47 and 49.
        val signers = listOf(
            SigningTaskBean(0, "ann@example.com", "Ann", Utils.SignerColors[0]),
            SigningTaskBean(1, "bob@example.com", "Bob", Utils.SignerColors[1]),
        )

        // The `true` is the sort flag checked at 50; "Contract" is the title checked at 46.
        PDFOpenManager.getInstance().openRemoteSigning(
            host, pdf, signers, true, SignReaderActivity.TemplateType.NONE.name, "Contract"
        )

        // The intent `openRemoteSigning` fired; the reader is built from it so its extras alone
        // drive the mode, template type and title.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(SignReaderActivity::class.java.name, intent.component?.className)
        val reader = Robolectric.buildActivity(SignReaderActivity::class.java, intent).setup().get()
        assertEquals(SignHereMode.CREATE_FORM, reader.signHereMode)
        assertEquals(SignReaderActivity.TemplateType.NONE, reader.templateType)
        assertEquals("Contract", reader.findViewById<TextView>(R.id.pdf_title).text.toString())
        assertEquals(signers, reader.toolBarView!!.getSignerList())
        // These are shared fields on `PDFOpenManager`, so they must still hold what the call
        // stored after the reader has started.
        assertEquals(pdf, PDFOpenManager.filePath)
        assertEquals(listOf("ann@example.com", "bob@example.com"), PDFOpenManager.signingTasks.map { it.email })
        assertTrue(PDFOpenManager.isSortAscending)
    }
}
