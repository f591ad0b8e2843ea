/*
 * Keeps one shared PDF document and reader view, and runs all form-widget work on them. It adds
 * tick or circle checkboxes, signature fields and text fields at a view rectangle, sets text, font
 * size and signature images, colors widgets, marks them required, counts and deletes them, and
 * finally flattens and saves the document. setDocument and setReaderView come first, since most
 * methods return null or false when either is absent, and reset clears both. The add methods
 * convert a zoomed view rectangle into page space, style the new widget, notify the add listener
 * and then hand it to the page view. The lists passed to loadPageWidgets drive colors and circle
 * styles on every page, while required flags from FieldAttrInfo reach only page views near the
 * current page.
 */
package com.briribex.sdkwrapper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import com.briribex.android.signhere.screen.signreader.bean.FieldAttrInfo
import com.briribex.android.signhere.utils.ScreenUtils
import com.briribex.kmpdfkit.annotation.KMImageScaleType
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.KMTextAlignment
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfkit.page.KMPDFPage
import com.briribex.kmpdfkit.utils.KMMathUtils
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.kmpdfreader.reader.KMPDFReaderView
import com.briribex.kmpdfreader.reader.OnTextChangedListener
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.Locale

/**
 * A singleton, so every caller in the process shares the state below until reset replaces it.
 */
object WidgetHelper {

    /**
     * Used by the loops that visit every page and its annotations, while work on the screen goes
     * through readerView.
     */
    private var document: KMPDFDocument? = null
    /**
     * Holds the on-screen page views, and setReaderView also passes it on to SignModeSettings.
     */
    private var readerView: KMPDFReaderView? = null
    /**
     * Called for each new widget after its rect and appearance are set, but before the page view
     * receives it.
     */
    private var addListener: AddAnnotationListener? = null
    /**
     * Called for each widget that deleteWidget or deleteWidgets removes.
     */
    private var deleteListener: DeleteAnnotationListener? = null
    /**
     * setSignMode turns this value into the sign and fill switches of SignModeSettings.
     */
    private var signMode: SignHereMode? = null

    private val date = Date()    // 當前時間
    /**
     * Source of required flags, which setFieldAttrInfos replaces by identity and then applies
     * again.
     */
    private var fieldAttrInfos: List<FieldAttrInfo> = emptyList()
    /**
     * Per-page entries whose field names and colors pick border colors and circle check styles.
     */
    private var multiUserPageWidgets: List<PageWidgetInfo> = mutableListOf()
    private var userPageWidgets: List<PageWidgetInfo> = mutableListOf()
    /**
     * getFieldNames hands out this mutable list itself, so callers share and may change it, and
     * reset swaps in a new empty list.
     */
    private var fieldNames: MutableList<String> = arrayListOf()

    fun getSignMode(): SignHereMode? {
        return signMode
    }

    fun getUserPageWidgets(): List<PageWidgetInfo> {
        return userPageWidgets
    }

    /**
     * Searches the document page rather than the page view and returns the first widget whose
     * field name matches. It returns null when the name, document or page is missing or nothing
     * matches.
     */
    fun findWidget(pageIndex: Int, fieldName: String?, z: Boolean): KMPDFWidget? {
        fieldName ?: return null
        val page = getPage(pageIndex) ?: return null
        return page.annotations.find { fieldName == (it as? KMPDFWidget)?.fieldName } as? KMPDFWidget
    }

    /**
     * Returns [filled, empty, total, checked]. Checked boxes count only as checked and unchecked
     * boxes as empty, text counts as filled when non-empty, and a signature counts as filled when
     * signed. Null widgets and other types are skipped. Example: one checked box, one empty text
     * field and one signed signature give [1, 1, 3, 1].
     */
    fun countWidgets(pageWidgetInfoList: List<PageWidgetInfo>): IntArray {
        var filled = 0
        var empty = 0
        var checked = 0
        for (pageWidgetInfo in pageWidgetInfoList) {
            for (widgetInfo in pageWidgetInfo.widgetInfoList) {
                val kmpdfWidget = widgetInfo.widget ?: continue
                when (kmpdfWidget) {
                    is KMPDFCheckboxWidget -> if (kmpdfWidget.isChecked) checked++ else empty++
                    is KMPDFTextWidget -> if (kmpdfWidget.text?.isNotEmpty() == true) filled++ else empty++
                    is KMPDFSignatureWidget -> if (kmpdfWidget.isSigned) filled++ else empty++
                }
            }
        }
        // The total is the sum of the three counts, so skipped entries are not part of it.
        return intArrayOf(filled, empty, filled + empty + checked, checked)
    }

    /**
     * Only hides the soft keyboard and does not redraw anything.
     */
    fun invalidateReader() {
        readerView?.hideSoftInput()
    }

    /**
     * The reader view and mode go through their setters, so SignModeSettings also gets the null
     * view. A null mode leaves its switches as they were. setFieldAttrInfos runs last, when
     * readerView is already null, so applyRequiredFlags returns at once.
     */
    fun reset() {
        addListener = null
        deleteListener = null
        setSignMode(null)
        setReaderView(null)
        // The document is closed here, so callers must not use it after reset.
        document?.close()
        document = null
        multiUserPageWidgets = mutableListOf()
        userPageWidgets = mutableListOf()
        fieldNames = arrayListOf()
        setFieldAttrInfos(emptyList())
    }

