package com.briribex.kmpdfkit.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import com.briribex.kmpdfkit.annotation.KMImageScaleType;
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFRadiobuttonWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget.PSOWidgetType;
import com.briribex.kmpdfkit.document.KMPDFDocument;
import com.briribex.kmpdfkit.document.KMPDFLicenceTest;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Form fields given values and a signature, saved, and read back from the reopened file. */
@RunWith(RobolectricTestRunner.class)
public class KMPDFWidgetSaveTest {

    @Test
    public void widgetsComeBackAfterSaveAndReopen() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String path = KMPDFLicenceTest.writePdf(ctx.getCacheDir()).getAbsolutePath();
        KMPDFLicenceTest.passLicenceCheck();

        KMPDFDocument doc = new KMPDFDocument(ctx);
        assertEquals(KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorSuccess, doc.open(path));
        KMPDFPage page = doc.pageAtIndex(0);
        KMPDFTextWidget text = (KMPDFTextWidget) page.addFormWidget(PSOWidgetType.PSO_Widget_TextField);
        text.setFieldName("name");
        text.setRect(new RectF(10, 20, 110, 48));
        text.setText("Ada Lovelace");
        KMPDFCheckboxWidget box = (KMPDFCheckboxWidget) page.addFormWidget(PSOWidgetType.PSO_Widget_CheckBox);
        box.setChecked(true);
        KMPDFRadiobuttonWidget radio = (KMPDFRadiobuttonWidget) page.addFormWidget(PSOWidgetType.PSO_Widget_RadioButton);
        radio.setChecked(false);
        KMPDFSignatureWidget sign = (KMPDFSignatureWidget) page.addFormWidget(PSOWidgetType.PSO_Widget_SignatureFields);
        sign.setRect(new RectF(10, 100, 18, 102));
        Bitmap ink = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        ink.setPixels(new int[] {Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE}, 0, 4, 0, 0, 4, 2);
        assertTrue(sign.updateApWithBitmap(ink, KMImageScaleType.PSO_SCALETYPE_centerInside));
        assertTrue(doc.save());
        doc.close();

        KMPDFDocument again = new KMPDFDocument(ctx);
        assertEquals(KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorSuccess, again.open(path));
        assertEquals(2, again.getPageCount());
        List<KMPDFAnnotation> annots = again.pageAtIndex(0).getAnnotations();
        assertEquals(4, annots.size());
        KMPDFTextWidget text2 = (KMPDFTextWidget) annots.get(0);
        assertEquals("name", text2.getFieldName());
        assertEquals("Ada Lovelace", text2.getText());
        assertEquals(new RectF(10, 20, 110, 48), text2.getRect());
        assertTrue(((KMPDFCheckboxWidget) annots.get(1)).isChecked());
        assertFalse(((KMPDFRadiobuttonWidget) annots.get(2)).isChecked());
        KMPDFSignatureWidget sign2 = (KMPDFSignatureWidget) annots.get(3);
        assertTrue(sign2.isSigned());
        // the 4 x 2 ink, centred in the 4:1 field: a clear column each side, blue in the middle
        Bitmap shown = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        again.pageAtIndex(0).renderPage(shown, 1f, 612, 792, 10, 100, 8, 2, -1, 255, 0, true, true);
        assertEquals(Color.WHITE, shown.getPixel(0, 0));
        assertEquals(Color.BLUE, shown.getPixel(4, 1));
        again.close();
    }
}
