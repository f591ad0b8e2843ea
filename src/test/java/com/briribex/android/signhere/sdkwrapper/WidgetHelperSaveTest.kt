/*
 * Places widgets on page 0 through `WidgetHelper`, fills them through the reader's Impl proxies,
 * saves, and reopens the file in a fresh `KMPDFDocument`. A `FlutterEngine` with the app's plugins
 * registered creates the reader platform view. A sign task is opened in it, and the main looper is
 * idled until page 0's view has its annotations, since `WidgetHelper` works on that page view.
 * After saving, every widget's name and rect, the text, the check states and the signature's
 * rendered colour are compared with what was set.
 */
package com.briribex.android.signhere.sdkwrapper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import com.briribex.android.signhere.flutter.FlutterHostRegistrant
import com.briribex.android.signhere.flutter.pigeon.ReviewCheckState
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.BaseFieldSetting
import com.briribex.android.signhere.sdkwrapper.model.field.FieldGroupType
import com.briribex.android.signhere.sdkwrapper.model.field.FieldSettingGroup
import com.briribex.android.signhere.sdkwrapper.model.field.FieldSettingGroupOptions
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfkit.document.KMPDFLicenceTest
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.StandardMessageCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Widgets placed and filled through WidgetHelper and the reader's Impl proxies, saved, and read back from the file. */
@RunWith(RobolectricTestRunner::class)
class WidgetHelperSaveTest {

    /**
     * Every field in this test belongs to signer "signer-1" and is drawn in red. Only the value
     * varies.
     */
    private fun field(setting: BaseFieldSetting, value: String? = null) =
        WidgetField("signer-1", null, value, null, setting, false, false, true, ReviewCheckState.NONE, Color.RED)

    /**
     * Every group uses the same area, below the text and signature fields. Each member still
     * carries its own coordinates.
     */
    private fun group(name: String, type: FieldGroupType, vararg items: WidgetField) =
        GroupWidgetField("signer-1", null, Color.RED, FieldSettingGroup(name, type, FieldSettingGroupOptions(false, false)), items.toMutableList(), RectF(40f, 400f, 440f, 600f))

    @Test
    fun widgetsComeBackAfterSaveAndReopen() {
        KMPDFLicenceTest.passLicenceCheck()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pdf = KMPDFLicenceTest.writePdf(activity.cacheDir)
        val args = mapOf("filePath" to pdf.path, "previewMode" to 1, "taskType" to 0)
        // Registers the app's plugins on the engine, so the "pdf_reader_view" factory is available
        // below.
        val engine = FlutterEngine(activity).also { FlutterHostRegistrant.registerWith(activity, it) }
        // The creation arguments are encoded with the standard codec, as Flutter sends them.
        val view = engine.platformViewsController.createView(activity, 1, "pdf_reader_view", StandardMessageCodec.INSTANCE.encodeMessage(args)) as FlutterReaderView
        activity.setContentView(view.view)
        view.viewModel.openSignTask(activity, emptyList(), emptyList())
        // Idles the main looper up to 200 times, sleeping 20 ms on each pass while page 0's view
        // has no annotation list yet.
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (WidgetHelper.getKMPDFPageView(0)?.annotations != null) return@repeat
            Thread.sleep(20)
        }

        WidgetHelper.addTextWidget(field(BaseFieldSetting.createDefaultTextFieldSetting("Name1", 0) as BaseFieldSetting), RectF(40f, 40f, 240f, 96f))
        WidgetHelper.addSignatureWidget(field(BaseFieldSetting.createDefaultSignatureSetting("Sign1", 0) as BaseFieldSetting), RectF(40f, 200f, 240f, 300f))
        // A single checkbox whose value "true" must come back checked.
        WidgetHelper.addWidgetGroup(group("Box", FieldGroupType.CHECKBOX,
            field(BaseFieldSetting.createDefaultCheckBoxSetting("Box1", 0, fieldGroupObjectId = "Box") as BaseFieldSetting, "true").apply { coordinates = RectF(60f, 420f, 116f, 476f) }))
        // Two radios in one group: Radio1 set "false" and Radio2 set "true".
        WidgetHelper.addWidgetGroup(group("Radio", FieldGroupType.RADIO,
            field(BaseFieldSetting.createDefaultRadioButtonSetting("Radio1", 0, fieldGroupObjectId = "Radio") as BaseFieldSetting, "false").apply { coordinates = RectF(160f, 420f, 216f, 476f) },
            field(BaseFieldSetting.createDefaultRadioButtonSetting("Radio2", 0, fieldGroupObjectId = "Radio") as BaseFieldSetting, "true").apply { coordinates = RectF(260f, 420f, 316f, 476f) }))
        // The text widget is found again by page index and field name, then filled through its
        // Impl proxy.
        WidgetHelper.setTextWidgetContent(WidgetHelper.getWidgetImplByFieldName(0, "Name1") as KMPDFTextWidgetImpl, "Ada Lovelace")
        // A solid blue 20×10 image as the ink, so any pixel inside the signature can be checked
        // for blue.
        val ink = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        assertEquals(true, WidgetHelper.setSignatureBitmap(WidgetHelper.getWidgetImplByFieldName(0, "Sign1") as KMPDFSignatureWidgetImpl, ink))
        val document = view.readerView.kmpdfDocument
        // Copies each rect before saving, so the comparison after reopening is against the placed
        // positions.
        val live = document.pageAtIndex(0).annotations.associate { (it as KMPDFWidget).fieldName to RectF(it.rect) }
        assertTrue(document.save())

        // A new document opened from the saved path, so only what reached the file is read.
        val again = KMPDFDocument(activity)
        assertEquals(KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorSuccess, again.open(pdf.path))
        val widgets = again.pageAtIndex(0).annotations.associateBy { (it as KMPDFWidget).fieldName }
        assertEquals(setOf("Name1", "Sign1", "Box1", "Radio1", "Radio2"), widgets.keys)
        // The field name is the assertion message, naming which widget moved.
        widgets.forEach { (name, widget) -> assertEquals(name, live[name], widget.rect) }
        assertEquals("Ada Lovelace", (widgets["Name1"] as KMPDFTextWidget).text)
        assertTrue((widgets["Box1"] as KMPDFCheckboxWidget).isChecked)
        // Radio buttons are read back as checkbox widgets, with their own checked state.
        assertFalse((widgets["Radio1"] as KMPDFCheckboxWidget).isChecked)
        assertTrue((widgets["Radio2"] as KMPDFCheckboxWidget).isChecked)
        val sign = widgets["Sign1"] as KMPDFSignatureWidget
        assertTrue(sign.isSigned)
        val rect = sign.rect
        val shown = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // Renders one pixel of page 0, at the signature's centre, into `shown`.
        again.pageAtIndex(0).renderPage(shown, 1f, 612, 792, rect.centerX().toInt(), rect.centerY().toInt(), 1, 1, -1, 255, 0, true, true)
        assertEquals(Color.BLUE, shown.getPixel(0, 0))
        again.close()
    }
}
