package com.briribex.kmpdfkit.document;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.RectF;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Documents open only behind the PDF licence. Runs in a JVM of its own (see pom.xml): the
 * engine's permission, once reached, holds for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
public class KMPDFLicenceTest {

    /** A PDF with a 612 x 792 page and a 595 x 842 page turned by 90 degrees. */
    public static File writePdf(File dir) throws Exception {
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >>",
            "<< /Type /Page /Parent 2 0 R >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Rotate 90 >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) pdf.append(String.format("%010d 00000 n \n", o));
        pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        File f = new File(dir, "two-pages.pdf");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII)); }
        return f;
    }

    /** The step behind the licence check, reached as KMPDFSdk.nativeVerity reaches it when every check passes. */
    public static void passLicenceCheck() throws Exception {
        Method m = KMPDFSdk.class.getDeclaredMethod("nativeInitPermission", String.class);
        m.setAccessible(true);
        m.invoke(null, "[\"reader\",\"form\"]");
    }

    @Test
    public void opensOnlyBehindTheLicence() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String path = writePdf(ctx.getCacheDir()).getAbsolutePath();

        KMPDFDocument doc = new KMPDFDocument(ctx);
        assertEquals(KMPDFDocument.PSOPDFDocumentError.KPDFDocumentNotVerifyLicense, doc.open(path));
        assertEquals(0, doc.getPageCount());

        passLicenceCheck();
        assertEquals(KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorSuccess, doc.open(path));
        assertEquals(2, doc.getPageCount());
        assertEquals(new RectF(0, 0, 612, 792), doc.pageAtIndex(0).getSize());
        assertEquals(new RectF(0, 0, 842, 595), doc.pageAtIndex(1).getSize());
        assertEquals(90, doc.pageAtIndex(1).getRotation());
        doc.close();
    }
}
