/*
 * Keeps the reader's PDF form widgets in step with the field settings held by the reader's view
 * model, for whichever reader view is currently set. Assigning a new flutterReaderView resets the
 * shared state (group list, cached icon bitmaps, delete listener), and every lookup then goes
 * through that view's pages, page views and view model. Fields reach a page either interactively,
 * where an add method builds the SDK widget, converts a screen rect to page space and notifies
 * onAddAnnotationListener, or in bulk from saved settings through importFieldSettings. The update
 * methods then push placeholders, required flags, fonts, colours and review icons, and the
 * validation helpers choose icons and drive getNextUnsignedWidget.
 */
package com.briribex.android.signhere.sdkwrapper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.util.SizeF
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.flutter.pigeon.ReviewCheckState
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderViewModel
import com.briribex.android.signhere.proxy.CustomGroupWidgetImpl
import com.briribex.android.signhere.screen.signreader.listener.OnAddAnnotationListener
import com.briribex.android.signhere.screen.signreader.listener.OnDeleteAnnotationListener
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.BaseFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.CheckBoxSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.DateFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.ImageFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.LinkFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.RadioButtonSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.SignatureSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.TextFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.isDefaultChecked
import com.briribex.android.signhere.sdkwrapper.ext.id
import com.briribex.android.signhere.sdkwrapper.model.date.DateFormat
import com.briribex.android.signhere.sdkwrapper.model.date.DateSetting
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.android.signhere.sdkwrapper.model.text.TextAlignment
import com.briribex.android.signhere.sdkwrapper.util.sync
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.android.signhere.utils.DateUtils
import com.briribex.android.signhere.utils.ScreenUtils
import com.briribex.kmpdfkit.annotation.KMImageScaleType
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.KMPDFLinkAnnotation
import com.briribex.kmpdfkit.annotation.KMTextAlignment
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfkit.document.action.KMPDFUriAction
import com.briribex.kmpdfkit.page.KMPDFPage
import com.briribex.kmpdfkit.utils.KMMathUtils
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.custom.CustomWidget
import com.briribex.kmpdfreader.proxy.custom.CustomWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import java.util.Calendar
import java.util.Locale

/**
 * Holds the shared state of the reader's form widgets (placeholders, listeners,
 * cached bitmaps and the widget list) and the lookups that find widgets and groups
 * by field name, plus the search for the next widget that still needs attention.
 */
@Suppress("MagicNumber")
object WidgetHelper {

    /**
     * Border width used when importing fields from saved settings and when adding radio buttons;
     * the interactive text and checkbox adds write the same value as a literal 2F.
     */
    private const val DEFAULT_BORDER_WIDTH = 2.0f
    private const val DEFAULT_FIELD_HEIGHT = 28.0f
    private const val DEFAULT_GROUP_SIZE = 100.0f
    private const val DEFAULT_GROUP_WIDTH = 1.2f
    private const val DEFAULT_LARGE_FIELD_WIDTH = 100.0f
    private const val DEFAULT_SMALL_FIELD_WIDTH = 28.0f
    private const val EDIT_TEXT_PADDING = 2
    /**
     * Prefix that generateName puts in front of the timestamp when a widget is created without a
     * field name.
     */
    private const val FIELD_NAME_PREFIX = "DottedSign"
    /**
     * Fill transparency for group widgets (CustomWidget): initWidgetColor and the document-wide
     * recolour both pick it for groups, so groups stay fainter than their member fields.
     */
    private const val GROUP_TRANSPARENT = 0.1f
    private const val MAX_ITEM_LENGTH_IN_GROUP = 50
    private const val MINIMUM_FIELD_HEIGHT = 20.0f
    private const val MINIMUM_GROUP_SIZE = 100.0f
    private const val MINIMUM_LARGE_FIELD_WIDTH = 30.0f
    private const val MINIMUM_SMALL_FIELD_WIDTH = 20.0f
    /**
     * changeWidgetColor compares the fill transparency against this exact value to choose between
     * updateFormAp and updateFormCustomAp, so only a value of exactly 1f takes the first path.
     */
    private const val NON_TRANSPARENT = 1f
    private const val NO_BORDER_WIDTH = 0.0f
    /**
     * Default fill transparency for ordinary widgets, applied by initWidgetColor and by every
     * public recolouring method.
     */
    private const val SEMI_TRANSPARENT = 0.3f

    /**
     * One cached bitmap per InformationIconType. getInformationIconBitmap fills each slot the
     * first time its icon is requested, and reset sets all of them back to null.
     */
    private var bitmapCheckPoint: Bitmap? = null
    private var bitmapFail: Bitmap? = null
    private var bitmapFix: Bitmap? = null
    private var bitmapPass: Bitmap? = null
    private var bitmapPassWithOpacity: Bitmap? = null

    /**
     * Read through flutterReaderView on every access and never stored, so it becomes null as soon
     * as the reader view is cleared.
     */
    private val viewModel: FlutterReaderViewModel?
        get() = this.flutterReaderView?.viewModel

    /**
     * The JvmName keeps this function's JVM signature apart from the getter generated for the
     * private viewModel property; both return the same value.
     */
    @JvmName("viewModelOrNull")
    private fun getViewModel(): FlutterReaderViewModel? = viewModel

    /**
     * Notified after each interactive add, and after a group is registered in addGroup. reset
     * leaves this listener in place; only the delete listener is cleared there.
     */
    var onAddAnnotationListener: OnAddAnnotationListener? = null

    /**
     * Notified before a widget or group is removed from its page view, and by deleteSignature
     * before the annotation leaves the document page. reset sets it to null.
     */
    var onDeleteAnnotationListener: OnDeleteAnnotationListener? = null

    /**
     * Fallback placeholder for signature widgets whenever a setting's placeholder is null or
     * empty; the public updateSignatureSetting can override it per call.
     */
    var defaultSignaturePlaceholder: String = ""

    var defaultDateFieldPlaceholder: String = ""

    /**
     * Fallback placeholder for text widgets; link fields that fail isLinkFieldValid are shown as
     * text and use defaultLinkFieldPlaceholder instead.
     */
    var defaultTextFieldPlaceholder: String = ""

    var defaultLinkFieldPlaceholder: String = ""

    var defaultImageFieldPlaceholder: String = ""

    /**
     * Group impls registered by addGroup and importGroup. getWidgetGroup and getGroup search it in
     * insertion order, deleteWidgetImpl removes entries from it, and reset empties it.
     */
    internal val customWidgetImplList: MutableList<CustomWidgetImpl> = mutableListOf()

    /**
     * The reader view that every page, page view and view-model lookup in this object goes
     * through; while it is null those lookups return null or do nothing.
     */
    var flutterReaderView: FlutterReaderView? = null
        set(value) {
            // Re-assigning the same view is ignored. For a new non-null view, reset runs first: it
            // clears focus on the old view, then assigns null through this setter, which skips
            // reset for null and stores null; finally the new view is stored. Assigning null
            // directly skips reset, so caches and groups survive it.
            if (field == value) return
            if (value != null) reset()
            field = value
        }

    /**
     * Searches the page's annotations in the document held by readerView and returns the first one
     * whose id equals fieldName; a null name, a missing reader view or a missing document all give
     * null.
     */
    fun getWidgetByFieldName(pageNum: Int, fieldName: String?): KMPDFAnnotation? {
        if (fieldName == null) return null

        val kmpdfPage = this.getKMPDFPage(pageNum) ?: return null

        for (annotation in kmpdfPage.annotations) {
            if (annotation.id == fieldName) return annotation
        }

        return null
    }

    /**
     * Returns the first registered group that contains a member widget with this field name, so a
     * field listed in two groups only ever resolves to the earlier one.
     */
    fun getWidgetGroup(fieldName: String): CustomGroupWidgetImpl? {
        for (customWidgetImpl in this.customWidgetImplList) {
            if (customWidgetImpl is CustomGroupWidgetImpl
                && customWidgetImpl.containItemWidget(fieldName)
            ) {
                return customWidgetImpl
            }
        }

        return null
    }

    /**
     * Matches on the id of the group's own annotation, not on its members, and compares it with
     * the group field's fieldName.
     */
    fun getWidgetGroup(groupWidgetField: GroupWidgetField): CustomGroupWidgetImpl? {
        for (customWidgetImpl in this.customWidgetImplList) {
            if (customWidgetImpl is CustomGroupWidgetImpl
                && customWidgetImpl.onGetAnnotation()?.id == groupWidgetField.fieldName
            ) {
                return customWidgetImpl
            }
        }

        return null
    }

    /**
     * Unlike getWidgetByFieldName, this goes through the view model's document and takes the page
     * index from the setting itself, so it works for fields on pages other than the current one.
     */
    private fun getWidget(fieldSetting: BaseFieldSetting): KMPDFAnnotation? {
        val viewModel = this.viewModel ?: return null
        val document = viewModel.kmpdfDocument ?: return null
        val allWidgetsInPage = document.pageAtIndex(fieldSetting.pageIndex).annotations
            ?: return null

        for (annotation in allWidgetsInPage) if (annotation.id == fieldSetting.fieldName) {
            return annotation
        }

        return null
    }

    /**
     * Same search as getWidgetGroup(GroupWidgetField), except that it compares the annotation's
     * fieldName rather than its id.
     */
    fun getGroup(fieldName: String): CustomGroupWidgetImpl? {
        for (customWidgetImpl in customWidgetImplList) {
            if (customWidgetImpl is CustomGroupWidgetImpl
                && customWidgetImpl.onGetAnnotation()?.fieldName == fieldName
            ) {
                return customWidgetImpl
            }
        }

        return null
    }

    /**
     * Walks the enabled fields in the order getNextFieldSetting gives, starting after fieldName,
     * and returns the first one that still needs input. Example with A and B on page 0 and C on
     * page 2, called with (0, "A"): B, then C, then a wrap to A are checked. If all three pass,
     * the step after A yields B, the starting field, and the result is null. Each field is
     * therefore checked at most once per call.
     */
    fun getNextUnsignedWidget(initPageIndex: Int, fieldName: String?): Pair<Int, KMPDFWidget>? {
        var nextFieldSetting = getNextFieldSetting(initPageIndex, fieldName) ?: return null

        // The first field visited is remembered, because the wrap-around in getNextFieldSetting
        // would otherwise make the loop cycle forever once every field passes.
        val startFieldName = nextFieldSetting.fieldName

        while (true) {
            val pageIndex = nextFieldSetting.pageIndex
            // Widgets that are neither signatures, checkboxes nor text widgets, and fields whose
            // widget cannot be found, fall through all the checks and are skipped.
            val widget = getWidget(nextFieldSetting)

            // A required signature counts as pending only while unsigned; an optional one is never
            // returned, signed or not.
            if (widget is KMPDFSignatureWidget
                && nextFieldSetting.isRequired
                && widget.isSigned.not()
            ) {
                return Pair(pageIndex, widget)
            }

            if (widget is KMPDFCheckboxWidget
                && nextFieldSetting.isRequired
                && widget.isChecked.not()
            ) {
                return Pair(pageIndex, widget)
            }

            // Text widgets carry date, text and link fields, so all four checks run on each of
            // them; the regex and date checks themselves pass when the setting has no rule.
            if (widget is KMPDFTextWidget) {
                // A null text is treated as empty, which counts as missing for a required field.
                val text = widget.text ?: ""

                if (nextFieldSetting.isRequired && text.isEmpty()) {
                    return Pair(pageIndex, widget)
                }

                // The length limit applies to optional fields as well, so an optional field
                // holding text that is too long is still returned.
                if (isTextLengthValid(text, nextFieldSetting).not()) {
                    return Pair(pageIndex, widget)
                }

                if (isTextContentValid(text, nextFieldSetting).not()) {
                    return Pair(pageIndex, widget)
                }

                if (isDateSettingValid(text, nextFieldSetting).not()) {
                    return Pair(pageIndex, widget)
                }
            }

            // Advancing uses the current field's own page and name, so the next step continues on
            // that page before moving to later pages.
            nextFieldSetting = getNextFieldSetting(pageIndex, nextFieldSetting.fieldName) ?: return null

            // Stop once the search has wrapped around to the first field visited
            if (nextFieldSetting.fieldName == startFieldName) {
                return null
            }
        }
    }

    /**
     * Builds the list of enabled settings in the view model's enabledFieldNames order, dropping
     * names that have no widget field, then returns the one after fieldName. An empty list gives
     * null; ties on page index go to the earliest entry, because minByOrNull keeps the first
     * minimum.
     */
    private fun getNextFieldSetting(pageIndex: Int, fieldName: String?): BaseFieldSetting? {
        val viewModel = this.viewModel ?: return null

        val enabledFieldSettings = viewModel.enabledFieldNames
            .mapNotNull {
                viewModel.getWidgetFieldByName(it)?.fieldSetting
            }

        // With no current field, the first field on pageIndex or a later page is chosen, and if
        // none exists the search wraps to the field on the lowest page.
        if (fieldName == null) {
            return enabledFieldSettings
                .filter { it.pageIndex >= pageIndex }
                .minByOrNull { it.pageIndex }
                ?: enabledFieldSettings.minByOrNull { it.pageIndex }
        }

        // If fieldName is not on pageIndex, indexOfFirst returns -1 and targetIndex becomes 0, so
        // the first field of that page is returned. For fields [X, Y] on page 3, calling with (3,
        // "X") returns Y, while (3, "Q") returns X.
        enabledFieldSettings
            .filter { it.pageIndex == pageIndex }
            .let {
                val index = it.indexOfFirst { fieldSetting -> fieldSetting.fieldName == fieldName }
                val targetIndex = index + 1

                if (targetIndex in it.indices) {
                    return it[targetIndex]
                }
            }

        // Past the last field of the page, the search moves to the lowest later page; beyond the
        // last page it wraps to the lowest page of the whole document.
        return enabledFieldSettings
            .filter { it.pageIndex > pageIndex }
            .minByOrNull { it.pageIndex }
            ?: enabledFieldSettings.minByOrNull { it.pageIndex }
    }