    //重置顏色
    fun resetWidgetsColor(): Boolean {
        // Gives every text, checkbox and signature widget in the document a black border, the
        // 0xFFFFFF background value and zero fill transparency. setWidgetStyle skips signed
        // signatures. Returns false only when no document is set.
        return applyColorsToWidgets({ _, _ -> Color.BLACK }, { _, _ -> 0xFFFFFF }, 0.0f)
    }

    /**
     * The identity check skips the pass only when the same list instance comes again. An equal but
     * new list still runs the required flags.
     */
    fun setFieldAttrInfos(value: List<FieldAttrInfo>) {
        if (fieldAttrInfos === value) return
        fieldAttrInfos = value
        applyRequiredFlags(value)
    }

    /**
     * Returns quietly when there is no current page view or no valid text widget. The font is set,
     * the custom appearance rebuilt, the proxy told and the view redrawn, in that order, so the
     * redraw shows the new size.
     */
    fun setTextWidgetFontSize(kmpdfTextWidgetImpl: KMPDFTextWidgetImpl, fontSize: Float) {
        val pageView = getCurrentPageView() ?: return
        val kmpdfTextWidget = kmpdfTextWidgetImpl.onGetAnnotation() as? KMPDFTextWidget ?: return
        if(kmpdfTextWidget.isValid() == false) return

        kmpdfTextWidget.setFontSize(fontSize)
        kmpdfTextWidget.updateFormCustomAp(true)
        kmpdfTextWidgetImpl.onAnnotAttrChange()
        pageView.invalidate()
    }

    fun setDocument(kmpdfDocument: KMPDFDocument?) {
        document = kmpdfDocument
    }

    fun getReaderView(): KMPDFReaderView? = readerView

    /**
     * Returns early for the same view, and otherwise forwards the new one, null included, to
     * SignModeSettings.
     */
    fun setReaderView(kmpdfReaderView: KMPDFReaderView?) {
        if (readerView == kmpdfReaderView) return
        readerView = kmpdfReaderView
        SignModeSettings.setReaderView(kmpdfReaderView)
    }

    fun setAddListener(addAnnotationListener: AddAnnotationListener?) {
        addListener = addAnnotationListener
    }

    fun setDeleteListener(deleteAnnotationListener: DeleteAnnotationListener?) {
        deleteListener = deleteAnnotationListener
    }

    /**
     * Equal modes return early, so applySignMode runs only when the mode really changes.
     */
    fun setSignMode(signHereMode: SignHereMode?) {
        if (signMode == signHereMode) return
        signMode = signHereMode
        applySignMode()
    }

    /**
     * Returns null when the proxy holds no valid signature widget. Otherwise it draws the bitmap
     * centered inside the widget, refreshes the proxy and returns the library's result of the
     * drawing.
     */
    fun updateSignatureImage(kmpdfSignatureWidgetImpl: KMPDFSignatureWidgetImpl, bitmap: Bitmap): Boolean? {
        val kmpdfSignatureWidget = kmpdfSignatureWidgetImpl.onGetAnnotation() as? KMPDFSignatureWidget ?: return null

        if(kmpdfSignatureWidget.isValid() == false) return null

        val updateApWithBitmap = kmpdfSignatureWidget
            .updateApWithBitmap(bitmap, KMImageScaleType.PSO_SCALETYPE_centerInside)
        kmpdfSignatureWidgetImpl.refresh()
        return updateApWithBitmap
    }

    /**
     * Returns null when there is no current page view or no valid text widget, and otherwise the
     * result of setText. The appearance is rebuilt and the view redrawn even when setText reports
     * false.
     */
    fun setTextWidgetText(kmpdfTextWidgetImpl: KMPDFTextWidgetImpl, text: String?): Boolean? {
        val pageView = getCurrentPageView() ?: return null
        val kmpdfTextWidget = kmpdfTextWidgetImpl.onGetAnnotation() as? KMPDFTextWidget ?: return null

        if(kmpdfTextWidget.isValid() == false) return null

        val isSet = kmpdfTextWidget.setText(text)
        kmpdfTextWidget.updateFormCustomAp(true)
        kmpdfTextWidgetImpl.onAnnotAttrChange()
        pageView.invalidate()
        return isSet
    }

    fun loadPageWidgets(userFieldNames: List<PageWidgetInfo>, multiUserFieldNames: List<PageWidgetInfo>) {
        Date(System.currentTimeMillis())
        // Both passes below read multiUserPageWidgets, so it must be assigned before they run, and
        // both return at once when no document is set.
        multiUserPageWidgets = multiUserFieldNames
        userPageWidgets = userFieldNames
        changeWidgetsColor()
        updateCircleCheckStyles()
    }

