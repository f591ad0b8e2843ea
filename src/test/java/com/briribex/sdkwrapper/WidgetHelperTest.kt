/*
 * Drives WidgetHelper against a real PDF under Robolectric. WidgetHelper is called without an
 * instance, so the reader view, sign mode, document and listeners set on it stay in place across
 * calls. Each test first writes the file with writeDocument, which also creates the activity. It
 * then opens the file with openReader, which registers the view, mode and document on WidgetHelper
 * and waits for page 0 to load. Widgets are placed, counted, deleted or flattened through
 * WidgetHelper and checked both in the document's page annotations and in the page view's
 * wrappers. Taps reach the reader as onSingleTapUp at a widget's centre, and a menu they open is
 * read back as the latest shown PopupWindow.
 */
package com.briribex.sdkwrapper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget.PSOWidgetType
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfkit.document.KMPDFLicenceTest
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.sdkwrapper.contextmenu.FillFormContextMenuListener
import com.briribex.sdkwrapper.contextmenu.GuestSignContextMenuListener
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The old reader's widgets placed, counted, deleted and flattened through WidgetHelper, and the menus of a tapped widget by mode. */
@RunWith(RobolectricTestRunner::class)
class WidgetHelperTest {

    /**
     * Created by writeDocument and reused by openReader, so each test must call writeDocument
     * first; reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity
    private lateinit var pdf: File

    /**
     * WidgetHelper's state outlives this instance, so it is reset after every test; a test that
     * opens a second reader also calls reset itself in between.
     */
    @After
    fun tearDown() = WidgetHelper.reset()

    /** The two-page PDF, with [fields] of the given types at the given page rects on page 0, as a received task's file holds them. */
    private fun writeDocument(vararg fields: Pair<PSOWidgetType, RectF>) {
        // Runs before the activity and any KMPDFDocument are created.
        KMPDFLicenceTest.passLicenceCheck()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        pdf = KMPDFLicenceTest.writePdf(activity.cacheDir)
        val document = KMPDFDocument(activity).apply { open(pdf.path) }
        // Fields are named field0, field1 and so on in argument order, and the tests destructure
        // widgets(view) in that same order, so reordering the arguments changes which variable
        // holds which widget.
        fields.forEachIndexed { i, (type, rect) ->
            document.pageAtIndex(0).addFormWidget(type).apply { setFieldName("field$i"); setRect(rect) }
        }
        // The save must succeed and the document be closed, so that openReader's fresh document
        // reads the fields from the file.
        assertTrue(document.save())
        document.close()
    }