    /**
     * getItemCount is checked against this cap in addItemWidget, so once a group holds 50 members,
     * further adds return without creating anything.
     */
    private const val MAX_GROUP_ITEM_COUNT = 50
    /**
     * Sizes in PDF units; getFormRectToPlace multiplies them by the page's PDF scale before
     * centring them on screen.
     */
    private const val DEFAULT_FORM_WIDTH = 100f
    private const val DEFAULT_FORM_HEIGHT = 28f
    private const val DEFAULT_FORM_CIRCLE_SIZE = 28f

    /**
     * Maps each review icon to its drawable; getInformationIconBitmap renders each one once and
     * caches it in the matching bitmap field.
     */
    enum class InformationIconType(val resId: Int) {
        CHECK_POINT(R.drawable.ic_check_point),
        PASS(R.drawable.ic_check_pass_round),
        PASS_WITH_OPACITY(R.drawable.ic_check_pass_round_with_opacity),
        FAIL(R.drawable.ic_check_fall_round),
        FIX(R.drawable.ic_check_fix_round),
    }

    /**
     * Renders the drawable from the application's resources into a new ARGB_8888 bitmap of
     * intrinsic size times scale, truncated to whole pixels. Example: a 24x24 drawable at scale
     * 1.5f becomes 36x36. A missing drawable gives null.
     */
    fun getBitmap(resId: Int, scale: Float = 1f): Bitmap? {
        val drawable = ResourcesCompat.getDrawable(DottedSignApplication.context.resources, resId, null) ?: return null
        drawable.isFilterBitmap = true

        val bitmap = Bitmap.createBitmap(
            (drawable.intrinsicWidth * scale).toInt(), (drawable.intrinsicHeight * scale).toInt(),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * The current page is whatever readerView.pageNum reports at the moment of the call, so every
     * add method places its widget on the page being shown.
     */
    private fun getCurrentKMPDFPageView(): KMPDFPageView? {
        val pageIndex = flutterReaderView?.readerView?.pageNum ?: return null
        return getKMPDFPageView(pageIndex)
    }

    fun getKMPDFPageView(pageIndex: Int): KMPDFPageView? {
        val readerView = flutterReaderView?.readerView ?: return null
        // The child at this index may be some other kind of view; the safe cast turns that into
        // null instead of throwing.
        return readerView.getChild(pageIndex) as? KMPDFPageView
    }

    /**
     * Reads from the document held by readerView; getWidget and deleteSignature read from the view
     * model's document instead.
     */
    fun getKMPDFPage(pageIndex: Int): KMPDFPage? {
        val readerView = flutterReaderView?.readerView ?: return null
        val kmpdfDocument = readerView.kmpdfDocument ?: return null
        return kmpdfDocument.pageAtIndex(pageIndex)
    }

    private fun getCurrentKMPDFPage(): KMPDFPage? {
        val pageIndex = flutterReaderView?.readerView?.pageNum ?: return null
        return getKMPDFPage(pageIndex)
    }

    /**
     * Searches the page view's impl objects, not the document's annotations, and returns the impl
     * whose annotation id equals fieldName; a null name or a page with no view gives null.
     */
    fun getWidgetImplByFieldName(pageNum: Int, fieldName: String?): KMAnnotImpl<*>? {
        if (fieldName == null) return null
        val kmpdfPageView = getKMPDFPageView(pageNum) ?: return null
        val informationIcon = kmpdfPageView.annotations.firstOrNull {
            it.let { it as? KMAnnotImpl<*> }?.onGetAnnotation()?.id == fieldName
        }
        return (informationIcon as? KMAnnotImpl<*>)
    }

    /**
     * Chooses an icon from the mode and the field's check state. REVIEWED always shows the faded
     * pass icon. MODIFYING shows only results, the faded pass icon or the fix icon, and nothing
     * for UNCHECKED or NONE. Every other mode shows the check point, pass or fail icon, and
     * nothing for NONE. A null icon makes callers clear the widget's information icon.
     */
    private fun getReviewCheckBitmap(reviewCheckStatus: ReviewCheckState): Bitmap? {
        val viewModel = getViewModel() ?: return null
        val resId = when (viewModel.signHereMode) {
            SignHereMode.REVIEWED -> InformationIconType.PASS_WITH_OPACITY
            SignHereMode.MODIFYING -> {
                when (reviewCheckStatus) {
                    ReviewCheckState.UNCHECKED, ReviewCheckState.NONE -> null
                    ReviewCheckState.PASSED -> InformationIconType.PASS_WITH_OPACITY
                    ReviewCheckState.FAILED -> InformationIconType.FIX
                }
            }
            else -> {
                when (reviewCheckStatus) {
                    ReviewCheckState.UNCHECKED -> InformationIconType.CHECK_POINT
                    ReviewCheckState.PASSED -> InformationIconType.PASS
                    ReviewCheckState.FAILED -> InformationIconType.FAIL
                    ReviewCheckState.NONE -> null
                }
            }
        }
        return getInformationIconBitmap(resId)
    }

    /**
     * Returns the cached bitmap when present; otherwise renders it once and stores it. When
     * rendering yields null nothing is stored, so the next request tries again.
     */
    private fun getInformationIconBitmap(type: InformationIconType?): Bitmap? {
        if (type == null) return null
        return when (type) {
            InformationIconType.CHECK_POINT -> bitmapCheckPoint ?: getBitmap(type.resId)?.also {
                bitmapCheckPoint = it
            }
            InformationIconType.PASS -> bitmapPass ?: getBitmap(type.resId)?.also {
                bitmapPass = it
            }
            InformationIconType.PASS_WITH_OPACITY -> bitmapPassWithOpacity ?: getBitmap(type.resId)?.also {
                bitmapPassWithOpacity = it
            }
            InformationIconType.FAIL -> bitmapFail ?: getBitmap(type.resId)?.also {
                bitmapFail = it
            }
            InformationIconType.FIX -> bitmapFix ?: getBitmap(type.resId)?.also {
                bitmapFix = it
            }
        }
    }

    /**
     * Reads the background colour of the checkbox, signature or text widget, falling back to
     * Color.BLACK for other widget types or a failed cast. The clearing methods use it to re-apply
     * a widget's colour after resetForm.
     */
    fun getKMPDFWidgetColor(kmpdfWidget: KMPDFWidget): Int {
        return when (kmpdfWidget.widgetType) {
            KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox -> {
                (kmpdfWidget as? KMPDFCheckboxWidget)?.widgetBgRGBColor
            }
            KMPDFWidget.PSOWidgetType.PSO_Widget_SignatureFields -> {
                (kmpdfWidget as? KMPDFSignatureWidget)?.widgetBgRGBColor
            }
            KMPDFWidget.PSOWidgetType.PSO_Widget_TextField -> {
                (kmpdfWidget as? KMPDFTextWidget)?.widgetBgRGBColor
            }
            else -> {
                null
            }
        } ?: Color.BLACK
    }

    /**
     * Groups are placed as a square, both sides using the default form width.
     */
    fun getGroupRectToPlace(): RectF? {
        return getFormRectToPlace(DEFAULT_FORM_WIDTH, DEFAULT_FORM_WIDTH)
    }

    /**
     * Text-like fields get a default width by height box; checkboxes and radio buttons get a
     * square of the circle size.
     */
    fun getFormRectToPlace(fieldType: FieldType): RectF? {
        return when (fieldType) {
            FieldType.SIGNATURE, FieldType.DATE_FIELD, FieldType.TEXT_FIELD, FieldType.LINK, FieldType.IMAGE -> {
                getFormRectToPlace(DEFAULT_FORM_WIDTH, DEFAULT_FORM_HEIGHT)
            }
            FieldType.CHECKBOX, FieldType.RADIO -> {
                getFormRectToPlace(DEFAULT_FORM_CIRCLE_SIZE, DEFAULT_FORM_CIRCLE_SIZE)
            }
        }
    }

    // Returns a rect of the given PDF size, scaled to the current page and centred on the screen,
    // in the coordinates of the current page view.
    fun getFormRectToPlace(width: Float, height: Float): RectF? {
        val readerView = flutterReaderView?.readerView ?: return null
        val pageNum = readerView.pageNum

        val pdfScale = readerView.getPDFScale(pageNum)
        val context = readerView.context
        val kmpdfPageView = readerView.getChild(pageNum) as? KMPDFPageView ?: return null
        // Centre of the screen expressed in page view coordinates. Example: a 1080x1920 screen
        // with the page view at left 40, top 100 gives a centre of (500, 860). With a form of
        // 100x28 and pdfScale 2, the half sizes are 100 and 28, so the rect is (400, 832, 600,
        // 888).
        val pageSizeX = ScreenUtils.getScreenWidth(context) * 0.5f - kmpdfPageView.left
        val pageSizeY = ScreenUtils.getScreenHeight(context) * 0.5f - kmpdfPageView.top
        val halfFormWidth = width * pdfScale * 0.5f
        val halfFormHeight = height * pdfScale * 0.5f
        return RectF(
            pageSizeX - halfFormWidth,
            pageSizeY - halfFormHeight,
            pageSizeX + halfFormWidth,
            pageSizeY + halfFormHeight,
        )
    }

    /**
     * Creates the group through addGroup, which calls createWidgets once the group is registered;
     * each member is then added without focus, so the group itself ends up focused. Returns null
     * when the reader view, page or SDK widget is unavailable, and true otherwise.
     */
    fun addWidgetGroup(
        groupWidgetField: GroupWidgetField,
        rectF: RectF? = groupWidgetField.coordinates,
    ): Boolean? {
        // Members are created at their saved coordinates, or at the default centred rect when they
        // have none.
        fun createWidgets(groupWidgetImpl: CustomGroupWidgetImpl) {
            groupWidgetField.widgetFields.forEach { addItemWidget(groupWidgetImpl, it, false) }
        }
        return addGroup(rectF, groupWidgetField, ::createWidgets)
    }

    /**
     * Creates one member widget on the current page and attaches its impl to the group. Only
     * DottedSignCustomGroupWidgetImpl groups accept members. Signature and image fields share the
     * signature widget, while date, text and link fields share the text widget.
     */
    fun addItemWidget(
        groupWidgetImpl: CustomGroupWidgetImpl,
        widgetField: WidgetField,
        isFocused: Boolean = true,
    ) {
        val page = getCurrentKMPDFPageView() ?: return
        if (groupWidgetImpl !is DottedSignCustomGroupWidgetImpl) return
        if (groupWidgetImpl.getItemCount() >= MAX_GROUP_ITEM_COUNT) return
        val fieldType = widgetField.fieldType
        // Saved coordinates win; otherwise a default-sized rect centred on screen is used, and
        // when no reader view exists to compute one, the method returns without adding anything.
        val coordinates = widgetField.coordinates ?: getFormRectToPlace(fieldType) ?: return
        when (fieldType) {
            FieldType.SIGNATURE, FieldType.IMAGE -> addSignatureWidget(widgetField, coordinates, false)
            FieldType.DATE_FIELD, FieldType.TEXT_FIELD, FieldType.LINK -> addTextWidget(widgetField, coordinates, false)
            // Only the exact string "true" checks the box; null or any other value leaves it
            // unchecked.
            FieldType.CHECKBOX -> addCheckBoxWidget(coordinates, widgetField, widgetField.value == "true", false)
            FieldType.RADIO -> addRadioButtonWidget(coordinates, widgetField, widgetField.value == "true", false)
        }
        // The add call above has put the new impl into the page view's annotations; it is found
        // again by field name. If creation failed, nothing is found and the group stays unchanged.
        val kmWidgetImplItem = page.annotations.firstOrNull {
            it?.onGetAnnotation()?.id == widgetField.fieldName
        } as? KMAnnotImpl<*> ?: return
        kmWidgetImplItem.setScaleEnabled(false)
        groupWidgetImpl.addItemWidget(kmWidgetImplItem)
        // addGroup passes false, so bulk creation leaves focus on the group; a single interactive
        // add focuses the new member.
        if (isFocused) {
            page.setFocusedAnnotation(kmWidgetImplItem)
        }
    }


    /**
     * Shared group creation. It clears focus, builds a CustomWidget with its name and colour,
     * converts rectF from screen to page space, adds it to the current page view, then registers
     * it and lets function add the members. The result is null when any prerequisite is missing,
     * and true once the widget has been placed, even if the impl cast fails.
     */
    private fun addGroup(
        rectF: RectF?,
        groupWidgetField: GroupWidgetField,
        function: (CustomGroupWidgetImpl) -> Unit
    ): Boolean? {
        val readerView = flutterReaderView?.readerView ?: return null
        readerView.removeAllAnnotFocus()
        val kmpdfPageView = getCurrentKMPDFPageView() ?: return null
        val kmpdfPage = getCurrentKMPDFPage() ?: return null
        val groupWidget = CustomWidget()
        if (!groupWidget.isValid) {
            return null
        }
        groupWidget.borderWidth = DEFAULT_GROUP_WIDTH

        // 設定field名稱和顏色
        initFieldName(groupWidget, groupWidgetField.fieldName)
        initWidgetColor(groupWidget, groupWidgetField.color)

        // To set annotation properties.
        val rect = RectF()
        // The view rect is first divided by the page view's zoom. Example: at scaleValue 2, (400,
        // 832, 600, 888) becomes (200, 416, 300, 444); convertRectToPage then maps that into page
        // coordinates using the un-zoomed page size and the crop mode.
        KMMathUtils.scaleRectF(rectF, rect, 1 / kmpdfPageView.scaleValue)
        val pageSize = readerView.getPageNoZoomSize(kmpdfPageView.pageNum) ?: return null
        if (pageSize.isEmpty) {
            return null
        }
        rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode, pageSize.width(), pageSize.height(), rect))

        groupWidget.rect = rect
        // The appearance is built before the widget is handed to the page view, so it is drawn as
        // soon as it is added.
        groupWidget.updateFormCustomAp(true)

        val annotImpl = kmpdfPageView.addAnnotation(groupWidget, false) as? CustomGroupWidgetImpl
        if (annotImpl != null) {
            updateMinSize(annotImpl)
            annotImpl.setRequired(groupWidgetField.fieldSetting.options.force)
            // The group is registered before the listener and the member callback run, so any
            // getWidgetGroup or getGroup call made during them already finds it.
            customWidgetImplList.add(annotImpl)
            onAddAnnotationListener?.onAddGroup(groupWidget, groupWidgetField)
            // Let the caller populate the group before it is refreshed and focused
            function(annotImpl)
            // Runs after every member is in place and before focus is set, so the group is
            // refreshed against its full member list.
            annotImpl.onItemWidgetChanged()
            kmpdfPageView.setFocusedAnnotation(annotImpl)
        }
        return true
    }