    // 收集目前頁面前後兩頁內的所有欄位，再根據FieldAttrInfo做比對
    fun applyRequiredFlags(list: List<FieldAttrInfo> = fieldAttrInfos) {
        // Visits only page views from two before to two after the current page; for example,
        // current page 5 covers 3 to 7. Indexes where getChild gives no KMPDFPageView are skipped.
        // Widgets outside that window keep their old flag until this runs again while they are
        // near.
        val readerView = readerView ?: return
        val currentPage = readerView.pageNum
        for (pageIndex in currentPage - 2..currentPage + 2) {
            val kmpdfPageView = readerView.getChild(pageIndex) as? KMPDFPageView ?: continue
            val annotations = kmpdfPageView.annotations ?: continue
            val widgetList = annotations.filterIsInstance<KMAnnotImpl<*>>()
            var mDirty = false
            for (kmpdfWidgetDefaultImpl in widgetList) {
                val kmpdfWidget = kmpdfWidgetDefaultImpl.onGetAnnotation() as? KMPDFWidget ?: continue
                // The first FieldAttrInfo with the same field name is used, and widgets with no
                // match keep their flag.
                val fieldAttrInfo = list.find { it.fieldName == kmpdfWidget.getFieldName() } ?: continue
                val required = fieldAttrInfo.isRequired

                // Only a real change marks the proxy dirty, so a page is redrawn once, and only
                // when at least one flag changed.
                if (kmpdfWidgetDefaultImpl.isRequired() != required) {
                    kmpdfWidgetDefaultImpl.setRequired(required)
                    kmpdfWidgetDefaultImpl.isDirty = true
                    mDirty = true
                }
            }
            if (mDirty) {
                kmpdfPageView.invalidate()
            }
        }
    }

    /**
     * Prepares the page view's input box for a text widget. The border scales with zoom, so 2 at
     * zoom 1.5 gives 3. The one-shot listener is set before createInputBox. Returns null when
     * there is no current page view or no valid text widget, and true otherwise.
     */
    fun setupTextEditor(
        kmpdfTextWidgetImpl: KMPDFTextWidgetImpl,
        listener: ((BaseAnnotImpl<*>) -> Unit)? = null
    ): Boolean? {
        val pageView = getCurrentPageView() ?: return null
        val kmpdfTextWidget = kmpdfTextWidgetImpl.onGetAnnotation() as? KMPDFTextWidget ?: return null

        if(kmpdfTextWidget.isValid() == false) return null

        val zoom = pageView.scaleValue
        pageView.setEditTextBorderWidth(2.0f * zoom)
        pageView.setEditTextPadding(2, 2, 2, 2)
        pageView.setOnTextChangedListener(TextChangeListener(pageView, listener))
        pageView.createInputBox(kmpdfTextWidgetImpl)
        return true
    }

    /**
     * Looks only at the current page view and takes the first proxy whose widget has the matching
     * field name. The flag is set and the view redrawn only when the flag changes, and widgets on
     * other pages are left alone.
     */
    fun applyRequiredState(fieldAttrInfo: FieldAttrInfo) {
        val readerView = readerView ?: return
        val pageView = readerView.getChild(readerView.pageNum) as? KMPDFPageView ?: return
        val kmpdfWidgetDefaultImpl =
            (pageView.annotations?.find { ((it as? KMAnnotImpl<*>)?.onGetAnnotation() as? KMPDFWidget)?.getFieldName() == fieldAttrInfo.fieldName })
                    as? KMAnnotImpl<*>
                ?: return

        val z = fieldAttrInfo.isRequired
        if (kmpdfWidgetDefaultImpl.isRequired() == z) return
        kmpdfWidgetDefaultImpl.setRequired(z)
        kmpdfWidgetDefaultImpl.isDirty = true
        pageView.invalidate()
    }

    /**
     * The border color comes from the multi-user entry whose pageNum equals the zero-based loop
     * index and whose field name matches, and is black otherwise. With no background function the
     * background equals the border. The fill transparency is 0.3.
     */
    private fun changeWidgetsColor(): Boolean {
        fun provideColor(pageIndex: Int, fieldName: String?) :Int {
            val pageWidgetInfo = multiUserPageWidgets.find { it.pageNum == pageIndex }
            val widgetInfo = pageWidgetInfo?.widgetInfoList?.firstOrNull { it.fieldName == fieldName }
            return widgetInfo?.color ?: Color.BLACK
        }
        return applyColorsToWidgets(::provideColor,null,0.3F)
    }

