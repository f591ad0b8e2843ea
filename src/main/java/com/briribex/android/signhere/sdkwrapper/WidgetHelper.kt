package com.briribex.android.signhere.sdkwrapper

import android.graphics.Bitmap
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderViewModel
import com.briribex.android.signhere.proxy.CustomGroupWidgetImpl
import com.briribex.android.signhere.screen.signreader.listener.OnAddAnnotationListener
import com.briribex.android.signhere.screen.signreader.listener.OnDeleteAnnotationListener
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.BaseFieldSetting
import com.briribex.android.signhere.sdkwrapper.ext.id
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfreader.proxy.custom.CustomWidgetImpl

/**
 * Holds the shared state of the reader's form widgets (placeholders, listeners,
 * cached bitmaps and the widget list) and the lookups that find widgets and groups
 * by field name, plus the search for the next widget that still needs attention.
 */
object WidgetHelper {

    private const val DEFAULT_BORDER_WIDTH = 2.0f
    private const val DEFAULT_FIELD_HEIGHT = 28.0f
    private const val DEFAULT_GROUP_SIZE = 100.0f
    private const val DEFAULT_GROUP_WIDTH = 1.2f
    private const val DEFAULT_LARGE_FIELD_WIDTH = 100.0f
    private const val DEFAULT_SMALL_FIELD_WIDTH = 28.0f
    private const val EDIT_TEXT_PADDING = 2
    private const val FIELD_NAME_PREFIX = "DottedSign"
    private const val GROUP_TRANSPARENT = 0.1f
    private const val MAX_ITEM_LENGTH_IN_GROUP = 50
    private const val MINIMUM_FIELD_HEIGHT = 20.0f
    private const val MINIMUM_GROUP_SIZE = 100.0f
    private const val MINIMUM_LARGE_FIELD_WIDTH = 30.0f
    private const val MINIMUM_SMALL_FIELD_WIDTH = 20.0f
    private const val NON_TRANSPARENT = 1f
    private const val NO_BORDER_WIDTH = 0.0f
    private const val SEMI_TRANSPARENT = 0.3f

    private var bitmapCheckPoint: Bitmap? = null
    private var bitmapFail: Bitmap? = null
    private var bitmapFix: Bitmap? = null
    private var bitmapPass: Bitmap? = null
    private var bitmapPassWithOpacity: Bitmap? = null

    private val viewModel: FlutterReaderViewModel?
        get() = this.flutterReaderView?.viewModel

    var onAddAnnotationListener: OnAddAnnotationListener? = null

    var onDeleteAnnotationListener: OnDeleteAnnotationListener? = null

    var defaultSignaturePlaceholder: String = ""

    var defaultDateFieldPlaceholder: String = ""

    var defaultTextFieldPlaceholder: String = ""

    var defaultLinkFieldPlaceholder: String = ""

    var defaultImageFieldPlaceholder: String = ""

    private val customWidgetImplList: MutableList<CustomWidgetImpl> = mutableListOf()

    var flutterReaderView: FlutterReaderView? = null
        set(value) {
            // Assigning the same view again keeps the cached state.
            if (field == value) return
            // Shared state is reset before a new view is attached. Clearing with null leaves it as
            // it is until the next view arrives.
            if (value != null) reset()
            field = value
        }

    /**
     * Scans this page's annotations for the first whose id equals fieldName. Null if the name is
     * null or the page cannot be obtained.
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
     * Finds the group whose items include fieldName, not the group's own name.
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
     * Matches by the group annotation's id, while getGroup matches by its fieldName.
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

    private fun getWidget(fieldSetting: BaseFieldSetting): KMPDFAnnotation? {
        val viewModel = this.viewModel ?: return null
        val document = viewModel.kmpdfDocument ?: return null
        val allWidgetsInPage = document.pageAtIndex(fieldSetting.pageIndex).annotations
            ?: return null

        // Returns the first annotation on the setting's page whose id equals the setting's field
        // name.
        for (annotation in allWidgetsInPage) if (annotation.id == fieldSetting.fieldName) {
            return annotation
        }

        return null
    }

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
     * Returns the page index and widget of the next field needing attention, starting after
     * fieldName. That means a required signature left unsigned, a required checkbox left
     * unchecked, or a text widget whose text is empty while required or fails the length, content
     * or date rule. Null if every enabled field passes.
     */
    fun getNextUnsignedWidget(initPageIndex: Int, fieldName: String?): Pair<Int, KMPDFWidget>? {
        var nextFieldSetting = getNextFieldSetting(initPageIndex, fieldName) ?: return null

        val startFieldName = nextFieldSetting.fieldName

        // Each pass moves one field forward. It ends when a field fails, when no setting is found,
        // or when it returns to the first field visited.
        while (true) {
            val pageIndex = nextFieldSetting.pageIndex
            // A missing widget matches none of the type checks below, so the search skips it.
            val widget = getWidget(nextFieldSetting)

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

            if (widget is KMPDFTextWidget) {
                // A null text is checked as an empty string, so an optional empty field still goes
                // through the length, content and date checks.
                val text = widget.text ?: ""

                if (nextFieldSetting.isRequired && text.isEmpty()) {
                    return Pair(pageIndex, widget)
                }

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

            nextFieldSetting = getNextFieldSetting(pageIndex, nextFieldSetting.fieldName) ?: return null

            // Stop once the search has wrapped around to the first field visited
            if (nextFieldSetting.fieldName == startFieldName) {
                return null
            }
        }
    }

    /**
     * Next enabled field after fieldName in visiting order. With no fieldName, the first field on
     * the lowest page at or after pageIndex. Otherwise the following field on the same page, then
     * the first field of the next page, wrapping to the lowest page. Null when nothing is enabled
     * or the view model is absent.
     */
    private fun getNextFieldSetting(pageIndex: Int, fieldName: String?): BaseFieldSetting? {
        val viewModel = this.viewModel ?: return null

        // Names with no widget field or setting are dropped, so the order follows
        // enabledFieldNames restricted to resolvable settings.
        val enabledFieldSettings = viewModel.enabledFieldNames
            .mapNotNull {
                viewModel.getWidgetFieldByName(it)?.fieldSetting
            }

        if (fieldName == null) {
            return enabledFieldSettings
                .filter { it.pageIndex >= pageIndex }
                .minByOrNull { it.pageIndex }
                ?: enabledFieldSettings.minByOrNull { it.pageIndex }
        }

        // If fieldName is not on this page, indexOfFirst gives -1 and targetIndex 0, so the page's
        // first field is returned. For example, an unknown name on page 2 yields page 2's first
        // field rather than moving on.
        enabledFieldSettings
            .filter { it.pageIndex == pageIndex }
            .let {
                val index = it.indexOfFirst { fieldSetting -> fieldSetting.fieldName == fieldName }
                val targetIndex = index + 1

                if (targetIndex in it.indices) {
                    return it[targetIndex]
                }
            }

        // minByOrNull keeps the first of equal minimums, so this is the first enabled field of the
        // nearest later page; with no later page it wraps to the lowest page.
        return enabledFieldSettings
            .filter { it.pageIndex > pageIndex }
            .minByOrNull { it.pageIndex }
            ?: enabledFieldSettings.minByOrNull { it.pageIndex }
    }

}