    /**
     * Creates a text widget on the current page for date, text and link fields, styles it from the
     * field setting, places it at rectF and notifies onAddAnnotationListener. It returns quietly
     * when the reader view, page, widget or page size is unavailable.
     */
    fun addTextWidget(
        widgetField: WidgetField,
        rectF: RectF? = widgetField.coordinates,
        isFocused: Boolean = true
    ) {
        val readerView = flutterReaderView?.readerView ?: return
        readerView.removeAllAnnotFocus()
        val kmpdfPageView = getCurrentKMPDFPageView() ?: return
        val kmpdfPage = getCurrentKMPDFPage() ?: return
        val textFieldWidget = kmpdfPage.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_TextField) as? KMPDFTextWidget ?: return
        if (!textFieldWidget.isValid) {
            return
        }

        val isDate = widgetField.fieldType == FieldType.DATE_FIELD
        val isLink = widgetField.fieldType == FieldType.LINK
        val fieldSetting = widgetField.fieldSetting
        textFieldWidget.setFieldType(widgetField.fieldType.name)
        textFieldWidget.setFontName("Helvetica")
        // A setting's font size wins; otherwise both date and other fields fall back to 14.
        textFieldWidget.setFontSize(
            (fieldSetting.fontSize ?: when (isDate) {
                true -> 14
                false -> 14
            }).toFloat()
        )
        // Link fields are always single line. Other fields follow the setting, and without one,
        // date fields default to a single line and text fields to multiple lines.
        textFieldWidget.setMultiLine(
            when (isLink) {
                true -> false
                false -> fieldSetting.isMultiLine ?: when (isDate) {
                    true -> false
                    false -> true
                }
            }
        )
        textFieldWidget.setFontRGBColor(0xFF000000.toInt())
        textFieldWidget.setJustification(fieldSetting.alignment?.toKMTextAlignment() ?: KMTextAlignment.ALIGNMENT_LEFT)
        // Only date fields are marked with the special text-field flag.
        textFieldWidget.setTextFieldSpecial(isDate)
        textFieldWidget.widgetBorderStyle = KMPDFWidget.PSOBorderStyle.PSO_BS_Solid

        // Without a value, the text is set to whatever content the SDK widget already holds.
        textFieldWidget.setText(widgetField.value ?: textFieldWidget.content)
        textFieldWidget.borderWidth = 2F

        // 設定field名稱和顏色
        initFieldName(textFieldWidget, widgetField.fieldName)
        initWidgetColor(textFieldWidget, widgetField.color)

