/*
 * Runs the reader's review mode. Tapping a signature field records it as the current field and
 * opens it in the Flutter review view through openReviewView. Review changes come back through
 * onReviewChanged, which either jumps to the field's page or marks the field on the page shown.
 * After a jump, onLoadAnnotationsComplete marks the remembered field once annotations load, so
 * currentWidgetField must be set before setDisplayPageIndex is called.
 */
package com.briribex.android.signhere.screen.signreader.proxy

import com.briribex.android.signhere.flutter.pigeon.ReviewCheckState
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.screen.signreader.listener.OnLoadAnnotationListener
import com.briribex.android.signhere.screen.signreader.listener.OnReviewChangedListener
import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.android.signhere.sdkwrapper.contextmenu.ReviewingContextMenuListener
import com.briribex.android.signhere.sdkwrapper.ext.id
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.kmpdfreader.reader.KMPDFPageView

/**
 * 覆核模式
 */
internal class ReviewingModeProxy(
    view: FlutterReaderView,
) : AbstractSignModeProxy(view), OnLoadAnnotationListener, OnReviewChangedListener {

    /**
     * Keyed by field name and filled by init with each field's check state; a later field with the
     * same name overwrites the earlier one.
     */
    private val fieldNameAndCheckState = mutableMapOf<String, ReviewCheckState>()
    /**
     * The field last opened for review; it is read again when annotations finish loading and is
     * cleared when its review stops.
     */
    private var currentWidgetField: WidgetField? = null

    override fun init(
        widgetFields: List<WidgetField>,
        groupWidgetFields: List<GroupWidgetField>,
    ) {
        widgetFields.forEach { widgetField ->
            fieldNameAndCheckState[widgetField.fieldName] = widgetField.checkState
        }
    }

    override fun initContextMenuListener() {
        val contextMenuListener = view.widgetContextMenuListener as? ReviewingContextMenuListener
        contextMenuListener?.onClickField = setOnClickField@{ widget ->
            val id = widget.id
            // A tap on a widget with no matching field does nothing and leaves the current field
            // as it was.
            val widgetField = getWidgetField(id) ?: return@setOnClickField
            currentWidgetField = widgetField
            flutterApi.openReviewView(widgetField)
        }
    }

    override fun onLoadAnnotationsComplete() {
        currentWidgetField?.let { widgetField ->
            if (widgetField.isChecking) {
                selectField(widgetField)
            }
            WidgetHelper.setReviewCheckStatus(widgetField)
        }
    }

    /**
     * 設定簽名圖章目前選中
     */
    private fun selectField(widgetField: WidgetField) {
        val kmpdfPageView = WidgetHelper.getKMPDFPageView(widgetField.page) ?: return
        val fieldName = widgetField.fieldName
        kmpdfPageView.annotations?.forEach { baseAnnot ->
            val expectWidget = baseAnnot?.onGetAnnotation()
            // The annotation is matched by comparing its id to the field name, and the first match
            // ends the scan.
            if (expectWidget != null && expectWidget.id == fieldName) {
                // 關閉所有簽名圖章的選中模式
                kmpdfPageView.annotations?.forEach {
                    it?.setReviewing(false)
                }
                baseAnnot.setReviewing(true)
                kmpdfPageView.invalidate()
                return
            }
        }
    }

    override fun onReviewChanged(widgetField: WidgetField, goToPage: Boolean) {
        val displayPage = kmpdfReaderView.pageNum
        val targetPageIndex = widgetField.page
        // Example: page 2 is shown and the field is on page 5. If goToPage is true, focus is
        // cleared and the view jumps, and the field is marked later. If goToPage is false, the
        // field is marked or unmarked without moving.
        if (displayPage != targetPageIndex && goToPage) {
            currentWidgetField = widgetField
            onReviewCheckDialogDismiss()
            kmpdfReaderView.setDisplayPageIndex(widgetField.page)
        } else {
            if (widgetField.isChecking) {
                currentWidgetField = widgetField
                selectField(widgetField)
            } else {
                // Stopping review of a different field leaves the current field and the page's
                // focus untouched.
                if (currentWidgetField?.fieldName == widgetField.fieldName) {
                    currentWidgetField = null
                    onReviewCheckDialogDismiss()
                }
            }
            WidgetHelper.setReviewCheckStatus(widgetField)
        }
    }

    private fun onReviewCheckDialogDismiss() {
        val displayedPageIndex = kmpdfReaderView.pageNum
        // Nothing is cleared when the child at the shown index is not a KMPDFPageView.
        val pageView = kmpdfReaderView.getChild(displayedPageIndex) as? KMPDFPageView ?: return
        pageView.removeAllFocus()
        pageView.cancelSelections()
        pageView.cancelInput()
    }
}