    /**
     * Walks every widget annotation on every page and styles only text, checkbox and signature
     * widgets. A null background function, or one that returns null, makes the background the same
     * as the border color. Returns false only when no document is set.
     */
    private fun applyColorsToWidgets(
        borderColorOf: (Int, String?) -> Int,
        backgroundColorOf: ((Int, String?) -> Int?)?,
        borderAlpha: Float
    ): Boolean {
        val currentDocument = document ?: return false
        val pageCount = currentDocument.pageCount
        for (i in 0 until pageCount) {
            val currentPage = currentDocument.pageAtIndex(i)
            val annotations = currentPage.annotations ?: continue
            for (kmpdfAnnotation in annotations) {
                if (kmpdfAnnotation == null ||
                    kmpdfAnnotation.type != KMPDFAnnotation.Type.WIDGET
                ) continue
                val kmpdfWidget = kmpdfAnnotation as? KMPDFWidget ?: continue

                if (kmpdfWidget is KMPDFTextWidget ||
                    kmpdfWidget is KMPDFCheckboxWidget ||
                    kmpdfWidget is KMPDFSignatureWidget
                ) {
                    val borderColor = borderColorOf(i, kmpdfWidget.getFieldName())
                    val backgroundColor = backgroundColorOf?.invoke(i, kmpdfWidget.getFieldName()) ?: borderColor
                    setWidgetStyle(kmpdfWidget, borderColor, backgroundColor, borderAlpha)
                }
            }
        }
        return true
    }

    /**
     * Only checkboxes already in circle style that are listed for their page in
     * multiUserPageWidgets get the circle check mark and a rebuilt appearance. All other
     * checkboxes keep their check style.
     */
    private fun updateCircleCheckStyles() {
        val currentDocument = document ?: return
        val pageCount = currentDocument.pageCount
        for (i in 0 until pageCount) {
            val currentPage = currentDocument.pageAtIndex(i)
            val annotations = currentPage.annotations ?: continue
            for (kmpdfAnnotation in annotations) {
                if (kmpdfAnnotation == null ||
                    kmpdfAnnotation.type != KMPDFAnnotation.Type.WIDGET
                ) continue
                val kmpdfCheckboxWidget = kmpdfAnnotation as? KMPDFCheckboxWidget ?: continue

                if (kmpdfCheckboxWidget.checkBoxStyle ===
                    KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_CIRCLE &&
                    multiUserPageWidgets.find { it.pageNum == i }?.widgetInfoList?.find{ it.fieldName == kmpdfCheckboxWidget.getFieldName()} != null
                ) {
                    kmpdfCheckboxWidget.setWidgetCheckStyle(KMPDFWidget.PSOCheckStyle.PSO_CK_Circle)
                    kmpdfCheckboxWidget.updateFormCustomAp(true)
                }
            }
        }
    }

    private fun assignGeneratedFieldName(widget: KMPDFWidget) {
        widget.setFieldName(generateFieldName())
    }