        // To set annotation properties.
        val rect = RectF()
        KMMathUtils.scaleRectF(rectF, rect, 1 / kmpdfPageView.scaleValue)
        val pageSize = readerView.getPageNoZoomSize(kmpdfPageView.pageNum) ?: return
        if (pageSize.isEmpty) {
            return
        }
        rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode, pageSize.width(), pageSize.height(), rect))

        textFieldWidget.rect = rect
        textFieldWidget.updateFormCustomAp(true)

        // isFocused is passed to the page view so a bulk caller can add without moving focus; the
        // required flag is only applied when the impl has the expected type.
        val annotImpl = kmpdfPageView.addAnnotation(textFieldWidget, isFocused) as? KMPDFTextWidgetImpl
        if (annotImpl != null) {
            updateMinSize(annotImpl)
        }
        annotImpl?.setRequired(fieldSetting.isRequired)
        onAddAnnotationListener?.onAddAnnotation(textFieldWidget, widgetField)
    }

    /**
     * Creates a borderless signature widget for signature and image fields. When the setting
     * carries imageRaw, it is decoded and painted onto the widget. Decoding errors are caught and
     * printed, so the widget stays on the page and the listener is still notified.
     */
    fun addSignatureWidget(
        widgetField: WidgetField,
        rectF: RectF? = widgetField.coordinates,
        isFocused: Boolean = true
    ) {
        val readerView = flutterReaderView?.readerView ?: return
        readerView.removeAllAnnotFocus()
        val kmpdfPageView = getCurrentKMPDFPageView() ?: return
        val kmpdfPage = getCurrentKMPDFPage() ?: return
        val signatureWidget = kmpdfPage.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_SignatureFields) as? KMPDFSignatureWidget ?: return
        if (!signatureWidget.isValid) {
            return
        }
        signatureWidget.widgetBorderStyle = KMPDFWidget.PSOBorderStyle.PSO_BS_Solid
        signatureWidget.borderWidth = NO_BORDER_WIDTH

        // 設定field名稱和顏色
        initFieldName(signatureWidget, widgetField.fieldName)
        initWidgetColor(signatureWidget, widgetField.color)

        // To set annotation properties.
        val rect = RectF()
        KMMathUtils.scaleRectF(rectF, rect, 1 / kmpdfPageView.scaleValue)
        val pageSize = readerView.getPageNoZoomSize(kmpdfPageView.pageNum) ?: return
        if (pageSize.isEmpty) {
            return
        }
        rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode, pageSize.width(), pageSize.height(), rect))

        signatureWidget.rect = rect

        signatureWidget.updateFormCustomAp(true)

        val annotImpl = kmpdfPageView.addAnnotation(signatureWidget, isFocused) as? KMPDFSignatureWidgetImpl
        if (annotImpl != null) {
            updateMinSize(annotImpl)
        }

        annotImpl?.setRequired(widgetField.fieldSetting.isRequired)
        // Both the raw image and the impl are needed, because setSignatureBitmap draws through the
        // impl and refreshes it.
        if (widgetField.fieldSetting.imageRaw != null && annotImpl != null) {
            try {
                val bitmap = BitmapUtil.string2Bitmap(widgetField.fieldSetting.imageRaw)
                if (bitmap != null) {
                    setSignatureBitmap(annotImpl, bitmap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        onAddAnnotationListener?.onAddAnnotation(signatureWidget, widgetField)
    }

    /**
     * Creates a tick-style checkbox on the current page, checked when isCheck is true. Returns
     * null when a prerequisite is missing, and true once the widget has been placed on the page
     * view.
     */
    private fun addCheckBoxWidget(
        rectF: RectF,
        widgetField: WidgetField,
        isCheck: Boolean = false,
        isFocused: Boolean = true
    ): Boolean? {
        val readerView = flutterReaderView?.readerView ?: return null
        readerView.removeAllAnnotFocus()
        val kmpdfPageView = getCurrentKMPDFPageView() ?: return null
        val kmpdfPage = getCurrentKMPDFPage() ?: return null
        val checkboxWidget = kmpdfPage.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox) as? KMPDFCheckboxWidget ?: return null
        if (!checkboxWidget.isValid) {
            return null
        }
        checkboxWidget.setChecked(isCheck)
        checkboxWidget.setCheckBoxStyle(KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_TICK)
        checkboxWidget.setWidgetCheckStyle(KMPDFWidget.PSOCheckStyle.PSO_CK_Check)
        checkboxWidget.widgetBorderStyle = KMPDFWidget.PSOBorderStyle.PSO_BS_Solid
        checkboxWidget.setWidgetCheckColor(0xFF000000.toInt())
        checkboxWidget.borderWidth = 2F

        // 設定field名稱和顏色
        initFieldName(checkboxWidget, widgetField.fieldName)
        initWidgetColor(checkboxWidget, widgetField.color)

        // To set annotation properties.
        val rect = RectF()
        KMMathUtils.scaleRectF(rectF, rect, 1 / kmpdfPageView.scaleValue)
        val pageSize = readerView.getPageNoZoomSize(kmpdfPageView.pageNum) ?: return null
        if (pageSize.isEmpty) {
            return null
        }
        rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode, pageSize.width(), pageSize.height(), rect))

        checkboxWidget.rect = rect
        checkboxWidget.updateFormCustomAp(true)

        val annotImpl = kmpdfPageView.addAnnotation(checkboxWidget, isFocused) as? KMPDFCheckboxWidgetImpl
        if (annotImpl != null) {
            updateMinSize(annotImpl)
        }
        annotImpl?.setRequired(widgetField.fieldSetting.isRequired)
        onAddAnnotationListener?.onAddAnnotation(checkboxWidget, widgetField)
        return true
    }


    /**
     * 添加单选按钮(Widget)
     */
    private fun addRadioButtonWidget(rectF: RectF, widgetField: WidgetField, isCheck: Boolean, isFocused: Boolean): Boolean? {

        // A radio button is a checkbox widget with circle style and circle check mark; apart from
        // that the steps mirror addCheckBoxWidget. Every exit inside the let returns from the
        // whole function.
        var annotImpl: KMPDFCheckboxWidgetImpl?

        flutterReaderView?.readerView?.let { pdfView ->
            pdfView.removeAllAnnotFocus()
            val pageView: KMPDFPageView = getCurrentKMPDFPageView() ?: return null
            val page = getCurrentKMPDFPage() ?: return null
            val checkboxWidget = page.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox)

            if (checkboxWidget !is KMPDFCheckboxWidget) {
                return null
            }

            val checkbox: KMPDFCheckboxWidget = checkboxWidget
            if (!checkbox.isValid) {
                return null
            }
            checkbox.isChecked = isCheck// 是否勾选了
            checkbox.checkBoxStyle = KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_CIRCLE
            checkbox.setWidgetCheckStyle(KMPDFWidget.PSOCheckStyle.PSO_CK_Circle)
            checkbox.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid)
            checkbox.setWidgetCheckColor(Color.BLACK)
            checkbox.borderWidth = DEFAULT_BORDER_WIDTH
            val widget: KMPDFWidget = checkbox
            initFieldName(widget, widgetField.fieldName)
            initWidgetColor(widget, widgetField.color)

            val pageRect = RectF()
            KMMathUtils.scaleRectF(rectF, pageRect, 1 / pageView.scaleValue)

            val rect = pdfView.getPageNoZoomSize(pageView.pageNum) ?: return null
            if (rect.isEmpty) {
                return null
            }

            pageRect.set(
                page.convertRectToPage(
                    pdfView.isCropMode, rect.width(), rect.height(), pageRect
                )
            )
            checkbox.setRect(pageRect)
            checkbox.updateFormCustomAp(true)

            val addAnnot = pageView.addAnnotation(checkbox, isFocused)
            annotImpl = null;
            if (addAnnot is KMPDFCheckboxWidgetImpl) {
                annotImpl = addAnnot
            }

            if (annotImpl != null) {
                updateMinSize(annotImpl!!)
            }

            annotImpl?.setRequired(widgetField.fieldSetting.isRequired)

            onAddAnnotationListener?.onAddAnnotation(checkbox, widgetField)
            return true

        }
        // Reached only when flutterReaderView or its readerView is null.
        return null
    }

    // ----------------- import -----------------

    fun importFieldSettings(document: KMPDFDocument, widgetFields: List<WidgetField>): Boolean {

        // Works on the document directly, with no page views, and uses each field's coordinates as
        // page coordinates without conversion. Fields go in page order; sortedBy is stable, so
        // fields on the same page keep their input order. The first failing field makes the whole
        // call return false, and widgets already created stay in the document.
        for (widgetField in widgetFields.sortedBy { it.fieldSetting.pageIndex }) {
            val ret = when (widgetField.fieldSetting.fieldType) {
                FieldType.SIGNATURE -> importSignature(document, widgetField)
                FieldType.DATE_FIELD -> importDateField(document, widgetField)
                FieldType.TEXT_FIELD -> importTextField(document, widgetField)
                FieldType.LINK -> importLinkField(document, widgetField)
                FieldType.IMAGE -> importSignature(document, widgetField)
                FieldType.CHECKBOX -> importCheckBox(document, widgetField)
                FieldType.RADIO -> importRadioButton(document, widgetField)
            }

            if (ret) {
                continue
            } else {
                return false
            }
        }
        return true

    }

    /**
     * Signature and image fields both become signature widgets with no border and a black border
     * colour.
     */
    private fun importSignature(document: KMPDFDocument, widgetField: WidgetField): Boolean {
        val fieldSetting = widgetField.fieldSetting
        if (fieldSetting.fieldType != FieldType.SIGNATURE && fieldSetting.fieldType != FieldType.IMAGE) {
            return false
        }
        val fieldName = fieldSetting.fieldName
        val pageIndex = fieldSetting.pageIndex
        val rect = widgetField.coordinates
        val hasSigned = widgetField.hasSigned
        val color = widgetField.color

        var signature = document.pageAtIndex(pageIndex)
            .addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_SignatureFields)

        if (signature !is KMPDFSignatureWidget) {
            return false
        }

        if (!signature.isValid) {
            return false
        }

        signature.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid)
        signature.borderWidth = NO_BORDER_WIDTH
        signature.setFieldName(fieldName)
        signature.setWidgetBorderRGBColor(Color.BLACK)

        signature.setRect(rect)
        signature.updateFormCustomAp(true)
        // For a signed field, the text value, the raw image and a decodable bitmap are all
        // required before anything is drawn. If any of them is missing the call still returns
        // true, leaving an empty signature widget in place.
        if (hasSigned) {
            val signText = widgetField.value ?: return true
            val imageRaw = fieldSetting.imageRaw ?: return true
            val signBitmap = BitmapUtil.string2Bitmap(imageRaw) ?: return true
            signature.updateApWithBitmap(
                signBitmap,
                KMImageScaleType.PSO_SCALETYPE_centerInside
            )
            // The signed text is stored as the widget's content after the image is drawn.
            signature.setContent(signText)
        }
        return true
    }

    /**
     * Date fields become text widgets flagged as special, with font size 14 and a single line
     * unless the setting says otherwise, and DateFieldSetting.DEFAULT_ALIGNMENT when no alignment
     * is set.
     */
    private fun importDateField(document: KMPDFDocument, widgetField: WidgetField): Boolean {
        val fieldSetting = widgetField.fieldSetting
        if (fieldSetting.fieldType != FieldType.DATE_FIELD) {
            return false
        }
        val fieldName = fieldSetting.fieldName
        val pageIndex = fieldSetting.pageIndex
        val rect = widgetField.coordinates

        var dateField = document.pageAtIndex(pageIndex)
            .addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_TextField)

        if (dateField !is KMPDFTextWidget) {
            return false
        }

        if (!dateField.isValid) {
            return false
        }

        dateField.fontSize = (fieldSetting.fontSize ?: 14).toFloat()
        dateField.isMultiLine = fieldSetting.isMultiLine ?: false
        dateField.setFontRGBColor(Color.BLACK)
        dateField.justification = when (fieldSetting.alignment
            ?: DateFieldSetting.DEFAULT_ALIGNMENT) {
            TextAlignment.LEFT -> KMTextAlignment.ALIGNMENT_LEFT
            TextAlignment.CENTER -> KMTextAlignment.ALIGNMENT_CENTER
            TextAlignment.RIGHT -> KMTextAlignment.ALIGNMENT_RIGHT
        }
        dateField.setTextFieldSpecial(true)

        dateField.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid)
        // A missing value becomes empty text rather than leaving whatever the new widget holds.
        dateField.setText(widgetField.value ?: "")
        dateField.borderWidth = DEFAULT_BORDER_WIDTH
        dateField.setFieldName(fieldName)
        dateField.setWidgetBorderRGBColor(Color.BLACK)

        dateField.setFilledTransparency(dateField.getFilledTransparency())
        dateField.setRect(rect)
        dateField.updateFormCustomAp(true)

        return true
    }

    /**
     * Used for text fields and also for link fields that fail isLinkFieldValid; TEXT_FIELD
     * defaults to multiple lines and non-link alignment falls back to
     * TextFieldSetting.DEFAULT_ALIGNMENT.
     */
    private fun importTextField(document: KMPDFDocument, widgetField: WidgetField): Boolean {
        val fieldSetting = widgetField.fieldSetting
        if (fieldSetting.fieldType != FieldType.TEXT_FIELD && fieldSetting.fieldType != FieldType.LINK) {
            return false
        }
        val fieldName = fieldSetting.fieldName
        val pageIndex = fieldSetting.pageIndex
        val rect = widgetField.coordinates
        val isLinkField = (widgetField.fieldType == FieldType.LINK)

        var textField = document.pageAtIndex(pageIndex)
            .addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_TextField)

        if (textField !is KMPDFTextWidget) {
            return false
        }

        if (!textField.isValid) {
            return false
        }

        textField.fontSize = (fieldSetting.fontSize ?: 14).toFloat()
        // a link shown as text always stays on one line
        textField.isMultiLine =
            if (isLinkField) false else (fieldSetting.isMultiLine ?: true)
        textField.setFontRGBColor(Color.BLACK)
        textField.justification = when (fieldSetting.alignment
            ?: TextFieldSetting.DEFAULT_ALIGNMENT) {
            TextAlignment.LEFT -> KMTextAlignment.ALIGNMENT_LEFT
            TextAlignment.CENTER -> KMTextAlignment.ALIGNMENT_CENTER
            TextAlignment.RIGHT -> KMTextAlignment.ALIGNMENT_RIGHT
        }
        textField.setTextFieldSpecial(false)

        textField.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid)
        textField.setText(widgetField.value ?: "")
        textField.borderWidth = DEFAULT_BORDER_WIDTH
        textField.setFieldName(fieldName)
        textField.setWidgetBorderRGBColor(Color.BLACK)

        textField.setFilledTransparency(textField.getFilledTransparency())
        textField.setRect(rect)
        textField.updateFormCustomAp(true)

        return true
    }

    /**
     * Only signed links that pass isLinkFieldValid become link annotations; any other link field
     * is imported as a plain text widget through importTextField, so its result decides the return
     * value.
     */
    private fun importLinkField(document: KMPDFDocument, widgetField: WidgetField): Boolean {
        val fieldSetting = widgetField.fieldSetting
        if (fieldSetting.fieldType != FieldType.LINK) {
            return false
        }

        if (!isLinkFieldValid(widgetField)) {
            return importTextField(document, widgetField)
        }

        val fieldName = fieldSetting.fieldName
        val pageIndex = fieldSetting.pageIndex
        val rect = widgetField.coordinates

        // A link is added as a link annotation, not as a form widget, so its name is set through
        // name rather than setFieldName.
        val linkField = document.pageAtIndex(pageIndex)
            .addAnnot(KMPDFAnnotation.Type.LINK)

        if (linkField !is KMPDFLinkAnnotation) {
            return false
        }

        if (!linkField.isValid) {
            return false
        }

        linkField.name = fieldName
        // The URI action is attached only when a value exists; with a null value the link has no
        // action.
        widgetField.value?.also {
            var linkAction = KMPDFUriAction()
            linkAction.uri = it
            linkField.linkAction = linkAction
        }
        linkField.borderWidth = DEFAULT_BORDER_WIDTH
        linkField.setFilledTransparency(linkField.filledTransparency)
        linkField.rect = rect
        linkField.updateAp()

        return true
    }

    /**
     * Checked state comes from the value being exactly "true"; the box uses the tick style with a
     * black check and border.
     */
    private fun importCheckBox(document: KMPDFDocument, widgetField: WidgetField): Boolean {
        val fieldSetting = widgetField.fieldSetting
        if (fieldSetting.fieldType != FieldType.CHECKBOX) {
            return false
        }
        val fieldName = fieldSetting.fieldName
        val pageIndex = fieldSetting.pageIndex
        val rect = widgetField.coordinates

        var checkBox = document.pageAtIndex(pageIndex)
            .addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox)

        if (checkBox !is KMPDFCheckboxWidget) {
            return false
        }

        if (!checkBox.isValid) {
            return false
        }

        checkBox.isChecked = widgetField.value == "true"

        checkBox.checkBoxStyle = KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_TICK
        checkBox.widgetCheckStyle = KMPDFWidget.PSOCheckStyle.PSO_CK_Check
        checkBox.widgetBorderStyle = KMPDFWidget.PSOBorderStyle.PSO_BS_Solid
        checkBox.widgetCheckColor = Color.BLACK
        checkBox.borderWidth = DEFAULT_BORDER_WIDTH
        checkBox.fieldName = fieldName
        checkBox.setWidgetBorderRGBColor(Color.BLACK)

        checkBox.setFilledTransparency(checkBox.filledTransparency)
        checkBox.rect = rect
        checkBox.updateFormCustomAp(true)

        return true
    }

    /**
     * Radio buttons are stored as checkbox widgets too, told apart only by the circle checkbox and
     * check styles.
     */
    private fun importRadioButton(document: KMPDFDocument, widgetField: WidgetField): Boolean {
        val fieldSetting = widgetField.fieldSetting
        if (fieldSetting.fieldType != FieldType.RADIO) {
            return false
        }
        val fieldName = fieldSetting.fieldName
        val pageIndex = fieldSetting.pageIndex
        val rect = widgetField.coordinates

        var checkBox = document.pageAtIndex(pageIndex)
            .addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox)

        if (checkBox !is KMPDFCheckboxWidget) {
            return false
        }

        if (!checkBox.isValid) {
            return false
        }

        checkBox.isChecked = widgetField.value == "true"

        checkBox.checkBoxStyle = KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_CIRCLE
        checkBox.widgetCheckStyle = KMPDFWidget.PSOCheckStyle.PSO_CK_Circle
        checkBox.widgetBorderStyle = KMPDFWidget.PSOBorderStyle.PSO_BS_Solid
        checkBox.widgetCheckColor = Color.BLACK
        checkBox.borderWidth = DEFAULT_BORDER_WIDTH
        checkBox.fieldName = fieldName
        checkBox.setWidgetBorderRGBColor(Color.BLACK)

        checkBox.setFilledTransparency(checkBox.filledTransparency)
        checkBox.rect = rect
        checkBox.updateFormCustomAp(true)

        return true
    }




    /**
     * 依據[groupId]初始化並加入CustomGroupWidgetImpl
     * @param groupId: 群組Id
     * @param widgetFields: 群組下所有WidgetField
     */
    private fun importGroup(groupId: String, widgetFields: List<WidgetField>) {
        // 群組已加入過就不做任何事
        val isGroupExistsInFlutterView: Boolean =
            customWidgetImplList.any { it.onGetAnnotation()?.fieldName == groupId }
        // The group is matched by fieldName, so calling updateFieldSettings once per page never
        // adds the same group twice.
        if (isGroupExistsInFlutterView) return

        // 只拿第一個WidgetField做初始化依據
        val firstWidgetField: WidgetField = widgetFields.firstOrNull() ?: return
        val groupPageIndex: Int = firstWidgetField.fieldSetting.pageIndex

        // 只拿第一個WidgetField的顏色來設定CustomGroupWidgetImpl
        val color: Int = firstWidgetField.color

        // The group goes onto the page view of the first field only; members on other pages are
        // not found by the lookup below and are left out.
        val kmPdfPageView: KMPDFPageView = getKMPDFPageView(groupPageIndex) ?: return
        val customGroupWidget = CustomWidget()
        if (!customGroupWidget.isValid) return

        customGroupWidget.borderWidth = DEFAULT_GROUP_WIDTH
        customGroupWidget.fieldName = groupId
        initWidgetColor(customGroupWidget, color)
        // The group's rect starts empty; it only gets a size from its members and the minimum size
        // applied below.
        customGroupWidget.rect = RectF()
        customGroupWidget.updateFormCustomAp(true)

        (kmPdfPageView.addAnnotation(customGroupWidget, false) as? CustomGroupWidgetImpl)?.apply {
            // Inside apply, addItemWidget resolves to the group's own member function with named
            // arguments, not to WidgetHelper.addItemWidget, so no new widgets are created here;
            // existing impls are only attached.
            widgetFields.forEach { widgetField ->
                val fieldName: String = widgetField.fieldName
                val kmAnnotImpl: KMAnnotImpl<*> =
                    getWidgetImplByFieldName(pageNum = groupPageIndex, fieldName) ?: return@forEach

                addItemWidget(widgetImpl = kmAnnotImpl, changeArea = false)
            }
            updateMinSize(this)
            // Imported groups are marked not required, unlike addGroup, which takes the flag from
            // the group's force option.
            isRequired = false
            customWidgetImplList.add(this)
        }
    }

    /**
     * 依據[widgetField]更新欄位的設定值與顯示狀態
     */
    fun updateFieldSetting(kmpdfWidget: KMPDFAnnotation, widgetField: WidgetField, value: String? = null) {
        // Only the current page view is searched, and the impl is matched by the annotation object
        // itself, not by name. Nothing happens when the widget sits on another page.
        val pageView: KMPDFPageView = getCurrentKMPDFPageView() ?: return
        val impl: KMAnnotImpl<*> = pageView.annotations?.sync {
            firstOrNull { it.onGetAnnotation() == kmpdfWidget } as? KMAnnotImpl<*>
        } ?: return
        updateFieldSetting(impl, widgetField, value = value)
        pageView.refreshAppearance()
    }

    /**
     * 將Flutter設定與頁面上的所有欄位做整合
     * @param page 指定後更新該頁，未指定時更新目前頁面
     */
    fun updateFieldSettings(page: Int? = null) {
        // Imports every group known to the view model first, then pushes each field's setting onto
        // the matching widget of one page and refreshes that page.
        val readerView = flutterReaderView?.readerView ?: return
        val viewModel = getViewModel() ?: return
        // If no page is given, the reader's current pageNum is used.
        val pageView: KMPDFPageView = getKMPDFPageView(page ?: readerView.pageNum) ?: return

        // The predicate is handed down to each update and decides, per field name, whether that
        // field's placeholder is rewritten.
        val getShowPlaceholder: (String) -> Boolean = PlaceholderVisibility(viewModel)

        // 先將viewModel中的群組加入頁面
        viewModel.groupWidgets.forEach { groupWidget ->
            val groupId: String = groupWidget.fieldName
            val widgetFields: List<WidgetField> = groupWidget.widgetFields
            importGroup(groupId, widgetFields)
        }

        pageView.annotations?.sync {
            filterIsInstance<KMAnnotImpl<*>>().forEach { impl ->
                val fieldName: String = (impl.onGetAnnotation() as? KMPDFWidget)?.fieldName ?: return@forEach
                val widgetField: WidgetField = viewModel.getWidgetFieldByName(fieldName) ?: return@forEach
                updateFieldSetting(impl, widgetField, getShowPlaceholder)
            }
        }
        pageView.refreshAppearance()
    }

    /**
     * 依據[customWidgetImpl]的上次儲存狀態更新並加到頁面的annotations中
     * @param customWidgetImpl: 要加回頁面的[CustomWidgetImpl]，可以是[CustomGroupWidgetImpl]
     */
    internal fun updateCustomWidgetImpl(customWidgetImpl: CustomWidgetImpl) {
        // Re-attaches a stored impl to the current reader view, page view and page, rebuilds a
        // group's member list from the widgets now on that page, and puts the impl back into the
        // page view's annotations.
        val pageIndex: Int = customWidgetImpl.pageIndex
        val readerView = flutterReaderView?.readerView ?: return
        val pageView: KMPDFPageView = getKMPDFPageView(pageIndex) ?: return
        val kmPage: KMPDFPage = getKMPDFPage(pageIndex) ?: return
        // onInit runs before anything else so the impl works against the live page view and page,
        // not the ones it was created with.
        customWidgetImpl.onInit(readerView, pageView, kmPage, customWidgetImpl.onGetAnnotation())

        if (customWidgetImpl is CustomGroupWidgetImpl) {
            with(customWidgetImpl) {
                val itemNames: List<String> = getItemWidgetFieldNames() // 暫存itemWidgetList的Name
                // The list is cleared before members are re-added, so nothing appears twice; names
                // whose widget is no longer on the page are dropped.
                clearItemWidgetList()
                itemNames.forEach { name ->
                    val itemWidget: KMAnnotImpl<*> = pageView.annotations.firstOrNull {
                        (it.onGetAnnotation() as? KMPDFWidget)?.fieldName == name
                    } as? KMAnnotImpl<*> ?: return@forEach
                    addItemWidget(itemWidget, changeArea = false)
                }
            }
        }

        // isAlwaysAtBottom is compared with true and with false explicitly, so a null value adds
        // the impl nowhere.
        pageView.annotations.apply {
            // 永遠置底的Annotation放在第0個，其餘加在最後
            if (customWidgetImpl.isAlwaysAtBottom == true) {
                add(0, customWidgetImpl)
            } else if (customWidgetImpl.isAlwaysAtBottom == false) {
                add(customWidgetImpl)
            }
        }
    }

    /**
     * 將Flutter設定與欄位做整合
     * @param impl: 要更新的[KMAnnotImpl]
     * @param widgetField: 從Flutter取回的欄位
     * @param getShowPlaceholder: 判斷是否該更新placeholder，預設為true
     */
    internal fun updateFieldSetting(
        impl: KMAnnotImpl<*>,
        widgetField: WidgetField,
        getShowPlaceholder: (String) -> Boolean = { true },
        value: String? = null
    ) {
        // Dispatches on the setting's field type. The casts to the setting subclasses assume the
        // setting object matches its fieldType; a mismatch throws a ClassCastException. Each
        // branch returns early when the impl is not of the expected type, and otherwise ends by
        // applying the minimum size.
        val viewModel = getViewModel() ?: return
        val fieldSetting = widgetField.fieldSetting
        when (fieldSetting.fieldType) {
            FieldType.SIGNATURE -> {
                val signatureImpl = impl as? KMPDFSignatureWidgetImpl ?: return
                updateSignatureSetting(signatureImpl, fieldSetting as SignatureSetting, getShowPlaceholder)
                updateReviewCheckStatus(signatureImpl, widgetField)
                updateMinSize(signatureImpl)
            }
            FieldType.DATE_FIELD -> {
                val textImpl = impl as? KMPDFTextWidgetImpl ?: return
                updateDateFieldSetting(textImpl, fieldSetting as DateFieldSetting, getShowPlaceholder)
                // The && short-circuits: for a field that is not enabled,
                // checkDateSettingValidation never runs and no fix icon is set. In MODIFYING, a
                // valid date first clears the icon and then the review icon is applied; an invalid
                // date keeps the fix icon.
                if (viewModel.enabledFieldNames.contains(fieldSetting.fieldName) && checkDateSettingValidation(textImpl, fieldSetting)) {
                    updateReviewCheckStatus(textImpl, widgetField)
                }
                updateMinSize(textImpl)
            }
            FieldType.TEXT_FIELD -> {
                val textImpl = impl as? KMPDFTextWidgetImpl ?: return
                updateTextFieldSetting(textImpl, fieldSetting as TextFieldSetting, getShowPlaceholder)
                // The review icon is applied first; only when none is shown, because the state is
                // hidden or the mode maps to no icon, and the field is enabled, does the length
                // and regex check get the chance to show the fix icon.
                if (updateReviewCheckStatus(textImpl, widgetField) && viewModel.enabledFieldNames.contains(fieldSetting.fieldName)) {
                    checkTextLengthAndTextValidation(textImpl, fieldSetting)
                }
                updateMinSize(textImpl)
            }
            FieldType.LINK -> {
                // Signed links that pass isLinkFieldValid use the link impl; every other link
                // field is handled as a text widget, with the link placeholder and a URL prefix
                // check instead of the regex check.
                if (isLinkFieldValid(widgetField)) { // 驗證格式正確
                    val textImpl = impl as? CustomKMPDFLinkWidgetImpl ?: return
                    updateLinkFieldSetting(textImpl, fieldSetting as LinkFieldSetting, getShowPlaceholder)
                    updateReviewCheckStatus(textImpl, widgetField)
                    updateMinSize(textImpl)
                } else { // 驗證格式錯誤
                    val textImpl = impl as? KMPDFTextWidgetImpl ?: return
                    updateTextFieldSetting(textImpl, fieldSetting as TextFieldSetting, getShowPlaceholder, defaultLinkFieldPlaceholder)
                    if (updateReviewCheckStatus(textImpl, widgetField) && viewModel.enabledFieldNames.contains(fieldSetting.fieldName)) {
                        checkLinkValidation(textImpl)
                    }
                    updateMinSize(textImpl)
                }
            }
            FieldType.IMAGE -> {
                val signatureImpl = impl as? KMPDFSignatureWidgetImpl ?: return
                updateImageSetting(signatureImpl, fieldSetting as ImageFieldSetting, getShowPlaceholder)
                updateReviewCheckStatus(signatureImpl, widgetField)
                updateMinSize(signatureImpl)
            }
            FieldType.CHECKBOX -> {
                val checkboxImpl = impl as? KMPDFCheckboxWidgetImpl ?: return
                updateCheckBoxSetting(checkboxImpl, fieldSetting as CheckBoxSetting)
                updateReviewCheckStatus(checkboxImpl, widgetField)
                updateMinSize(checkboxImpl)
            }
            FieldType.RADIO -> {
                val checkboxImpl = impl as? KMPDFCheckboxWidgetImpl ?: return
                // toBoolean gives true only for "true" in any letter case; a null value stays
                // null, which leaves the checked state alone in the fill modes.
                updateRadioButtonSetting(checkboxImpl, fieldSetting as RadioButtonSetting, value?.toBoolean())
                updateReviewCheckStatus(checkboxImpl, widgetField)
                updateMinSize(checkboxImpl)
            }
            else -> {}
        }
    }

    /**
     * 更新並儲存該簽名欄位的資料並改變狀態
     * @param setting: 要更新的簽名欄位設定
     * @param color 不為null就呼叫改變顏色
     */
    fun updateSignatureSetting(
        setting: SignatureSetting,
        color: Int? = null,
        defaultPlaceholder: String = defaultSignaturePlaceholder
    ) {
        // Public entry point: finds the signature impl on the current page by field name, applies
        // the setting, recolours when a colour is given and refreshes the page view's appearance.
        val pageView: KMPDFPageView = getCurrentKMPDFPageView() ?: return
        val kmPDFSignatureWidgetImpl = pageView.annotations?.firstOrNull {
            ((it as? KMAnnotImpl<*>)?.onGetAnnotation() as? KMPDFSignatureWidget)?.fieldName == setting.fieldName
        } as? KMPDFSignatureWidgetImpl ?: return
        val kmPDFWidget: KMPDFWidget = kmPDFSignatureWidgetImpl.onGetAnnotation() as? KMPDFWidget ?: return

        updateSignatureSetting(kmPDFSignatureWidgetImpl, setting, defaultPlaceholder = defaultPlaceholder)
        if (color != null) changeWidgetColor(kmPDFWidget, color)
        pageView.refreshAppearance()
    }

    /**
     * 修改[impl]的placeholder與必填狀態
     * @param signatureFieldSetting: flutter側傳來的欄位設定
     * @param getShowPlaceholder: 判斷是否該更新placeholder，預設為true
     */
    private fun updateSignatureSetting(
        impl: KMPDFSignatureWidgetImpl,
        signatureFieldSetting: SignatureSetting,
        getShowPlaceholder: (String) -> Boolean = { true },
        defaultPlaceholder: String = defaultSignaturePlaceholder
    ) {
        // The placeholder is only rewritten when the predicate allows it; a null or empty
        // placeholder becomes defaultPlaceholder.
        if (getShowPlaceholder(signatureFieldSetting.fieldName)) {
            impl.placeholder = signatureFieldSetting.placeholder.ifNullOrEmpty {
                defaultPlaceholder
            }
        }
        impl.isRequired = signatureFieldSetting.isRequired
        impl.isDirty = true
    }


    // Pushes setting changes (placeholder, required flag, font, alignment, link action and
    // colour) onto the image, date, text and link widgets found on the current page.

    fun updateImageSetting(setting: ImageFieldSetting, color: Int? = null) {
        // Finds the image field's signature impl on the current page by field name, applies the
        // setting, optionally recolours it and refreshes the page.
        val pageView = getCurrentKMPDFPageView() ?: return
        val target = pageView.annotations?.find { item ->
            val impl = item as? KMAnnotImpl
            val annotation = impl?.onGetAnnotation()
            (annotation as? KMPDFSignatureWidget)?.fieldName == setting.fieldName
        }

        val impl = target as? KMPDFSignatureWidgetImpl ?: return
        val widget = impl.onGetAnnotation() as? KMPDFWidget ?: return

        updateImageSetting(impl, setting)
        color?.let { changeWidgetColor(widget, it) }
        pageView.refreshAppearance()
    }

    private fun updateImageSetting(
        impl: KMPDFSignatureWidgetImpl,
        setting: ImageFieldSetting,
        shouldUpdatePlaceholder: (fieldName: String) -> Boolean = { true }
    ) {
        if (shouldUpdatePlaceholder(setting.fieldName)) {
            // A null or empty placeholder becomes an empty string here; no image default is
            // substituted.
            val placeHolder = setting.placeholder.ifNullOrEmpty { "" }
            impl.setPlaceholder(placeHolder)
        }

        impl.isRequired = setting.isRequired

        impl.isDirty = true
    }

    /**
     * Same lookup as the other public updates, but it ends with invalidate instead of
     * refreshAppearance.
     */
    fun updateDateFieldSetting(setting: DateFieldSetting, color: Int? = null) {
        val pageView = getCurrentKMPDFPageView() ?: return

        val target = pageView.annotations?.find { item ->
            val impl = item as? KMAnnotImpl
            val annotation = impl?.onGetAnnotation()
            (annotation as? KMPDFTextWidget)?.fieldName == setting.fieldName
        }
        val impl = target as? KMPDFTextWidgetImpl ?: return
        val widget = impl.onGetAnnotation()

        updateDateFieldSetting(impl, setting)
        color?.let { changeWidgetColor(widget, it) }
        pageView.invalidate()
    }

    private fun updateDateFieldSetting(
        impl: KMPDFTextWidgetImpl,
        setting: DateFieldSetting,
        shouldUpdatePlaceholder: (fieldName: String) -> Boolean = { true }
    ) {
        // Date fields are forced to a single line with font size 14 unless the setting gives one.
        // In CREATE_FORM the setting's default value replaces the text; other modes keep what the
        // user typed.
        val viewModel = getViewModel() ?: return

        impl.onGetAnnotation()?.apply {
            fontSize = (setting.fontSize ?: 14).toFloat()
            isMultiLine = false
            justification = (setting.alignment ?: DateFieldSetting.DEFAULT_ALIGNMENT).let {
                when (it) {
                    TextAlignment.LEFT -> KMTextAlignment.ALIGNMENT_LEFT
                    TextAlignment.CENTER -> KMTextAlignment.ALIGNMENT_CENTER
                    TextAlignment.RIGHT -> KMTextAlignment.ALIGNMENT_RIGHT
                }
            }

            if (viewModel.signHereMode == SignHereMode.CREATE_FORM) {
                text = setting.defaultValue
            }
        }

        // Date placeholders fall back to an empty string rather than a default date placeholder.
        if (shouldUpdatePlaceholder(setting.fieldName)) {
            val placeHolder = setting.placeholder.ifNullOrEmpty { "" }
            impl.setPlaceholder(placeHolder)
        }

        impl.isRequired = setting.isRequired
        impl.onAnnotAttrChange()
    }

    /**
     * defaultPlaceholder is passed through so callers can override the text-field fallback for
     * this one call.
     */
    fun updateTextFieldSetting(setting: TextFieldSetting, color: Int? = null, defaultPlaceholder: String = defaultTextFieldPlaceholder) {
        val pageView = getCurrentKMPDFPageView() ?: return
        val target = pageView.annotations?.find { item ->
            val impl = item as? KMAnnotImpl
            val annotation = impl?.onGetAnnotation()
            (annotation as? KMPDFTextWidget)?.fieldName == setting.fieldName
        }
        val impl = target as? KMPDFTextWidgetImpl ?: return
        val widget = impl.onGetAnnotation() ?: return

        updateTextFieldSetting(impl, setting, defaultPlaceholder = defaultPlaceholder)
        color?.let { changeWidgetColor(widget, it) }
        pageView.invalidate()
    }

    private fun updateTextFieldSetting(
        impl: KMPDFTextWidgetImpl,
        setting: TextFieldSetting,
        shouldUpdatePlaceholder: (fieldName: String) -> Boolean = { true },
        defaultPlaceholder: String = defaultTextFieldPlaceholder
    ) {
        val viewModel = getViewModel() ?: return

        // Text fields default to multiple lines when the setting does not say; in CREATE_FORM the
        // text is replaced with the setting's default value.
        impl.onGetAnnotation()?.apply {
            fontSize = (setting.fontSize ?: 14).toFloat()
            isMultiLine = setting.isMultiLine ?: true
            justification = (setting.alignment ?: TextFieldSetting.DEFAULT_ALIGNMENT).let {
                when (it) {
                    TextAlignment.LEFT -> KMTextAlignment.ALIGNMENT_LEFT
                    TextAlignment.CENTER -> KMTextAlignment.ALIGNMENT_CENTER
                    TextAlignment.RIGHT -> KMTextAlignment.ALIGNMENT_RIGHT
                }
            }

            if (viewModel.signHereMode == SignHereMode.CREATE_FORM) {
                text = setting.defaultValue
            }
        }

        if (shouldUpdatePlaceholder(setting.fieldName)) {
            val placeHolder = setting.placeholder.ifNullOrEmpty { defaultPlaceholder }
            impl.setPlaceholder(placeHolder)
        }

        impl.isRequired = setting.isRequired
        impl.onAnnotAttrChange()
    }

    /**
     * Link annotations are matched by id, while the other public updates match on the widget's
     * fieldName.
     */
    fun updateLinkFieldSetting(setting: LinkFieldSetting, color: Int? = null) {
        val pageView = getCurrentKMPDFPageView() ?: return
        val target = pageView.annotations?.find { item ->
            val impl = item as? KMAnnotImpl
            val annotation = impl?.onGetAnnotation()
            (annotation as? KMPDFLinkAnnotation)?.id == setting.fieldName
        }

        val impl = target as? CustomKMPDFLinkWidgetImpl ?: return
        val annotation = impl.onGetAnnotation() ?: return

        updateLinkFieldSetting(impl, setting)
        color?.let { changeWidgetColor(annotation, it) }
        pageView.invalidate()
    }

    private fun updateLinkFieldSetting(
        impl: CustomKMPDFLinkWidgetImpl,
        setting: LinkFieldSetting,
        shouldUpdatePlaceholder: (fieldName: String) -> Boolean = { true }
    ) {
        val viewModel = getViewModel() ?: return

        // In CREATE_FORM a new URI action is built from the default value, replacing any existing
        // action; other modes leave the action untouched.
        impl.onGetAnnotation()?.apply {
            if (viewModel.signHereMode == SignHereMode.CREATE_FORM) {
                linkAction = KMPDFUriAction().also {
                    it.uri = setting.defaultValue
                }
            }
        }

        if (shouldUpdatePlaceholder(setting.fieldName)) {
            val placeHolder = setting.placeholder.ifNullOrEmpty { "" }
            impl.placeholder = placeHolder
        }

        impl.isRequired = setting.isRequired
        impl.onAnnotAttrChange()
    }