    /** The document opened in the old reader in [mode], as the reader screen sets it up. */
    private fun openReader(mode: SignHereMode, menu: ((DSReaderView) -> BaseContextMenuListener)? = null): DSReaderView {
        val document = KMPDFDocument(activity)
        // Fails at once when the file cannot be opened, rather than waiting out the loading loop
        // below.
        assertEquals(KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorSuccess, document.open(pdf.path))
        val view = DSReaderView(activity)
        // The menu factory gets the view, so a listener can act on the reader it belongs to; it is
        // set before the view is handed to WidgetHelper.
        menu?.let { view.contextMenuShowListener = it(view) }
        WidgetHelper.setReaderView(view)
        WidgetHelper.setSignMode(mode)
        WidgetHelper.setDocument(document)
        activity.setContentView(view)
        view.setKMPDFDocument(document)
        // Page 0 is not ready at once. Each round runs pending main-looper work and then sleeps 20
        // ms, for at most 200 rounds, about 4 seconds of sleep. It returns as soon as the first
        // child is a page view with its annotations list set.
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if ((view.getChild(0) as? KMPDFPageView)?.annotations != null) return view
            Thread.sleep(20)
        }
        fail("page 0 never loaded")
        // fail always throws, so this line is never reached; it only gives the function an end of
        // type Nothing, since Kotlin sees fail as returning Unit.
        throw IllegalStateException()
    }

    /**
     * Reads the document's own page 0, not the page view; every annotation is cast to KMPDFWidget,
     * so a non-widget annotation would throw ClassCastException.
     */
    private fun widgets(view: DSReaderView): List<KMPDFWidget> = view.kmpdfDocument.pageAtIndex(0).annotations.map { it as KMPDFWidget }

    /**
     * The page view keeps one wrapper per annotation; this picks the one wrapping the given
     * widget, and first throws NoSuchElementException when none does, as after a deletion.
     */
    private fun impl(view: DSReaderView, widget: KMPDFWidget) =
        (view.getChild(0) as KMPDFPageView).annotations.first { it.onGetAnnotation() == widget } as KMAnnotImpl<*>

    /** A tap on the widget's centre, given to the reader as the gesture detector gives it. */
    private fun tap(view: DSReaderView, widget: KMPDFWidget) {
        val page = view.getChild(0) as KMPDFPageView
        val size = view.getPageNoZoomSize(0)
        // widget.rect is in page space; it is converted to the page view's unzoomed size, then
        // scaled and offset by the page view's position. For example, a converted centre of (150,
        // 200) on a page view at left 0, top 30 with scale 2 gives a tap at (300, 430).
        val r = view.kmpdfDocument.pageAtIndex(0).convertRectFromPage(view.isCropMode, size.width(), size.height(), widget.rect)
        val x = page.left + r.centerX() * page.scaleValue
        val y = page.top + r.centerY() * page.scaleValue
        view.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        // Runs work posted by the tap, such as showing a menu, before the test looks at the
        // result.
        ShadowLooper.idleMainLooper()
    }

    /**
     * A menu that was shown and then dismissed counts as none.
     */
    private fun shownMenu(): PopupWindow? = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }

    private fun ink(colour: Int) = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }

    private fun pixelAt(document: KMPDFDocument, rect: RectF): Int {
        val shown = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // Renders a single pixel at the rect's centre, so the colour shows what the page itself
        // draws there.
        document.pageAtIndex(0).renderPage(shown, 1f, 612, 792, rect.centerX().toInt(), rect.centerY().toInt(), 1, 1, -1, 255, 0, true, true)
        return shown.getPixel(0, 0)
    }

    @Test
    fun widgetsPlacedAtTheScreenCentreAreCountedFoundAndDeleted() {
        writeDocument()
        val view = openReader(SignHereMode.GUEST_SIGN) { GuestSignContextMenuListener(it) }
        // The listeners record every callback in order, so the asserts below check both which
        // widgets were reported and their order.
        val added = mutableListOf<KMPDFAnnotation>()
        val deleted = mutableListOf<KMPDFAnnotation>()
        WidgetHelper.setAddListener(object : WidgetHelper.AddAnnotationListener {
            override fun onAddAnnotation(kmpdfAnnotation: KMPDFAnnotation) { added += kmpdfAnnotation }
        })
        WidgetHelper.setDeleteListener(object : WidgetHelper.DeleteAnnotationListener {
            override fun onDeleteAnnotation(kmpdfAnnotation: KMPDFAnnotation) { deleted += kmpdfAnnotation }
        })

        // computeCenteredRect gives a rect of the asked width and height around one shared centre:
        // the text is 150×50, the checkbox 50×50 and the signature 80×40.
        assertEquals(true, WidgetHelper.addTextWidget(WidgetHelper.computeCenteredRect(150f, 50f), Color.RED, "Text", 0, "Ada"))
        assertEquals(true, WidgetHelper.addCheckboxWidget(WidgetHelper.computeCenteredRect(50f, 50f), 0, Color.RED, true))
        assertEquals(true, WidgetHelper.addSignatureWidget(WidgetHelper.computeCenteredRect(80f, 40f), Color.RED, "Sign", ink(Color.BLUE)))
        // the last one added is focused, with the guest menu over it
        assertNotNull(shownMenu()!!.contentView.findViewById<View>(R.id.delete))

        val (text, box, sign) = widgets(view)
        // The add listener fired once per widget, in the order they were added, with the same
        // objects the page holds.
        assertEquals(added, listOf(text, box, sign))
        assertEquals("Ada", (text as KMPDFTextWidget).text)
        assertTrue((box as KMPDFCheckboxWidget).isChecked)
        assertTrue((sign as KMPDFSignatureWidget).isSigned)
        // each placed with the asked proportions, around one centre, under its own generated name
        assertEquals(3f, text.rect.width() / text.rect.height(), 0.01f)
        assertEquals(1f, box.rect.width() / box.rect.height(), 0.01f)
        assertEquals(text.rect.centerX(), sign.rect.centerX(), 0.5f)
        assertEquals(text.rect.centerY(), box.rect.centerY(), 0.5f)
        assertEquals(3, widgets(view).map { it.fieldName }.toSet().size)
        // findWidget looks a name up on one page: page 0 finds the checkbox, while page 1 of the
        // two-page file holds none and gives null.
        assertEquals(box, WidgetHelper.findWidget(0, box.fieldName, false))
        assertNull(WidgetHelper.findWidget(1, box.fieldName, false))

        val infos = listOf(text, box, sign).map { WidgetInfo(it.fieldName, Color.RED).apply { widget = it } }
        // countWidgets returns four counts over the listed pages; with all three widgets filled it
        // gives 2, 0, 3, 1.
        assertArrayEquals(intArrayOf(2, 0, 3, 1), WidgetHelper.countWidgets(listOf(PageWidgetInfo(0, infos))))
        // Emptying the text through its page-view wrapper moves one from the first count to the
        // second, from 2, 0 to 1, 1, while the third and fourth stay 3 and 1.
        WidgetHelper.setTextWidgetText(impl(view, text) as KMPDFTextWidgetImpl, "")
        assertArrayEquals(intArrayOf(1, 1, 3, 1), WidgetHelper.countWidgets(listOf(PageWidgetInfo(0, infos))))

        // deleteWidget takes the page-view wrapper; the page view's list then holds the text and
        // the signature in their old order.
        assertEquals(true, WidgetHelper.deleteWidget(impl(view, box)))
        assertEquals(listOf(text, sign), (view.getChild(0) as KMPDFPageView).annotations.map { it.onGetAnnotation() })
        // a signer's widgets go from the document by field name, page by page
        assertEquals(true, WidgetHelper.deleteWidgets(hashMapOf(0 to LinkedList(listOf(infos[0])))))
        // The delete listener saw the box first and the text second, and only the signature is
        // left in the document.
        assertEquals(listOf<KMPDFAnnotation>(box, text), deleted)
        assertEquals(listOf<KMPDFWidget>(sign), widgets(view))
    }

    @Test
    fun flattenAndExportWritesTheSignaturesIntoThePagesOfANewFile() {
        writeDocument()
        val view = openReader(SignHereMode.SELF_SIGN)
        // Placed with red ink while the provider below supplies a blue image, so a blue pixel
        // later proves which image reached the page.
        WidgetHelper.addSignatureWidget(WidgetHelper.computeCenteredRect(80f, 40f), Color.RED, "Sign", ink(Color.RED))
        WidgetHelper.addTextWidget(WidgetHelper.computeCenteredRect(150f, 50f), Color.RED, "Text", 0, "Ada")
        val (sign, text) = widgets(view)
        // the signer's saved image replaces the one drawn while placing it
        val image = File(activity.cacheDir, "sign.png").apply { FileOutputStream(this).use { ink(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val provider = object : SignaturePathProvider {
            // Gives a path only for the signature field; the text field gets null.
            override fun provideSignaturePath(fieldName: String?) = if (fieldName == sign.fieldName) image.path else null
        }
        // A copy taken before export, used afterwards to sample the same spot in both files.
        val signRect = RectF(sign.rect)
        val out = File(activity.cacheDir, "flattened.pdf").path

        // flattenAndExport returns the output path it was given; both field names are passed.
        assertEquals(out, WidgetHelper.flattenAndExport(listOf(sign.fieldName, text.fieldName), provider, out))

        val flat = KMPDFDocument(activity)
        assertEquals(KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorSuccess, flat.open(out))
        assertEquals(2, flat.pageCount)
        // The new file has both pages and no annotations on page 0, yet the blue image is drawn
        // where the signature was, so the field became page content.
        assertTrue(flat.pageAtIndex(0).annotations.isNullOrEmpty())
        assertEquals(Color.BLUE, pixelAt(flat, signRect))
        flat.close()
        // the task's own file keeps its form
        val original = KMPDFDocument(activity).apply { open(pdf.path) }
        assertTrue(original.pageAtIndex(0).annotations.isNullOrEmpty())
        // White at the same spot, so the export drew nothing into the task's file.
        assertEquals(Color.WHITE, pixelAt(original, signRect))
        original.close()
    }

    @Test
    fun aTappedFieldShowsTheFillMenuOrStartsSigning() {
        // Three fields on page 0 at well-separated heights, so each centre tap hits only one
        // field.
        writeDocument(PSOWidgetType.PSO_Widget_SignatureFields to RectF(100f, 100f, 300f, 160f),
            PSOWidgetType.PSO_Widget_TextField to RectF(100f, 300f, 300f, 340f),
            PSOWidgetType.PSO_Widget_CheckBox to RectF(100f, 500f, 140f, 540f))
        val signing = mutableListOf<KMAnnotImpl<*>>()
        val cleared = mutableListOf<KMAnnotImpl<*>>()
        val view = openReader(SignHereMode.FILL_FORM) {
            FillFormContextMenuListener(it).apply { onEditSignature = { w -> signing += w }; onClickClear = { w -> cleared += w } }
        }
        val (sign, text, box) = widgets(view)

        // An unsigned signature field starts signing at once and shows no menu.
        tap(view, sign)
        assertEquals(listOf(impl(view, sign)), signing)
        assertNull(shownMenu())

        // Once the field has an image, the same tap shows a menu instead. Its clear button reports
        // the wrapper, closes the menu and starts no new signing.
        WidgetHelper.updateSignatureImage(impl(view, sign) as KMPDFSignatureWidgetImpl, ink(Color.BLUE))
        tap(view, sign)
        val menu = shownMenu()!!
        menu.contentView.findViewById<View>(R.id.clear).performClick()
        assertEquals(listOf(impl(view, sign)), cleared)
        assertFalse(menu.isShowing)
        assertEquals(1, signing.size)

        tap(view, text)
        val textMenu = shownMenu()!!.contentView
        // A text field's menu offers edit, profile and clear.
        listOf(R.id.edit, R.id.profile, R.id.clear).forEach { assertNotNull(textMenu.findViewById<View>(it)) }

        tap(view, box)
        // In fill mode a checkbox tap toggles it directly.
        assertTrue((box as KMPDFCheckboxWidget).isChecked)
    }

    @Test
    fun signModesSelectATappedFieldWithItsMenuAndReadOnlyTakesNoTap() {
        writeDocument(PSOWidgetType.PSO_Widget_TextField to RectF(100f, 300f, 300f, 340f),
            PSOWidgetType.PSO_Widget_CheckBox to RectF(100f, 500f, 140f, 540f))
        // In read-only mode neither tap shows a menu or toggles the checkbox.
        var view = openReader(SignHereMode.READ_ONLY) { GuestSignContextMenuListener(it) }
        var (text, box) = widgets(view)
        tap(view, text)
        tap(view, box)
        assertNull(shownMenu())
        assertFalse((box as KMPDFCheckboxWidget).isChecked)
        // Cleared before a second reader opens in the same test, since tearDown runs only at the
        // end.
        WidgetHelper.reset()

        // Delete is wired to WidgetHelper.deleteWidget, so the menu's button removes the widget
        // from the document.
        view = openReader(SignHereMode.GUEST_SIGN) { GuestSignContextMenuListener(it).apply { onClickDelete = { w -> WidgetHelper.deleteWidget(w) } } }
        // The new reader opened a new document, so the widget variables are rebound to its
        // objects.
        widgets(view).let { text = it[0]; box = it[1] }
        tap(view, box)
        // In guest mode a checkbox tap focuses the widget and leaves it unchecked.
        assertTrue(impl(view, box).isFocused)
        assertFalse((box as KMPDFCheckboxWidget).isChecked)
        shownMenu()!!.contentView.findViewById<View>(R.id.delete).performClick()
        assertEquals(listOf(text), widgets(view))

        tap(view, text)
        val menu = shownMenu()!!.contentView
        assertNotNull(menu.findViewById<View>(R.id.edit))
        assertNotNull(menu.findViewById<View>(R.id.delete))
    }
}
