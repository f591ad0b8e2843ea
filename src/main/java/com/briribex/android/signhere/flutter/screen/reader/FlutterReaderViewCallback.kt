/*
 * Declares the notifications a reader screen implements: adding, updating, reviewing and deleting
 * single widget fields and grouped fields, recoloring both kinds together, refreshing settings for
 * one page index, showing or hiding progress, clearing focus, removing a signature by id, and
 * learning the outcome of opening a document. The interface itself fixes no call order, so each
 * method stands as an independent notification.
 */
package com.briribex.android.signhere.flutter.screen.reader

import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.kmpdfkit.document.KMPDFDocument

interface FlutterReaderViewCallback {

    fun addWidget(widgetField: WidgetField)

    fun addGroup(groupWidgetField: GroupWidgetField)

    fun updateFieldsColor(widgetFields: List<WidgetField>, groupWidgetFields: List<GroupWidgetField>)

    fun updateFieldSettings(pageIndex: Int)

    fun showReadOnlyCanceledMessage()

    fun showProgress()

    fun hideProgress()

    fun onWidgetFieldReviewed(widgetField: WidgetField, goToPage: Boolean)

    fun onWidgetFieldUpdated(widgetField: WidgetField)

    fun deleteWidget(widgetField: WidgetField)

    fun deleteGroupWidget(groupWidgetField: GroupWidgetField)

    fun onGroupWidgetFiledUpdated(groupWidgetField: GroupWidgetField)

    /**
     * The error argument is nullable, so implementations must cope with a call that carries no
     * error value.
     */
    fun onDocumentOpened(result: KMPDFDocument.PSOPDFDocumentError?)

    fun removeAllFocus()

    fun onSignatureDeleted(signatureId: Long)
}