//region update widget with setting

    fun updateRadioButtonSetting(setting: RadioButtonSetting, color: Int? = null) {
        // Finds the radio button's checkbox impl on the current page by field name, applies the
        // setting, optionally recolours it and refreshes the page.
        val kmpdfPageView = getCurrentKMPDFPageView() ?: return
        val kmpdfCheckBoxWidgetImpl = kmpdfPageView.annotations
            ?.firstOrNull {
                (it as? KMAnnotImpl)?.onGetAnnotation()
                    ?.let { annotation -> annotation as? KMPDFCheckboxWidget }?.fieldName == setting.fieldName
            } as? KMPDFCheckboxWidgetImpl ?: return
        val kmpdfAnnotation = kmpdfCheckBoxWidgetImpl.onGetAnnotation() ?: return

        updateRadioButtonSetting(kmpdfCheckBoxWidgetImpl, setting)
        if (color != null) {
            changeWidgetColor(kmpdfAnnotation, color)
        }

        kmpdfPageView.refreshAppearance()
    }

    private fun updateRadioButtonSetting(
        kmpdfCheckBoxWidgetImpl: KMPDFCheckboxWidgetImpl,
        radioButtonSetting: RadioButtonSetting,
        isChecked: Boolean? = null,
    ) {
        val flutterReaderViewModel = getViewModel() ?: return

        // In MODIFYING and FILL_FORM the checked state changes only when an explicit value is
        // passed; CREATE_FORM applies the setting's default; every other mode leaves it as is.
        when (flutterReaderViewModel.signHereMode) {
            SignHereMode.MODIFYING, SignHereMode.FILL_FORM -> {
                isChecked?.let {
                    kmpdfCheckBoxWidgetImpl.onGetAnnotation()?.setChecked(isChecked)
                }
            }
            SignHereMode.CREATE_FORM -> {
                kmpdfCheckBoxWidgetImpl.onGetAnnotation()?.setChecked(radioButtonSetting.isDefaultChecked())
            }
            else -> { }
        }
        kmpdfCheckBoxWidgetImpl.isRequired = (radioButtonSetting.isRequired)
        kmpdfCheckBoxWidgetImpl.isDirty = (true)

        // The field's own required flag is overridden by the force option of a group sharing its
        // fieldGroupObjectId. Example: a field marked required in a group whose force option is
        // false ends up not required.
        val groupField = flutterReaderViewModel.groupWidgets
            .firstOrNull { groupWidgetField ->
                radioButtonSetting.fieldGroupObjectId == groupWidgetField.fieldSetting.fieldGroupObjectId
            }
        if (groupField != null) {
            kmpdfCheckBoxWidgetImpl.isRequired = (groupField.fieldSetting.options.force)
        }
    }

    /**
     * Finds the checkbox impl on the current page by field name, applies the setting, optionally
     * recolours it and refreshes the page.
     */
    fun updateCheckBoxSetting(setting: CheckBoxSetting, color: Int? = null) {
        val kmpdfPageView = getCurrentKMPDFPageView() ?: return
        val kmpdfCheckBoxWidgetImpl = kmpdfPageView.annotations
            ?.firstOrNull {
                (it as? KMAnnotImpl)?.onGetAnnotation()
                    ?.let { annotation -> annotation as? KMPDFCheckboxWidget }?.fieldName == setting.fieldName
            } as? KMPDFCheckboxWidgetImpl ?: return
        val kmpdfAnnotation = kmpdfCheckBoxWidgetImpl.onGetAnnotation() ?: return

        updateCheckBoxSetting(kmpdfCheckBoxWidgetImpl, setting)
        if (color != null) {
            changeWidgetColor(kmpdfAnnotation, color)
        }

        kmpdfPageView.refreshAppearance()
    }

    private fun updateCheckBoxSetting(
        kmpdfCheckBoxWidgetImpl: KMPDFCheckboxWidgetImpl,
        checkBoxSetting: CheckBoxSetting,
    ) {
        val flutterReaderViewModel = getViewModel() ?: return

        // Only CREATE_FORM touches the checked state, resetting it to the default; checkboxes take
        // no explicit value here.
        if (flutterReaderViewModel.signHereMode == SignHereMode.CREATE_FORM) {
            kmpdfCheckBoxWidgetImpl.onGetAnnotation()?.setChecked(checkBoxSetting.isDefaultChecked())
        }
        kmpdfCheckBoxWidgetImpl.isRequired = (checkBoxSetting.isRequired)
        kmpdfCheckBoxWidgetImpl.isDirty = (true)

        val groupField = flutterReaderViewModel.groupWidgets
            .firstOrNull { groupWidgetField ->
                checkBoxSetting.fieldGroupObjectId == groupWidgetField.fieldSetting.fieldGroupObjectId
            }
        if (groupField != null) {
            kmpdfCheckBoxWidgetImpl.isRequired = (groupField.fieldSetting.options.force)
        }
    }

    /**
     * Update the widget's review check state.
     */
    private fun updateReviewCheckStatus(
        kmpdfSignatureWidgetImpl: KMPDFSignatureWidgetImpl,
        widgetField: WidgetField,
    ): Boolean {
        // A hidden check state leaves the icon untouched and returns true. Otherwise the icon is
        // replaced, and the result is true only when the mode and state map to no icon, which
        // tells callers that a validation icon may be shown instead.
        if (widgetField.checkStateVisible.not()) {
            return true
        }

        val checkBitmap = getReviewCheckBitmap(widgetField.checkState)
        kmpdfSignatureWidgetImpl.setInformationIcon(checkBitmap)
        return checkBitmap == null
    }

    /**
     * Update the widget's review check state.
     */
    private fun updateReviewCheckStatus(
        kmpdfTextWidgetImpl: KMPDFTextWidgetImpl,
        widgetField: WidgetField,
    ): Boolean {
        // Same rule as the signature overload: true means no review icon is showing, which callers
        // use to let length, regex or link checks set the fix icon.
        if (widgetField.checkStateVisible.not()) {
            return true
        }

        val checkBitmap = getReviewCheckBitmap(widgetField.checkState)
        kmpdfTextWidgetImpl.setInformationIcon(checkBitmap)
        return checkBitmap == null
    }

    /**
     * Update the widget's review check state.
     */
    private fun updateReviewCheckStatus(
        customKMPDFLinkWidgetImpl: CustomKMPDFLinkWidgetImpl,
        widgetField: WidgetField,
    ): Boolean {
        // Same rule as the other overloads, applied to a link impl.
        if (widgetField.checkStateVisible.not()) {
            return true
        }

        val checkBitmap = getReviewCheckBitmap(widgetField.checkState)
        customKMPDFLinkWidgetImpl.setInformationIcon(checkBitmap)
        return checkBitmap == null
    }

    /**
     * Update the widget's review check state.
     */
    private fun updateReviewCheckStatus(
        kmpdfCheckBoxWidgetImpl: KMPDFCheckboxWidgetImpl,
        widgetField: WidgetField,
    ): Boolean {
        // Same rule as the other overloads, applied to a checkbox or radio impl.
        if (widgetField.checkStateVisible.not()) {
            return true
        }

        val checkBitmap = getReviewCheckBitmap(widgetField.checkState)
        kmpdfCheckBoxWidgetImpl.setInformationIcon(checkBitmap)
        return checkBitmap == null
    }

