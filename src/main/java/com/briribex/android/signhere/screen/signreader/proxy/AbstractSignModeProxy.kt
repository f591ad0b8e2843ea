/*
 * Serves as the base for sign-mode proxies between a Flutter reader view and the PDF reader. It
 * exposes the view's Flutter API, view model, document and reader view as shortcut properties, and
 * it tracks the widget picked through the context menu. onContextMenuShow stores that selection,
 * and onContextMenuHide reports its rect, plus each group item's rect, through onAnnotSizeChanged
 * and then clears it. The create and init hooks do nothing here, so subclasses override only what
 * their mode needs. updateFieldsColor recolours fields page by page.
 */
package com.briribex.android.signhere.screen.signreader.proxy

import android.graphics.RectF

import com.briribex.android.signhere.flutter.api.ReaderViewFlutterApi
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderViewModel
import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfreader.reader.KMPDFReaderView

abstract class AbstractSignModeProxy(protected val view: FlutterReaderView) {

    protected var selectedWidget: KMPDFWidget? = null
    protected var selectedTextWidget: KMPDFWidget? = null
    /**
     * Starts null, so hiding the menu reports no sizes until a subclass assigns it.
     */
    protected var onAnnotSizeChanged: ((String, RectF) -> Unit)? = null

    var proxyListener: ProxyListener? = null

    protected val flutterApi: ReaderViewFlutterApi
        get() = view.flutterApi

    protected val viewModel: FlutterReaderViewModel
        get() = view.viewModel

    /**
     * Requires the view model to hold a loaded document, because the !! throws when it is null.
     */
    protected val kmpdfDocument: KMPDFDocument
        get() = viewModel.kmpdfDocument!!

    protected val kmpdfReaderView: KMPDFReaderView
        get() = view.readerView as KMPDFReaderView

    protected val currentPageIndex: Int
        get() = kmpdfReaderView.pageNum

    /**
     * Looked up again on each access, so it follows the current selection. With no selection, the
     * lookup receives a null name.
     */
    protected val selectedWidgetField: WidgetField?
        get() = viewModel.getWidgetFieldByName(selectedWidget?.fieldName)

    protected val selectedTextWidgetField: WidgetField?
        get() = viewModel.getWidgetFieldByName(selectedTextWidget?.fieldName)

    protected val singleWidgetFieldList: List<WidgetField>
        get() = viewModel.singleWidgets

    protected val groupWidgetFieldList: List<GroupWidgetField>
        get() = viewModel.groupWidgets

    /**
     * Only text fields and checkboxes yield a value, with a checkbox giving "true" or "false".
     * Other types, or a failed cast, give null.
     */
    protected fun KMPDFWidget.getFieldValue(): String? {
        return when (widgetType) {
            KMPDFWidget.PSOWidgetType.PSO_Widget_TextField -> (this as? KMPDFTextWidget)?.text
            KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox -> (this as? KMPDFCheckboxWidget)?.isChecked?.toString()
            else -> null
        }
    }

    protected open fun getWidgetField(fieldName: String): WidgetField? {
        return viewModel.getWidgetFieldByName(fieldName)
    }

    open fun createTextWidget(widgetField: WidgetField) {
    }

    open fun createDateWidget(widgetField: WidgetField) {
    }

    open fun createSignatureWidget(widgetField: WidgetField) {
    }

    open fun createRadioButtonGroup(widgetField: GroupWidgetField) {
    }

    open fun createCheckBoxGroup(widgetField: GroupWidgetField) {
    }

    open fun createProfile() {
    }

    open fun init(
        widgetFields: List<WidgetField>,
        groupWidgetFields: List<GroupWidgetField>
    ) {
    }

    abstract fun initContextMenuListener()

    /**
     * An annotation that is not a widget sets the selection to null.
     */
    fun onContextMenuShow(kmpdfWidget: KMPDFAnnotation) {
        selectedWidget = kmpdfWidget as? KMPDFWidget
    }

    /**
     * Does nothing without a selection or field name, and in every case it clears the selection
     * afterwards. The widget's own rect is reported first, under its field name.
     */
    fun onContextMenuHide() {
        selectedWidget?.let { widget ->
            widget.fieldName?.let { fieldName ->
                onAnnotSizeChanged?.invoke(fieldName, widget.rect)

                // A field that is not a group yields null here, so only the single rect above is
                // reported.
                val widgetField = WidgetHelper.getGroup(fieldName)
                widgetField?.let { group ->
                    group.getItemWidgetRectMap().let { mapRect ->
                        for ((key, rectF) in mapRect) {
                            onAnnotSizeChanged?.invoke(key, rectF)
                        }
                    }
                }
            }
        }

        selectedWidget = null
    }

    fun updateFieldSettings(page: Int) {
        WidgetHelper.updateFieldSettings(page)
    }

    fun updateFieldsColor(
        widgetFields: List<WidgetField>,
        groupWidgetFields: List<GroupWidgetField>
    ) {
        // Grouping by page lets each page view be invalidated once, after all its widgets are
        // recoloured. For example, three fields on page 2 give one redraw.
        widgetFields.groupBy {
            it.page
        }.forEach { (pageIndex, pageWidgetFields) ->
            pageWidgetFields.forEach {
                WidgetHelper.changeWidgetColor(it, false)
            }
            WidgetHelper.getKMPDFPageView(pageIndex)?.invalidate()
        }

        groupWidgetFields.groupBy {
            // A group with no page falls back to the page currently shown.
            it.page ?: view.readerView.pageNum
        }.forEach { (pageIndex, pageWidgetFields) ->
            pageWidgetFields.forEach {
                WidgetHelper.changeGroupWidgetColor(it, false)
                // Member widgets are recoloured along with the group itself.
                it.widgetFields.forEach { widgetField ->
                    WidgetHelper.changeWidgetColor(widgetField, false)
                }
            }
            WidgetHelper.getKMPDFPageView(pageIndex)?.invalidate()
        }
    }

    companion object {
        private const val MINUTES_IN_HOUR = 60
        private const val MAX_SIGNATURE_SIZE = 300f
    }
}
