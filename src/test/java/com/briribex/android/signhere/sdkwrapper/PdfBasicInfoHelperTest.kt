/*
 * Builds a PDF protected by a user password and checks that `PdfBasicInfoHelper` sees the lock and
 * accepts only that password. `lockedPdf` derives the file key and the /U value with MD5 and RC4
 * from the password, a fixed /O value, the /P value and the file ID. It then patches those into
 * the text of `writePdf`'s output as an /Encrypt dictionary and trailer entries. The helpers at
 * the top of the companion object only support that derivation.
 */
package com.briribex.android.signhere.sdkwrapper

import com.briribex.kmpdfkit.document.KMPDFLicenceTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** A PDF locked with a user password (standard security handler, revision 3, 128-bit RC4). */
@RunWith(RobolectricTestRunner::class)
class PdfBasicInfoHelperTest {

    companion object {
        /**
         * The fixed 32-byte padding that fills the password out to 32 bytes, and that also seeds
         * the /U computation.
         */
        private val pad = intArrayOf(
            0x28, 0xBF, 0x4E, 0x5E, 0x4E, 0x75, 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56, 0xFF, 0xFA, 0x01, 0x08,
            0x2E, 0x2E, 0x00, 0xB6, 0xD0, 0x68, 0x3E, 0x80, 0x2F, 0x0C, 0xA9, 0xFE, 0x64, 0x53, 0x69, 0x7A
        ).map { it.toByte() }.toByteArray()

        /**
         * MD5 over the given parts taken in order, as if they were one array.
         */
        private fun md5(vararg parts: ByteArray) = MessageDigest.getInstance("MD5").run { parts.forEach { update(it) }; digest() }
        /**
         * RC4 is symmetric, so this one call both encrypts and decrypts.
         */
        private fun rc4(key: ByteArray, data: ByteArray) =
            Cipher.getInstance("ARCFOUR").run { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ARCFOUR")); doFinal(data) }
        /**
         * Lowercase hex, two digits per byte, as written inside the PDF's angle brackets.
         */
        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        /** [writePdf][KMPDFLicenceTest.writePdf]'s PDF locked with the user password [password]. */
        fun lockedPdf(dir: File, password: String): File {
            // The /O value is hashed into the key and written as /O below, so a reader derives the
            // same key. Its contents matter only in that both places agree.
            val o = ByteArray(32) { 0x11 }
            val id = "0123456789abcdef".toByteArray()
            // The same /P value goes into the key (as four little-endian bytes) and into the /P
            // entry. If the two differ, the password check fails.
            val p = -4
            var key = md5((password.toByteArray() + pad).copyOf(32), o, byteArrayOf(p.toByte(), (p shr 8).toByte(), (p shr 16).toByte(), (p shr 24).toByte()), id)
            // Fifty more MD5 rounds over the 16-byte digest.
            repeat(50) { key = md5(key) }
            var u = md5(pad, id)
            // Twenty RC4 passes. Pass i uses the key with every byte XORed by i (0 to 19).
            for (i in 0 until 20) u = rc4(ByteArray(16) { (key[it].toInt() xor i).toByte() }, u)
            val text = KMPDFLicenceTest.writePdf(dir).readText()
                .replace("/Root 1 0 R >>", "/Root 1 0 R /Encrypt 5 0 R /ID [<${hex(id)}> <${hex(id)}>] >>")
                .replace("xref\n", "5 0 obj\n<< /Filter /Standard /V 2 /R 3 /Length 128 /P $p /O <${hex(o)}> /U <${hex(u + ByteArray(16))}> >>\nendobj\nxref\n")
            return File(dir, "locked.pdf").apply { writeText(text) }
        }
    }

    @Test
    fun lockedFileOpensOnlyWithItsPassword() {
        val ctx = RuntimeEnvironment.getApplication()
        KMPDFLicenceTest.passLicenceCheck()
        val path = lockedPdf(ctx.cacheDir, "secret").absolutePath
        // The same file is refused with a wrong password and accepted with the right one.
        assertTrue(PdfBasicInfoHelper.isPasswordProtected(ctx, path))
        assertFalse(PdfBasicInfoHelper.isPasswordCorrect(ctx, path, "wrong"))
        assertTrue(PdfBasicInfoHelper.isPasswordCorrect(ctx, path, "secret"))
        // The unlocked original still reports its two pages.
        assertEquals(2, PdfBasicInfoHelper.getPageCount(ctx, KMPDFLicenceTest.writePdf(ctx.cacheDir)))
    }
}