//endregion

//region change widget color

    fun changeWidgetsColor(): Boolean {
        // Recolours every field in the document with its own colour at the semi-transparent fill.
        // Read-only fields and names unknown to the view model get null and keep their current
        // colour. Returns false when there is no view model or document.
        val flutterReaderViewModel = getViewModel() ?: return false
        val provideColor: (String) -> Int? = { widgetName ->
            flutterReaderViewModel.getWidgetFieldByName(widgetName)
                ?.takeUnless { changeWidgetsColorIsReadOnly(flutterReaderViewModel, widgetName) }
                ?.color
        }
        return changeWidgetsColor(
            provideColor = { provideColor(it) },
            filledTransparency = SEMI_TRANSPARENT,
        )
    }

    /**
     * Check if the widget is read-only.
     *
     * @param flutterReaderViewModel The view model the widget fields are taken from.
     * @param widgetName The name of the widget to check.
     *
     * @return True if the widget's field setting marks it read-only, False otherwise.
     */
    fun changeWidgetsColorIsReadOnly(flutterReaderViewModel: FlutterReaderViewModel, widgetName: String?): Boolean {
        // Only enabled fields in the remaining modes, such as MODIFYING or FILL_FORM, consult the
        // setting's isReadOnly; a missing widget field or setting counts as not read-only.
        return when {
            // Early return when no widget name is given.
            widgetName == null -> false

            // No widget is read-only in these modes.
            flutterReaderViewModel.signHereMode in listOf(
                SignHereMode.REVIEWED,
                SignHereMode.CREATE_FORM,
                SignHereMode.SELF_SIGN,
                SignHereMode.GUEST_SIGN,
                SignHereMode.READ_ONLY,
            ) -> false

            // A widget that isn't enabled is not read-only.
            flutterReaderViewModel.enabledFieldNames.contains(widgetName).not() -> false

            else -> flutterReaderViewModel.getWidgetFieldByName(widgetName)
                ?.fieldSetting?.isReadOnly
                ?: false
        }
    }

    /**
     * Text, checkbox and signature widgets, group widgets and link annotations can be recoloured;
     * every other annotation type is skipped by the document-wide recolour.
     */
    private fun isAvailable(
        annotation: KMPDFAnnotation,
    ): Boolean {
        return when {
            annotation is KMPDFTextWidget -> true

            annotation is KMPDFCheckboxWidget -> true

            annotation is KMPDFSignatureWidget -> true

            annotation is CustomWidget -> true

            annotation is KMPDFLinkAnnotation -> true

            else -> false
        }
    }

    /**
     * Change the color of all available widgets in the document.
     *
     * @param provideColor Provide the widget color for an annotation id.
     * Annotations without a color (null) are left unchanged.
     *
     * @param provideBackgroundColor Provide the widget background color for an annotation id,
     * falling back to the widget color.
     *
     * @param filledTransparency The fill transparency (from 0.0 transparent to 1.0 opaque).
     * Custom widgets always use 0.1.
     *
     * @return False if there is no document, True otherwise.
     */
    private fun changeWidgetsColor(
        provideColor: (String) -> Int?,
        provideBackgroundColor: ((String) -> Int?)? = null,
        filledTransparency: Float = NON_TRANSPARENT,
    ): Boolean {
        val kmpdfDocument = getViewModel()?.kmpdfDocument ?: return false

        // Visits every page of the view model's document, not only the current one, so fields on
        // pages without a page view are recoloured too.
        for (pageIndex in 0 until kmpdfDocument.pageCount) {
            val page = kmpdfDocument.pageAtIndex(pageIndex)
            page.annotations
                ?.forEach { annotation ->
                    if (annotation != null && isAvailable(annotation)) {
                        // The background defaults to the border colour when no background provider
                        // is given or when it returns null for this id.
                        provideColor(annotation.id)
                            ?.let { color ->
                                val backgroundColor = provideBackgroundColor
                                    ?.invoke(annotation.id)
                                    ?: color
                                val alpha = when (annotation) {
                                    is CustomWidget -> GROUP_TRANSPARENT

                                    else -> filledTransparency
                                }

                                // Inside the first branch the annotation is smart-cast to
                                // KMPDFWidget, so the widget overload runs; other annotations take
                                // the overload that converts colours to float RGB and calls
                                // updateAp.
                                when (annotation) {
                                    is KMPDFWidget -> changeWidgetColor(annotation, color, backgroundColor, alpha)

                                    else -> changeWidgetColor(annotation, color, backgroundColor, alpha)
                                }
                            }
                    }
                }
        }

        return true
    }

    /**
     * Change the color of the widget of [widgetField] to the field's color.
     *
     * @param forceInvalidate pass false to not invalidate the page view here.
     */
    fun changeWidgetColor(
        widgetField: WidgetField,
        forceInvalidate: Boolean = true,
    ) {
        // Looks only on the field's own page view, matching by fieldName; the border and
        // background both get the field's colour at the semi-transparent fill.
        val kmpdfPageView = getKMPDFPageView(widgetField.page) ?: return

        val kmpdfWidget = kmpdfPageView.annotations.firstOrNull { kmpdfAnnotationImpl ->
            (kmpdfAnnotationImpl.onGetAnnotation() as? KMPDFWidget)
                ?.fieldName == widgetField.fieldName
        } ?: return

        val kmpdfAnnotation = kmpdfWidget.onGetAnnotation() ?: return
        val color = widgetField.color

        if (kmpdfAnnotation is KMPDFWidget) {
            changeWidgetColor(
                kmpdfAnnotation,
                color,
                color,
                SEMI_TRANSPARENT,
            )

            // The impl is told about the change so its cached drawing state follows the new colour
            // before the page is invalidated.
            kmpdfWidget.onAnnotAttrChange()

            if (forceInvalidate) {
                kmpdfPageView.invalidate()
            }
        }
    }

    /**
     * @see [changeWidgetColor]
     */
    fun changeGroupWidgetColor(
        groupWidgetField: GroupWidgetField,
        forceInvalidate: Boolean = true,
    ) {
        // A group without a page index is ignored.
        val kmpdfPageView = getKMPDFPageView(groupWidgetField.page ?: return) ?: return

        val kmpdfWidget = kmpdfPageView.annotations.firstOrNull { kmpdfAnnotationImpl ->
            (kmpdfAnnotationImpl.onGetAnnotation() as? KMPDFWidget)
                ?.fieldName == groupWidgetField.fieldName
        } ?: return

        val kmpdfAnnotation = kmpdfWidget.onGetAnnotation() ?: return
        val color = groupWidgetField.color

        if (kmpdfAnnotation is KMPDFWidget) {
            changeWidgetColor(
                kmpdfAnnotation,
                color,
                color,
                SEMI_TRANSPARENT,
            )

            kmpdfWidget.onAnnotAttrChange()

            if (forceInvalidate) {
                kmpdfPageView.invalidate()
            }
        }
    }

