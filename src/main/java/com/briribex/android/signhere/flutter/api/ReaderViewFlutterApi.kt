/*
 * Forwards reader-view events from the native side to Dart by wrapping a single FLTPDFViewAPI
 * built on the given BinaryMessenger. Each widget method converts a WidgetField or
 * GroupWidgetField into its message form with an extension function, then calls the matching API
 * method. Every callback defaults to a no-op and is passed through unchanged, so callers may
 * ignore it.
 */
package com.briribex.android.signhere.flutter.api

import com.briribex.android.signhere.flutter.pigeon.FLTPDFViewAPI
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.ext.toGroupWidgetInfo
import com.briribex.android.signhere.sdkwrapper.model.field.ext.toWidgetInfo

import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's API
 *
 * Using these APIs for calling dart functions
 */
class ReaderViewFlutterApi(binaryMessenger: BinaryMessenger) {

    /**
     * One instance, created at construction, is shared by every method, so all messages go over
     * the same messenger.
     */
    private val flutterApi = FLTPDFViewAPI(binaryMessenger)

    fun onReaderViewInitialized(callback: () -> Unit = {}) {
        flutterApi.pdfViewDidLoaded(callback)
    }

    /**
     * The field is converted on each call, so Dart receives data derived from the field's values
     * at call time, not at construction.
     */
    fun openEdit(widgetField: WidgetField, callback: () -> Unit = {}) {
        val widgetInfo = widgetField.toWidgetInfo()
        flutterApi.openEdit(widgetInfo, callback)
    }

    /**
     * Group fields use toGroupWidgetInfo instead of toWidgetInfo and go to a separate API method.
     */
    fun openGroupEdit(groupWidgetField: GroupWidgetField, callback: () -> Unit = {}) {
        val groupWidgetInfo = groupWidgetField.toGroupWidgetInfo()
        flutterApi.openGroupEdit(groupWidgetInfo, callback)
    }

    fun openProfile(widgetField: WidgetField, callback: () -> Unit = {}) {
        val widgetInfo = widgetField.toWidgetInfo()
        flutterApi.openProfile(widgetInfo, callback)
    }

    fun openSignatureEdit(widgetField: WidgetField, callback: () -> Unit = {}) {
        val widgetInfo = widgetField.toWidgetInfo()
        flutterApi.openSignatureEdit(widgetInfo, callback)
    }

    /**
     * Unlike the other open methods, this one forwards to selectAndUploadImage, not to a method
     * named after itself.
     */
    fun openImageEdit(widgetField: WidgetField, callback: () -> Unit = {}) {
        val widgetInfo = widgetField.toWidgetInfo()
        flutterApi.selectAndUploadImage(widgetInfo, callback)
    }

    fun openLinkEdit(widgetField: WidgetField, callback: () -> Unit = {}) {
        val widgetInfo = widgetField.toWidgetInfo()
        flutterApi.openLinkEdit(widgetInfo, callback)
    }

    fun openDateEdit(widgetField: WidgetField, callback: () -> Unit = {}) {
        val widgetInfo = widgetField.toWidgetInfo()
        flutterApi.openDateEdit(widgetInfo, callback)
    }

    fun openFormEdit(widgetField: WidgetField, callback: () -> Unit = {}) {
        val widgetInfo = widgetField.toWidgetInfo()
        flutterApi.openFormEdit(widgetInfo, callback)
    }

    /**
     * Reports a changed widget rather than opening an editor, but the conversion is the same.
     */
    fun handleWidgetUpdate(widgetField: WidgetField, callback: () -> Unit = {}) {
        val widgetInfo = widgetField.toWidgetInfo()
        flutterApi.handleWidgetUpdate(widgetInfo, callback)
    }

    fun openReviewView(widgetField: WidgetField, callback: () -> Unit = {}) {
        val widgetInfo = widgetField.toWidgetInfo()
        flutterApi.openReviewView(widgetInfo, callback)
    }

    fun showProgress(callback: () -> Unit = {}) {
        flutterApi.showLoadingView(callback)
    }

    fun hideProgress(callback: () -> Unit = {}) {
        flutterApi.hideLoadingView(callback)
    }

    /**
     * The toolbar methods show, hide or toggle the app bar and the bottom navigation bar together.
     */
    fun showToolBar(callback: () -> Unit = {}) {
        flutterApi.showAppBarAndBottomNavigationBar(callback)
    }

    fun hideToolBar(callback: () -> Unit = {}) {
        flutterApi.hideAppBarAndBottomNavigationBar(callback)
    }

    fun toggleToolBar(callback: () -> Unit = {}) {
        flutterApi.toggleAppBarAndBottomNavigationBar(callback)
    }

    fun showReadOnlyCanceledMessage(callback: () -> Unit = {}) {
        flutterApi.showReadOnlyCanceledMessage(callback)
    }

    /**
     * The API method takes a Long, so the Int is widened: page 3 becomes 3L. Widening is lossless
     * for every Int.
     */
    fun pageChanged(newPageNum: Int, callback: () -> Unit = {}) {
        flutterApi.pageChanged(newPageNum.toLong(), callback)
    }
}