    /**
     * Builds a fixed prefix, an underscore, fourteen digits of local year, month, day, hour,
     * minute and second, an underscore, then System.nanoTime modulo 10000 as four digits. Calendar
     * months start at zero, hence the +1. Two names made in the same second differ only through
     * that remainder.
     */
    private fun generateFieldName(): String {
        val calendar = Calendar.getInstance()
        return java.lang.String.format(
            Locale.US,
            "%s_%04d%02d%02d%02d%02d%02d_%04d",
            "DottedSign",
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH] + 1,
            calendar[Calendar.DAY_OF_MONTH],
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE],
            calendar[Calendar.SECOND],
            System.nanoTime() % 10000
        )
    }

    private fun getPage(pageIndex: Int): KMPDFPage? {
        return document?.pageAtIndex(pageIndex)
    }

    /**
     * The child view counts only when it is a KMPDFPageView, and otherwise the result is null.
     */
    private fun getPageView(pageIndex: Int): KMPDFPageView? {
        return readerView?.getChild(pageIndex) as? KMPDFPageView
    }

    /**
     * The page index comes from the reader view and the page from the document, so this needs both
     * to be set.
     */
    private fun getCurrentPage(): KMPDFPage? {
        return readerView?.let { getPage(it.pageNum) }
    }

    private fun getCurrentPageView(): KMPDFPageView? {
        return readerView?.let { getPageView(it.pageNum) }
    }

    /**
     * Style 0 adds a tick checkbox and style 1 a circle checkbox. Any other style, or a null rect,
     * returns null without touching the page.
     */
    fun addCheckboxWidget(
        rectF: RectF?,
        style: Int,
        color: Int,
        checked: Boolean = false
    ): Boolean? {
        rectF ?: return null
        return when (style) {
            0 -> addTickCheckbox(rectF, color, checked)
            1 -> addCircleCheckbox(rectF, color, checked)
            else -> null
        }
    }

    /**
     * rectF is in zoomed page-view space. It is divided by the view scale, so a 100-wide rect at
     * scale 2 becomes 50, and then converted to page coordinates using the unzoomed page size and
     * crop mode. The widget is created on the page before that size check, so a failed check
     * deletes it again. The add listener runs before the page view gets the widget, whose proxy
     * starts as not required.
     */
    private fun addTickCheckbox(rectF: RectF, color: Int, checked: Boolean): Boolean? {
        val readerView = readerView ?: return null
        readerView.hideSoftInput()

        val pageView = getCurrentPageView() ?: return null
        val page = getCurrentPage() ?: return null
        val kmpdfWidget = page.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox)
        val kmpdfCheckboxWidget = kmpdfWidget as? KMPDFCheckboxWidget ?: return null
        if(kmpdfCheckboxWidget.isValid() == false) return null
        kmpdfCheckboxWidget.setChecked(checked)
        kmpdfCheckboxWidget.setCheckBoxStyle(KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_TICK)
        kmpdfCheckboxWidget.setWidgetCheckStyle(KMPDFWidget.PSOCheckStyle.PSO_CK_Check)
        kmpdfCheckboxWidget.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid)
        kmpdfCheckboxWidget.setWidgetCheckColor(Color.BLACK)
        kmpdfCheckboxWidget.setBorderWidth(2.0f)
        assignGeneratedFieldName(kmpdfCheckboxWidget)
        applyDefaultStyle(kmpdfCheckboxWidget, color)

        val desRect = RectF().also {
            KMMathUtils.scaleRectF(rectF, it, 1.0f / pageView.getScaleValue())
        }
        // The conversion uses the unzoomed page size, not the current size of the view.
        val pageRectF = readerView.getPageNoZoomSize(pageView.getPageNum())
        // An empty page rect would give a zero-sized conversion, so the add is aborted and the
        // widget already added to the page is removed.
        if (pageRectF == null || pageRectF.isEmpty) {
            page.deleteAnnotation(kmpdfCheckboxWidget)
            return null
        }

        desRect.set(page.convertRectToPage(readerView.isCropMode, pageRectF.width(), pageRectF.height(), desRect))

        // The rect is set before updateFormCustomAp, so the appearance is built for the final
        // position and size.
        kmpdfCheckboxWidget.setRect(desRect)
        kmpdfCheckboxWidget.updateFormCustomAp(true)
        addListener?.onAddAnnotation(kmpdfCheckboxWidget)
        (pageView.addAnnotation(kmpdfCheckboxWidget, true) as? KMPDFCheckboxWidgetImpl)?.setRequired(false)
        return true
    }

    /**
     * Follows the same steps as addTickCheckbox, except that it uses the circle checkbox style and
     * the circle check style.
     */
    private fun addCircleCheckbox(rectF: RectF, color: Int, checked: Boolean): Boolean? {
        val readerView = readerView ?: return null
        readerView.hideSoftInput()

        val pageView = getCurrentPageView() ?: return null
        val page = getCurrentPage() ?: return null
        val kmpdfWidget = page.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox)
        val kmpdfCheckboxWidget = kmpdfWidget as? KMPDFCheckboxWidget ?: return null
        if(kmpdfCheckboxWidget.isValid() == false) return null
        kmpdfCheckboxWidget.setChecked(checked)
        kmpdfCheckboxWidget.setCheckBoxStyle(KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_CIRCLE)
        kmpdfCheckboxWidget.setWidgetCheckStyle(KMPDFWidget.PSOCheckStyle.PSO_CK_Circle)
        kmpdfCheckboxWidget.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid)
        kmpdfCheckboxWidget.setWidgetCheckColor(Color.BLACK)
        kmpdfCheckboxWidget.setBorderWidth(2.0f)
        assignGeneratedFieldName(kmpdfCheckboxWidget)
        applyDefaultStyle(kmpdfCheckboxWidget, color)

        val desRect = RectF().also {
            KMMathUtils.scaleRectF(rectF, it, 1.0f / pageView.getScaleValue())
        }
        val pageRectF = readerView.getPageNoZoomSize(pageView.getPageNum())
        if (pageRectF == null || pageRectF.isEmpty) {
            page.deleteAnnotation(kmpdfCheckboxWidget)
            return null
        }

        desRect.set(page.convertRectToPage(readerView.isCropMode, pageRectF.width(), pageRectF.height(), desRect))

        kmpdfCheckboxWidget.setRect(desRect)
        kmpdfCheckboxWidget.updateFormCustomAp(true)
        addListener?.onAddAnnotation(kmpdfCheckboxWidget)
        (pageView.addAnnotation(kmpdfCheckboxWidget, true) as? KMPDFCheckboxWidgetImpl)?.setRequired(false)
        return true
    }

    /**
     * Creates a signature field with zero border width, converts the rect as the checkbox paths do
     * and passes required to the proxy. An optional bitmap is drawn through updateSignatureImage
     * once the proxy exists. Exceptions from that step are printed, and the method still returns
     * true.
     */
    fun addSignatureWidget(rectF: RectF?, color: Int, tag: String, bitmap: Bitmap? = null, required: Boolean = false): Boolean? {
        rectF ?: return null
        val readerView = readerView ?: return null
        readerView.hideSoftInput()

        val pageView = getCurrentPageView() ?: return null
        val page = getCurrentPage() ?: return null
        val kmpdfWidget = page.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_SignatureFields)
        val kmpdfSignatureWidget = kmpdfWidget as? KMPDFSignatureWidget ?: return null
        if(kmpdfSignatureWidget.isValid() == false) return null
        kmpdfSignatureWidget.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid)
        kmpdfSignatureWidget.setBorderWidth(0.0f)
        assignGeneratedFieldName(kmpdfSignatureWidget)
        applyDefaultStyle(kmpdfSignatureWidget, color)

        val desRect = RectF().also {
            KMMathUtils.scaleRectF(rectF, it, 1.0f / pageView.getScaleValue())
        }
        val pageRectF = readerView.getPageNoZoomSize(pageView.getPageNum())
        if (pageRectF == null || pageRectF.isEmpty) {
            page.deleteAnnotation(kmpdfSignatureWidget)
            return null
        }

        desRect.set(page.convertRectToPage(readerView.isCropMode, pageRectF.width(), pageRectF.height(), desRect))

        kmpdfSignatureWidget.setRect(desRect)
        kmpdfSignatureWidget.updateFormCustomAp(true)
        addListener?.onAddAnnotation(kmpdfSignatureWidget)
        val signatureWidgetImpl = pageView.addAnnotation(kmpdfSignatureWidget, true) as? KMPDFSignatureWidgetImpl
        signatureWidgetImpl?.setRequired(required)
        // Drawing needs the signature proxy, so when the page view returns another proxy type the
        // image is not drawn.
        if (bitmap != null && signatureWidgetImpl != null) {
            try {
                updateSignatureImage(signatureWidgetImpl, bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return true
    }

    /**
     * A signed signature widget returns early, unchanged. A transparency of exactly 1 rebuilds the
     * standard appearance. Any other value builds the custom appearance, such as 0.3 from
     * applyDefaultStyle or 0 from resetWidgetsColor.
     */
    private fun setWidgetStyle(kmpdfWidget: KMPDFWidget, borderColor: Int, backgroundColor: Int, transparency: Float) {
        if (kmpdfWidget is KMPDFSignatureWidget && kmpdfWidget.isSigned) return
        kmpdfWidget.setWidgetBorderRGBColor(borderColor)
        kmpdfWidget.setWidgetBgRGBColor(backgroundColor)
        kmpdfWidget.setFilledTransparency(transparency)
        if (transparency == 1.0f) {
            kmpdfWidget.updateFormAp()
        } else {
            kmpdfWidget.updateFormCustomAp(true)
        }
    }

    /**
     * Signing is on in self, guest and create modes and fill is on only in fill mode. Read-only
     * turns both off. A null or unlisted mode changes nothing, so the earlier switches stay.
     */
    private fun applySignMode() {
        val signModeSettings = SignModeSettings
        when (signMode) {
            SignHereMode.SELF_SIGN -> {
                signModeSettings.setSignEnabled(true)
                signModeSettings.setFillEnabled(false)
            }
            SignHereMode.GUEST_SIGN -> {
                signModeSettings.setSignEnabled(true)
                signModeSettings.setFillEnabled(false)
            }
            SignHereMode.READ_ONLY -> {
                signModeSettings.setSignEnabled(false)
                signModeSettings.setFillEnabled(false)
            }
            SignHereMode.CREATE_FORM -> {
                signModeSettings.setSignEnabled(true)
                signModeSettings.setFillEnabled(false)
            }
            SignHereMode.FILL_FORM -> {
                signModeSettings.setSignEnabled(false)
                signModeSettings.setFillEnabled(true)
            }
            else -> {}
        }
    }

    /**
     * The same color serves as border and background, with 0.3 fill transparency.
     */
    private fun applyDefaultStyle(widget: KMPDFWidget, color: Int) {
        setWidgetStyle(widget, color, color, 0.3f)
    }

    /**
     * Reads the background only for signature, checkbox and text types whose cast succeeds. Any
     * other type, or a failed cast, gives black.
     */
    fun getBackgroundColor(kmpdfWidget: KMPDFWidget): Int {
        val backgroundColor =  when (kmpdfWidget.widgetType) {
            KMPDFWidget.PSOWidgetType.PSO_Widget_SignatureFields -> (kmpdfWidget as? KMPDFSignatureWidget)?.widgetBgRGBColor
            KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox -> (kmpdfWidget as? KMPDFCheckboxWidget)?.widgetBgRGBColor
            KMPDFWidget.PSOWidgetType.PSO_Widget_TextField -> (kmpdfWidget as? KMPDFTextWidget)?.widgetBgRGBColor
            else ->  null
        }
        return backgroundColor ?: Color.BLACK
    }

    fun addTextWidget(
        rectF: RectF?,
        color: Int,
        tag: String,
        mode: Int,
        content: String = "",
        required: Boolean = false
    ): Boolean? {
        // Mode 1 makes a single-line field with the special text flag, and any other mode a
        // multi-line field. The field is black Helvetica 14, left aligned, and its content is set
        // before naming and styling. The rect conversion, listener order and required flag work as
        // in addSignatureWidget.
        rectF ?: return null
        val readerView = readerView ?: return null
        readerView.hideSoftInput()

        val pageView = getCurrentPageView() ?: return null
        val page = getCurrentPage() ?: return null
        val kmpdfWidget = page.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_TextField)
        val kmpdfTextWidget = kmpdfWidget as? KMPDFTextWidget ?: return null

        if(kmpdfTextWidget.isValid() == false) return null

        val singleLineSpecial = mode == 1
        kmpdfTextWidget.setFontName("Helvetica")
        kmpdfTextWidget.setFontSize(14.0f)
        kmpdfTextWidget.setMultiLine(!singleLineSpecial)
        kmpdfTextWidget.setFontRGBColor(Color.BLACK)
        kmpdfTextWidget.setJustification(KMTextAlignment.ALIGNMENT_LEFT)
        kmpdfTextWidget.setTextFieldSpecial(singleLineSpecial)
        kmpdfTextWidget.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid)
        kmpdfTextWidget.setText(content)
        kmpdfTextWidget.setBorderWidth(2.0f)
        assignGeneratedFieldName(kmpdfTextWidget)
        applyDefaultStyle(kmpdfTextWidget, color)

        val desRect = RectF().also {
            KMMathUtils.scaleRectF(rectF, it, 1.0f / pageView.getScaleValue())
        }
        val pageRectF = readerView.getPageNoZoomSize(pageView.getPageNum())
        if (pageRectF == null || pageRectF.isEmpty) {
            page.deleteAnnotation(kmpdfTextWidget)
            return null
        }

        desRect.set(page.convertRectToPage(readerView.isCropMode, pageRectF.width(), pageRectF.height(), desRect))

        kmpdfTextWidget.setRect(desRect)
        kmpdfTextWidget.updateFormCustomAp(true)
        addListener?.onAddAnnotation(kmpdfTextWidget)
        (pageView.addAnnotation(kmpdfTextWidget, true) as? KMPDFTextWidgetImpl)?.setRequired(required)
        return true
    }

    /**
     * Clears the form value, then styles the widget with its current background color as both
     * border and background at 0.3. This runs after resetForm, so setWidgetStyle's signed check
     * sees the cleared state. Returns the result of resetForm.
     */
    fun resetSignatureWidget(kmpdfSignatureWidgetImpl: KMPDFSignatureWidgetImpl): Boolean? {
        val kmpdfSignatureWidget = kmpdfSignatureWidgetImpl.onGetAnnotation() as? KMPDFSignatureWidget ?: return null
        val clearContent = kmpdfSignatureWidget.resetForm()
        val backgroundColor = getBackgroundColor(kmpdfSignatureWidget)
        applyDefaultStyle(kmpdfSignatureWidget, backgroundColor)
        kmpdfSignatureWidgetImpl.refresh()
        return clearContent
    }

    /**
     * The delete listener sees the widget before the current page view removes its proxy. Returns
     * null only when there is no current page view, and true otherwise.
     */
    fun deleteWidget(kmpdfWidgetDefaultImpl: KMAnnotImpl<*>): Boolean? {
        val kmpdfPageView = getCurrentPageView() ?: return null

        deleteListener?.onDeleteAnnotation(kmpdfWidgetDefaultImpl.onGetAnnotation())
        kmpdfPageView.deleteAnnotation(kmpdfWidgetDefaultImpl)
        return true
    }

    /**
     * Keys are page indexes and values list the widgets to remove by field name. Every widget on
     * that page with a listed name is deleted, repeated names included. Returns null when no
     * document is set, true for an empty map, and otherwise true only if every deletion succeeded.
     */
    fun deleteWidgets(widgetInfoHashMap: HashMap<Int, LinkedList<WidgetInfo>>): Boolean? {
        val currentDocument = document ?: return null
        var allSuccess = true
        for (entry in widgetInfoHashMap.entries) {
            val pageIndex = entry.key
            val widgetInfos = entry.value
            val fieldNames = arrayListOf<String>()
            for (widgetInfo in widgetInfos) {
                val fieldName = widgetInfo.fieldName
                // The continue inside add skips a null field name without adding anything.
                fieldNames.add(fieldName ?: continue)
            }
            val page = currentDocument.pageAtIndex(pageIndex) ?: continue
            val kmpdfAnnotationList = page.annotations ?: emptyList()
            for (kmpdfAnnotation in kmpdfAnnotationList) {
                if(kmpdfAnnotation !is KMPDFWidget || fieldNames.contains(kmpdfAnnotation.fieldName) == false) continue
                // and evaluates both sides, so later widgets are still deleted after a failure.
                allSuccess = allSuccess and page.deleteAnnotation(kmpdfAnnotation)
                // The listener is told even when deleteAnnotation returned false.
                deleteListener?.onDeleteAnnotation(kmpdfAnnotation)
            }
        }
        return allSuccess
    }

    // list 代表需要展平的 widgets。
    fun flattenAndExport(list: List<String?>?, provider: SignaturePathProvider?, path: String): String? {
        // All widgets are first reset to black and white, then only the fields named in list are
        // restyled and filled before every page is flattened. Returns path on success. Returns
        // null when list or the document is missing, or when any step throws.
        return try {
            list ?: return null
            val currentDocument = document ?: return null

            // 重設所有欄位顏色、透明度
            resetWidgetsColor()

            // 針對簽名更新，做簗層 memory 簽章圖暫存簽章圖，避免相同簽名需重複讀檔，作法為：
            // 簽名欄位1 => 簽名檔1(bitmap 直接存成 WeakReference)
            // 簽名欄位2 => 簽名檔2 (bitmap 直接存成 WeakReference)
            val imgSingatureCache = hashMapOf<String, WeakReference<Bitmap?>>()
            val pageCount = currentDocument.pageCount
            for (i in 0 until pageCount) {
                val currPage = currentDocument.pageAtIndex(i)
                val annotations = currPage.annotations?: continue
                for (kmpdfAnnotation in annotations) {
                    if (kmpdfAnnotation == null ||
                        kmpdfAnnotation.type != KMPDFAnnotation.Type.WIDGET
                    ) continue

                    val kmpdfWidget = kmpdfAnnotation as? KMPDFWidget ?: continue
                    if (list.contains(kmpdfWidget.getFieldName()) == false) continue

                    // Text and signature fields lose their border and checkboxes keep one of width
                    // 2. Other widget types are skipped before any restyling.
                    val borderWidth = when (kmpdfWidget) {
                        is KMPDFTextWidget, is KMPDFSignatureWidget -> 0f
                        is KMPDFCheckboxWidget -> 2f
                        else -> continue
                    }

                    kmpdfWidget.setBorderWidth(borderWidth)
                    setWidgetStyle(kmpdfWidget, Color.BLACK, 0xFFFFFF, 0f)
                    // With no provider the listed widgets are only restyled, and no images are
                    // drawn.
                    if (provider == null) continue

                    val pathProvider = provider.provideSignaturePath(kmpdfWidget.getFieldName())
                    kmpdfWidget.let {
                        // Only signed signature widgets that have a provided path get an image
                        // drawn.
                        if (pathProvider == null ||
                            it !is KMPDFSignatureWidget ||
                            it.isSigned == false) {
                            return@let
                        }

                        // 填充簽名
                        it.apRotation = currPage.rotation
                        // A cleared or recycled cache entry is decoded again from the path and
                        // replaces the old reference.
                        val bitmapWeak = imgSingatureCache[pathProvider]
                        var bitmap = bitmapWeak?.get()
                        if (bitmap == null || bitmap.isRecycled) {
                            bitmap = BitmapFactory.decodeFile(pathProvider)
                            imgSingatureCache[pathProvider] = WeakReference(bitmap)
                        }

                        it.updateApWithBitmap(bitmap, KMImageScaleType.PSO_SCALETYPE_centerInside)
                    }
                }
            }

            //To Flatten all the pages with noramal option.
            currentDocument.flattenAllPages(KMPDFPage.KMPDFFlattenOption.FLAT_NORMALDISPLAY)

            // Saving happens after flattening, and any exception up to here lands in the catch,
            // which returns null.
            PdfSaveChecker.save(currentDocument, path)

            // 清 cache 暫存
            imgSingatureCache.clear()
            path
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns null when no document is set, and otherwise whatever the document's
     * exportCustomWidgets returns for these field names.
     */
    fun exportCustomWidgets(destPath: String, tmpCachePath: String, fieldNames: List<String>): Boolean? {
        return document?.exportCustomWidgets(destPath, tmpCachePath, fieldNames.toTypedArray())
    }

    /**
     * On the first text change it removes itself from its page view and then forwards to the
     * callback. Each setupTextEditor call therefore reports at most one change.
     */
    private class TextChangeListener(
        private val ownerView: KMPDFPageView,
        private val listener: ((BaseAnnotImpl<*>) -> Unit)?
    ) : OnTextChangedListener {
        override fun onTextChanged(kmpdfProxyAnnotation: BaseAnnotImpl<*>) {
            ownerView.setOnTextChangedListener(null)
            listener?.invoke(kmpdfProxyAnnotation)
        }
    }
    fun getFieldNames(): MutableList<String> {
        return fieldNames
    }
    interface AddAnnotationListener {
        fun onAddAnnotation(kmpdfAnnotation: KMPDFAnnotation)
    }

    interface DeleteAnnotationListener {
        fun onDeleteAnnotation(kmpdfAnnotation: KMPDFAnnotation)
    }

    // 依據 center y 來計算 offset，並回傳一個由 offset 構成的置中矩形(以 image 的長寬為基準)
    fun computeCenteredRect(imageWidth: Float, imageHeight:Float) : RectF? {
        // The result is in the current page view's coordinates. The screen center minus the view's
        // left and top gives the center point, and half the image size times the current zoom
        // extends it each way. Example: a 1080x1920 screen, a view at left 0 and top 200, and a
        // 200x100 image at zoom 2 give (340, 660, 740, 860). Returns null when there is no reader
        // view or page view.
        val kmpdfReaderView = readerView ?: return null
        val currentZoom = kmpdfReaderView.getPDFScale(kmpdfReaderView.pageNum)
        val context = kmpdfReaderView.context
        val pageView = kmpdfReaderView.getChild(kmpdfReaderView.pageNum) as? KMPDFPageView ?: return null

        val offsetX = ScreenUtils.getScreenWidth(context) * 0.5f - pageView.left
        val offsetY = ScreenUtils.getScreenHeight(context) * 0.5f - pageView.top
        val deltaWidth = imageWidth * currentZoom * 0.5f
        val deltaHeight = imageHeight * currentZoom * 0.5f

        return RectF(offsetX - deltaWidth, offsetY - deltaHeight, offsetX + deltaWidth, offsetY + deltaHeight)
    }
}