//endregion


    private fun changeWidgetColor(widget: KMPDFWidget, color: Int, backgroundColor: Int, filledTransparency: Float = NON_TRANSPARENT) {
        // Colours and transparency are stored first. For a signed signature the method stops
        // there, so its drawn appearance is not rebuilt.
        widget.setWidgetBorderRGBColor(color)
        widget.setWidgetBgRGBColor(backgroundColor)
        widget.filledTransparency = filledTransparency
        if (widget is KMPDFSignatureWidget && widget.isSigned) return

        // Exact comparison: only NON_TRANSPARENT (1f) takes updateFormAp, while any other fill,
        // such as 0.3f, rebuilds with updateFormCustomAp(true).
        if (filledTransparency == NON_TRANSPARENT) {
            widget.updateFormAp()
        } else {
            widget.updateFormCustomAp(true)
        }
    }

    fun changeWidgetColor(kmpdfWidget: KMPDFWidget, color: Int) {
        // The widget is recoloured wherever it is, but only its impl on the current page view is
        // notified, and only that page is invalidated.
        changeWidgetColor(kmpdfWidget, color, color, SEMI_TRANSPARENT)

        val currentKMPDFPageView = getCurrentKMPDFPageView() ?: return
        currentKMPDFPageView
            .annotations
            ?.find { it.onGetAnnotation() == kmpdfWidget }
            ?.onAnnotAttrChange()
        currentKMPDFPageView.invalidate()
    }

    private fun changeWidgetColor(annotation: KMPDFAnnotation, color: Int, backgroundColor: Int, filledTransparency: Float = NON_TRANSPARENT) {
        // Channels are scaled to 0..1 and alpha is ignored. Example: 0xFF3366CC gives red 51/255 =
        // 0.2, green 102/255 = 0.4 and blue 204/255 = 0.8.
        val colorR = Color.red(color) / 255f
        val colorG = Color.green(color) / 255f
        val colorB = Color.blue(color) / 255f
        val bgColorR = Color.red(backgroundColor) / 255f
        val bgColorG = Color.green(backgroundColor) / 255f
        val bgColorB = Color.blue(backgroundColor) / 255f
        annotation.setBordorRGBColor(colorR, colorG, colorB)
        annotation.setBgRGBColor(bgColorR, bgColorG, bgColorB)
        annotation.filledTransparency = filledTransparency
        if (annotation is KMPDFSignatureWidget && annotation.isSigned) return
        annotation.updateAp()
    }

    fun changeWidgetColor(annotation: KMPDFAnnotation, color: Int) {
        // Same flow as the widget overload: recolour semi-transparent, then notify the matching
        // impl on the current page and invalidate it.
        changeWidgetColor(annotation, color, color, SEMI_TRANSPARENT)

        val currentKMPDFPageView = getCurrentKMPDFPageView() ?: return
        currentKMPDFPageView
            .annotations
            ?.find { it.onGetAnnotation() == annotation }
            ?.onAnnotAttrChange()
        currentKMPDFPageView.invalidate()
    }

    /**
     * Returns null with no current page view, false when the impl's annotation is not a
     * KMPDFWidget, and true once the deletion is done. Deleting a group deletes each member found
     * on the current page first; deleting a member removes it from its group and deletes the group
     * once it is empty.
     */
    fun deleteWidgetImpl(kmpdfWidgetDefaultImpl: KMAnnotImpl<*>): Boolean? {
        val currentKMPDFPageView = getCurrentKMPDFPageView() ?: return null
        val annotation = kmpdfWidgetDefaultImpl.onGetAnnotation()
        val widget = annotation as? KMPDFWidget ?: return false
        if (kmpdfWidgetDefaultImpl is CustomGroupWidgetImpl) {
            // Tracking status is taken before the members are deleted, because deleting the last
            // member recursively deletes this group. Example with two members: the second deletion
            // leaves zero items, the nested call removes, notifies and deletes the group, and the
            // check below then returns true instead of deleting it a second time.
            val wasTracked = customWidgetImplList.contains(kmpdfWidgetDefaultImpl)
            kmpdfWidgetDefaultImpl.getItemWidgetFieldNames().forEach { fieldName ->
                ((currentKMPDFPageView.annotations).find {
                    (it.onGetAnnotation() as? KMPDFWidget)?.fieldName == fieldName
                } as? KMAnnotImpl<*>)?.let {
                    deleteWidgetImpl(it)
                }
            }
            // The group is already gone when removing its last member deleted it.
            if (wasTracked && !customWidgetImplList.contains(kmpdfWidgetDefaultImpl)) return true
            customWidgetImplList.remove(kmpdfWidgetDefaultImpl)
            onDeleteAnnotationListener?.onDeleteGroup(kmpdfWidgetDefaultImpl)
            currentKMPDFPageView.deleteAnnotation(kmpdfWidgetDefaultImpl)
        } else {
            val fieldName = widget.fieldName
            // The listener hears about the widget before it leaves its group and the page, so it
            // can still read the widget's state.
            onDeleteAnnotationListener?.onDeleteAnnotation(widget)

            // remove field name from customWidgetImpl object.
            val customWidgetImpl = getWidgetGroup(fieldName)
            customWidgetImpl?.removeItemWidget(fieldName)
            // An emptied group is deleted through the group branch above, which finds no members
            // left and removes the group itself.
            if (customWidgetImpl?.getItemCount() == 0) {
                deleteWidgetImpl(customWidgetImpl)
            }
            currentKMPDFPageView.deleteAnnotation(kmpdfWidgetDefaultImpl)
        }
        return true
    }

    fun removeAllAnnotFocus() {
        flutterReaderView?.readerView?.removeAllAnnotFocus()
    }

    /**
     * Returns null when the impl does not wrap a valid signature widget; otherwise returns the
     * result of drawing the bitmap, and the impl is refreshed whether drawing succeeded or not.
     */
    fun setSignatureBitmap(kmpdfSignatureWidgetImpl: KMPDFSignatureWidgetImpl, bitmap: Bitmap): Boolean? {
        val annotation = kmpdfSignatureWidgetImpl.onGetAnnotation()
        val kmpdfSignatureWidget = annotation as? KMPDFSignatureWidget ?: return null
        if (!kmpdfSignatureWidget.isValid) return null

        return updateSignatureBitmap(kmpdfSignatureWidget, bitmap).also {
            kmpdfSignatureWidgetImpl.refresh()
        }
    }

    fun updateSignatureBitmap(kmpdfSignatureWidget: KMPDFSignatureWidget, bitmap: Bitmap): Boolean {
        // The bitmap is fitted inside the widget's rect with centerInside scaling, keeping its
        // aspect ratio.
        return kmpdfSignatureWidget.updateApWithBitmap(bitmap, KMImageScaleType.PSO_SCALETYPE_centerInside)
    }

    /**
     * resetForm runs first; the colour is then read from the widget after the reset (black when
     * none is reported) and re-applied through initWidgetColor, which also sets the
     * semi-transparent fill and rebuilds the appearance before the impl refreshes.
     */
    fun clearSignatureBitmap(kmpdfSignatureWidgetImpl: KMPDFSignatureWidgetImpl): Boolean? {
        val annotation = kmpdfSignatureWidgetImpl.onGetAnnotation()
        val kmpdfSignatureWidget = annotation as? KMPDFSignatureWidget ?: return null
        return kmpdfSignatureWidget.resetForm().also {
            val color = getKMPDFWidgetColor(kmpdfSignatureWidget)
            initWidgetColor(kmpdfSignatureWidget, color)
            kmpdfSignatureWidgetImpl.refresh()
        }
    }

    /**
     * Only a signed signature is cleared; an unsigned one, or a field that is not a signature,
     * leaves the call without effect. The impl refresh is skipped when no impl is found on that
     * page.
     */
    fun clearSignature(pageIndex: Int, widgetField: WidgetField) {
        val fieldName = widgetField.fieldName
        val widget = getWidgetByFieldName(pageIndex, fieldName)
        val kmpdfSignatureWidget = widget as? KMPDFSignatureWidget ?: return
        if (kmpdfSignatureWidget.isSigned.not()) return
        kmpdfSignatureWidget.resetForm()

        val color = getKMPDFWidgetColor(kmpdfSignatureWidget)
        initWidgetColor(kmpdfSignatureWidget, color)

        val widgetImpl = getWidgetImplByFieldName(pageIndex, fieldName)
        val kmpdfSignatureWidgetImpl = widgetImpl as? KMPDFSignatureWidgetImpl
        kmpdfSignatureWidgetImpl?.refresh()
    }

    /**
     * Removes a signed signature from the view model's document page after notifying the delete
     * listener; no page view impl is removed here. Unsigned signatures are left alone.
     */
    fun deleteSignature(pageIndex: Int, widgetField: WidgetField) {
        val fieldName = widgetField.fieldName
        val kmpdfDocument = getViewModel()?.kmpdfDocument ?: return
        val kmpdfPage = kmpdfDocument.pageAtIndex(pageIndex) ?: return
        val widget = getWidgetByFieldName(pageIndex, fieldName)
        val kmpdfSignatureWidget = widget as? KMPDFSignatureWidget ?: return
        if (kmpdfSignatureWidget.isSigned.not()) return
        onDeleteAnnotationListener?.onDeleteAnnotation(kmpdfSignatureWidget)
        kmpdfPage.deleteAnnotation(kmpdfSignatureWidget)
    }

    /**
     * @param kmpdfTextWidgetImpl Field that wants to show Input dialog
     * @param onAnnotContentChanged Callback that returns current field
     *
     * @return true: success. null: no current page view or KMPDFTextWidget is invalid.
     */
    fun showTextWidgetInputBox(kmpdfTextWidgetImpl: KMPDFTextWidgetImpl, onAnnotContentChanged: ((BaseAnnotImpl<*>) -> Unit)? = null): Boolean? {
        val currentKMPDFPageView = getCurrentKMPDFPageView() ?: return null
        val kmpdfTextWidget = kmpdfTextWidgetImpl.onGetAnnotation() as? KMPDFTextWidget ?: return null
        if (!kmpdfTextWidget.isValid) return null

        // Use current field a initialize for a editable view
        currentKMPDFPageView.setEditTextBorderWidth(currentKMPDFPageView.scaleValue * 2)
        currentKMPDFPageView.setEditTextPadding(EDIT_TEXT_PADDING, EDIT_TEXT_PADDING, EDIT_TEXT_PADDING, EDIT_TEXT_PADDING)

        // The listener only fires once, then removes itself
        currentKMPDFPageView.setOnTextChangedListener {
            // The listener clears itself before invoking the callback, so only the first text
            // change reaches onAnnotContentChanged.
            currentKMPDFPageView.setOnTextChangedListener(null)
            onAnnotContentChanged?.invoke(it)
        }
        currentKMPDFPageView.createInputBox(kmpdfTextWidgetImpl)
        return true
    }

    /**
     * @param kmpdfTextWidgetImpl Field that wants to set content
     * @param content A collect string
     *
     * @return result of setting the text. null: no current page view or KMPDFTextWidget is invalid.
     */
    fun setTextWidgetContent(kmpdfTextWidgetImpl: KMPDFTextWidgetImpl, content: String?): Boolean? {
        val currentKMPDFPageView = getCurrentKMPDFPageView() ?: return null
        val kmpdfTextWidget = kmpdfTextWidgetImpl.onGetAnnotation() ?: return null
        if (!kmpdfTextWidget.isValid) return null

        // The appearance is rebuilt, the impl notified and the page invalidated whatever setText
        // returns.
        return kmpdfTextWidget.setText(content).also {
            kmpdfTextWidget.updateFormCustomAp(true)
            kmpdfTextWidgetImpl.onAnnotAttrChange()
            currentKMPDFPageView.invalidate()
        }
    }

    /**
     * Sets the review icon on whichever of the four impl types this is, matching by annotation id
     * on the field's page; other impl types get no icon, but the page is still invalidated. A
     * hidden check state leaves everything unchanged.
     */
    fun setReviewCheckStatus(widgetField: WidgetField) {
        if (!widgetField.checkStateVisible) return
        val kmpdfPageView = getKMPDFPageView(widgetField.page) ?: return
        val kmAnnotImpl = kmpdfPageView.annotations.find { it?.onGetAnnotation()?.id == widgetField.fieldName } ?: return
        val bitmap = getReviewCheckBitmap(widgetField.checkState)
        (kmAnnotImpl as? KMPDFSignatureWidgetImpl)?.setInformationIcon(bitmap)
        (kmAnnotImpl as? KMPDFTextWidgetImpl)?.setInformationIcon(bitmap)
        (kmAnnotImpl as? KMPDFCheckboxWidgetImpl)?.setInformationIcon(bitmap)
        (kmAnnotImpl as? CustomKMPDFLinkWidgetImpl)?.setInformationIcon(bitmap)
        kmpdfPageView.invalidate()
    }


    /**
     * Outside MODIFYING this returns true without touching the icon. In MODIFYING it shows the fix
     * icon for an invalid date, clears the icon for a valid one, and returns whether the date was
     * valid. With no view model it returns false.
     */
    private fun checkDateSettingValidation(kmpdfTextWidgetImpl: KMPDFTextWidgetImpl, dateFieldSetting: BaseFieldSetting): Boolean {
        viewModel?.let {
            if (it.signHereMode != SignHereMode.MODIFYING) {
                return true
            }
            var checkAfterImg: Bitmap? = null
            val isDateValid = isDateSettingValid(kmpdfTextWidgetImpl.onGetAnnotation()?.text ?: "", dateFieldSetting)

            if (!isDateValid) {
                checkAfterImg = getInformationIconBitmap(InformationIconType.FIX)
            }
            kmpdfTextWidgetImpl.setInformationIcon(checkAfterImg)

            return checkAfterImg == null
        }

        return false
    }

    /**
     * Empty optional text, a missing date rule, NO_LIMIT or a missing date format all count as
     * valid. Otherwise the text is parsed with the pattern for its format and compared with now,
     * where "today" means the same year and day of year, whatever the time of day.
     */
    private fun isDateSettingValid(text: String, dateFieldSetting: BaseFieldSetting): Boolean {

        if (text.isEmpty() && !dateFieldSetting.isRequired) {
            return true
        }

        dateFieldSetting.dateSetting?.let { dateSetting ->
            // 如果是不設限就直接當作 true 就可以了
            if (dateSetting == DateSetting.NO_LIMIT) {
                return true
            }

            // 轉成 Calendar
            dateFieldSetting.dateFormat?.let { dateFormat ->
                val displayedTimeCalendar = DateUtils.getCalendar(
                    text,
                    when (dateFormat) {
                        // Each pattern serves two DateFormat values, so formats that share a
                        // pattern are checked the same way.
                        DateFormat.DATE_FORMAT_1, DateFormat.DATE_FORMAT_5 -> "yyyy/MM/dd"
                        DateFormat.DATE_FORMAT_2, DateFormat.DATE_FORMAT_6 -> "dd/MM/yyyy"
                        DateFormat.DATE_FORMAT_3, DateFormat.DATE_FORMAT_7 -> "yyyy-MM-dd"
                        DateFormat.DATE_FORMAT_4, DateFormat.DATE_FORMAT_8 -> "MM-dd-yyyy"
                    }
                )

                val nowTimeCalendar = Calendar.getInstance()
                nowTimeCalendar.timeInMillis = System.currentTimeMillis()

                val isCurrent = displayedTimeCalendar[Calendar.YEAR] == nowTimeCalendar[Calendar.YEAR] && displayedTimeCalendar[Calendar.DAY_OF_YEAR] == nowTimeCalendar[Calendar.DAY_OF_YEAR]

                return when (dateSetting) {
                    DateSetting.CURRENT_ONLY -> isCurrent
                    // Today always passes. Otherwise PAST_ENABLE needs a date before now and
                    // FUTURE_ENABLE one after now; yesterday fails FUTURE_ENABLE, tomorrow fails
                    // PAST_ENABLE, and any other rule passes.
                    DateSetting.PAST_ENABLE -> if (isCurrent) {
                        true
                    } else {
                        displayedTimeCalendar.before(nowTimeCalendar)
                    }
                    DateSetting.FUTURE_ENABLE -> if (isCurrent) {
                        true
                    } else {
                        displayedTimeCalendar.after(nowTimeCalendar)
                    }
                    else -> true
                }
            }

        }

        return true
    }

    private fun checkTextLengthAndTextValidation(kmpdfTextWidgetImpl: KMPDFTextWidgetImpl, textFieldSetting: BaseFieldSetting) {
        viewModel?.let {
            // Only the fill and modify modes get the fix icon; a valid text clears any icon there,
            // and other modes leave the icon alone.
            if (it.signHereMode == SignHereMode.FILL_FORM || it.signHereMode == SignHereMode.MODIFYING) {
                var checkAfterImg: Bitmap? = null
                val text = kmpdfTextWidgetImpl.onGetAnnotation()?.text ?: ""

                val isValid = isTextLengthValid(text, textFieldSetting) && isTextContentValid(text, textFieldSetting)

                val isCurrentInValid = !isValid
                if (isCurrentInValid) {
                    checkAfterImg = getInformationIconBitmap(InformationIconType.FIX)
                }
                kmpdfTextWidgetImpl.setInformationIcon(checkAfterImg)
            }
        }
    }

    public fun checkLinkValidation(kmpdfTextWidgetImpl: KMPDFTextWidgetImpl) {
        viewModel?.let {
            // Empty text is accepted; in these three modes a non-empty text without an http or
            // https prefix gets the fix icon, and a valid one clears it.
            if (it.signHereMode == SignHereMode.FILL_FORM || it.signHereMode == SignHereMode.MODIFYING || it.signHereMode == SignHereMode.SELF_SIGN) {
                var checkAfterImg: Bitmap? = null
                val text = kmpdfTextWidgetImpl.onGetAnnotation()?.text ?: ""
                val isContentValid = text.isEmpty() || isLinkValid(text)

                val isCurrentInValid = !isContentValid
                if (isCurrentInValid) {
                    checkAfterImg = getInformationIconBitmap(InformationIconType.FIX)
                }
                kmpdfTextWidgetImpl.setInformationIcon(checkAfterImg)
            }
        }
    }

    fun isTextLengthValid(text: String, setting: BaseFieldSetting): Boolean {
        // String.length counts UTF-16 units and the limit defaults to 500 when unset. Example: a
        // 10-character text with a length setting of 8 fails.
        return text.length <= (setting.length ?: 500)
    }

    fun isTextContentValid(text: String, setting: BaseFieldSetting): Boolean {
        if (text.isEmpty() && !setting.isRequired) {
            return true
        }

        // 沒有 regex 的情況算通過
        val regex = setting.validation?.regex ?: setting.validationRegex ?: return true

        return try {
            // containsMatchIn accepts a match anywhere in the text, so "\\d+" passes "ab1" unless
            // the pattern is anchored; an invalid pattern is caught and treated as a failed match.
            Regex(regex).containsMatchIn(text)
        } catch (ex: Throwable) {
            // 這邊會 Crash，全部回復成 false 就好
            false
        }
    }

    fun isLinkValid(text: String): Boolean {
        return text.isEmpty() || text.startsWith("http://") || text.startsWith("https://")
    }

    fun getWidgetFiled(annotation: KMPDFAnnotation): WidgetField? {
        // The annotation's id is used as the field name in the view model lookup; null when there
        // is no view model.
        return viewModel?.getWidgetFieldByName(annotation.id)
    }

    /**
     * Looks up the group field by the annotation's id in the view model; null when there is no
     * view model.
     */
    fun getGroupWidgetField(annotation: KMPDFAnnotation): GroupWidgetField? {
        return viewModel?.getGroupWidgetFieldByName(annotation.id)
    }

    /**
     * Clears the focus first, while flutterReaderView is still set. It also drops the cached icon
     * bitmaps and listener held by the object.
     */
    fun reset() {
        removeAllAnnotFocus()
        // Assigning null goes through the setter, which skips reset for null, so this does not
        // recurse. onAddAnnotationListener and the placeholder strings keep their values.
        flutterReaderView = null
        customWidgetImplList.clear()
        onDeleteAnnotationListener = null
        bitmapCheckPoint = null
        bitmapFail = null
        bitmapFix = null
        bitmapPass = null
        bitmapPassWithOpacity = null
    }

    /**
     * The same size table that updateMinSize applies, in page view units: 30x20 for signatures,
     * text and unknown types, 20x20 for checkboxes, 100x100 for groups.
     */
    fun getMinSize(impl: KMAnnotImpl<*>) = when(impl) {
        is KMPDFSignatureWidgetImpl -> SizeF(
            MINIMUM_LARGE_FIELD_WIDTH,
            MINIMUM_FIELD_HEIGHT
        )
        is KMPDFTextWidgetImpl -> SizeF(
            MINIMUM_LARGE_FIELD_WIDTH,
            MINIMUM_FIELD_HEIGHT
        )
        is KMPDFCheckboxWidgetImpl -> SizeF(
            MINIMUM_SMALL_FIELD_WIDTH,
            MINIMUM_FIELD_HEIGHT
        )
        is CustomWidgetImpl -> SizeF(
            MINIMUM_GROUP_SIZE,
            MINIMUM_GROUP_SIZE
        )
        else -> SizeF(
            MINIMUM_LARGE_FIELD_WIDTH,
            MINIMUM_FIELD_HEIGHT
        )
    }

    /**
     * Border and background get the same colour; groups use the 0.1 fill and every other widget
     * the 0.3 fill, so the appearance is always rebuilt through updateFormCustomAp.
     */
    private fun initWidgetColor(
        widget: KMPDFWidget, @ColorInt color: Int
    ) = with(widget) {
        val defaultExteriorTransparency = if(this is CustomWidget){
            GROUP_TRANSPARENT
        }else{
            SEMI_TRANSPARENT
        }
        changeWidgetColor(
            this,
            color,
            color,
            defaultExteriorTransparency
        )
    }

    /**
     * Impl types outside these four keep whatever minimum size they already have.
     */
    private fun updateMinSize(impl: KMAnnotImpl<*>): Unit = with(impl) {
        when(this){
            is KMPDFSignatureWidgetImpl -> {
                setMinWidth(MINIMUM_LARGE_FIELD_WIDTH)
                setMinHeight(MINIMUM_FIELD_HEIGHT)
            }
            is KMPDFTextWidgetImpl -> {
                setMinWidth(MINIMUM_LARGE_FIELD_WIDTH)
                setMinHeight(MINIMUM_FIELD_HEIGHT)
            }
            is KMPDFCheckboxWidgetImpl -> {
                setMinWidth(MINIMUM_SMALL_FIELD_WIDTH)
                setMinHeight(MINIMUM_FIELD_HEIGHT)
            }
            is CustomWidgetImpl -> {
                setMinWidth(MINIMUM_GROUP_SIZE)
                setMinHeight(MINIMUM_GROUP_SIZE)
            }
        }
    }

    private fun String?.ifNullOrEmpty(defaultValue: () -> String): String {
        // Only null and "" trigger the default; a blank string such as " " is kept as it is.
        return if(isNullOrEmpty()){
            defaultValue.invoke()
        }else{
            this
        }
    }

    fun generateName(): String{
        val calendar = Calendar.getInstance()
        // Produces the prefix, an underscore, fourteen zero-padded digits for year, month, day,
        // hour, minute and second, another underscore, and System.nanoTime modulo 10000 padded to
        // four digits, so names made within the same second still differ in most cases.
        return String.format(
            Locale.US,
            "%s_%04d%02d%02d%02d%02d%02d_%04d",
            FIELD_NAME_PREFIX,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND),
            System.nanoTime() % 10000)
    }

    private fun initFieldName(widget: KMPDFWidget, fieldName: String? = null) = with(widget) {
        // A null field name is replaced by a generated one, so every widget created here gets a
        // name.
        setFieldName(fieldName ?: generateName())
    }

    /**
     * True only for a signed link field that either came from someone else (isMe is false) or is
     * shown in READ_ONLY, REVIEWED or REVIEWING mode. Unsigned links and non-link fields are
     * false.
     */
    private fun isLinkFieldValid(widgetField: WidgetField): Boolean {
        val isLinkType = widgetField.fieldType == FieldType.LINK

        if (!isLinkType) {
            return false
        }

        val isLinkSigned = widgetField.hasSigned

        if (!isLinkSigned) {
            return false
        }

        val isLinkFromAnnotate = !widgetField.isMe

        if (isLinkFromAnnotate) {
            return true
        }

        // let runs even when viewModel is null; the mode is then null, every comparison fails and
        // the result is false.
        return viewModel?.signHereMode.let {
            it == SignHereMode.READ_ONLY || it == SignHereMode.REVIEWED || it == SignHereMode.REVIEWING
        }
    }

    /**
     * Works on any page that has a page view, not only the current one, and returns quietly when
     * none exists.
     */
    fun focusWidget(widgetImpl: BaseAnnotImpl<*>, pageIdx: Int) {
        val pageView = getKMPDFPageView(pageIdx) ?: return
        pageView.setFocusedAnnotation(widgetImpl)
    }
}
