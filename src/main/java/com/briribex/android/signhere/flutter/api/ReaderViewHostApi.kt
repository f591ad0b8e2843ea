/*
 * Implements the native side of HostFlutterPageAPI. Calls from Flutter become actions on a PDF
 * reader view and its view model. Incoming WidgetInfo and GroupWidgetInfo values are converted to
 * native fields, and any that fail to convert are dropped without error. Add calls place the field
 * on the page the reader is showing now, while update, review and focus calls convert without a
 * page index. The reader view and view model are read once from the FlutterReaderView at
 * construction, so this class keeps those references even if that view later replaces them.
 */
package com.briribex.android.signhere.flutter.api

import android.content.Context
import com.briribex.android.signhere.flutter.ext.toGroupWidgetField
import com.briribex.android.signhere.flutter.ext.toWidgetField
import com.briribex.android.signhere.flutter.pigeon.GroupWidgetInfo
import com.briribex.android.signhere.flutter.pigeon.HostFlutterPageAPI
import com.briribex.android.signhere.flutter.pigeon.Signer_Pigeon
import com.briribex.android.signhere.flutter.pigeon.WidgetInfo
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.sdkwrapper.model.field.ext.toGroupWidgetInfo
import com.briribex.android.signhere.sdkwrapper.model.field.ext.toWidgetInfo

class ReaderViewHostApi(
    private val context: Context,
    private val flutterReaderView: FlutterReaderView
) : HostFlutterPageAPI {

    private val readerView = flutterReaderView.readerView
    private val viewModel = flutterReaderView.viewModel

    override fun addSignature(info: WidgetInfo) {
        // The field goes on the currently displayed page. A null conversion makes the call do
        // nothing. The other single-widget add methods below follow this same path.
        val widgetField = info.toWidgetField(pageIndex = readerView.pageNum) ?: return
        viewModel.addWidget(widgetField)
    }

    override fun addDate(info: WidgetInfo) {
        val widgetField = info.toWidgetField(pageIndex = readerView.pageNum) ?: return
        viewModel.addWidget(widgetField)
    }

    override fun addText(info: WidgetInfo) {
        val widgetField = info.toWidgetField(pageIndex = readerView.pageNum) ?: return
        viewModel.addWidget(widgetField)
    }

    override fun addHyperlink(info: WidgetInfo) {
        val widgetField = info.toWidgetField(pageIndex = readerView.pageNum) ?: return
        viewModel.addWidget(widgetField)
    }

    override fun addImage(info: WidgetInfo) {
        val widgetField = info.toWidgetField(pageIndex = readerView.pageNum) ?: return
        viewModel.addWidget(widgetField)
    }

    /**
     * Group widgets take the parallel path through toGroupWidgetField and addGroupWidget, also
     * pinned to the current page.
     */
    override fun addCheckBoxGroup(info: GroupWidgetInfo) {
        val groupWidgetField = info.toGroupWidgetField(pageIndex = readerView.pageNum) ?: return
        viewModel.addGroupWidget(groupWidgetField)
    }

    override fun addRadioButtonGroup(info: GroupWidgetInfo) {
        val groupWidgetField = info.toGroupWidgetField(pageIndex = readerView.pageNum) ?: return
        viewModel.addGroupWidget(groupWidgetField)
    }

    override fun updateWidget(info: WidgetInfo) {
        val widgetField = info.toWidgetField() ?: return
        viewModel.onWidgetFieldUpdated(widgetField)
    }

    /**
     * This follows exactly the same path as updateWidget.
     */
    override fun updateWidgetByProfile(info: WidgetInfo) {
        val widgetField = info.toWidgetField() ?: return
        viewModel.onWidgetFieldUpdated(widgetField)
    }

    override fun updateGroupWidget(info: GroupWidgetInfo) {
        val groupWidgetField = info.toGroupWidgetField() ?: return
        viewModel.onGroupWidgetFieldUpdated(groupWidgetField)
    }

    override fun updateReviewWidget(info: WidgetInfo, goToPage: Boolean) {
        val widgetField = info.toWidgetField() ?: return
        // The goToPage flag is passed through unchanged to the view model.
        viewModel.onWidgetFieldReviewed(widgetField, goToPage)
    }

    override fun getWidgetInfos(): MutableList<WidgetInfo> {
        // Builds a new mutable list of converted copies on each call, so changes made to the
        // result do not alter the view model's list.
        return viewModel.singleWidgets.map { it.toWidgetInfo() }.toMutableList()
    }

    override fun getGroupInfos(): MutableList<GroupWidgetInfo> {
        return viewModel.groupWidgets.map { it.toGroupWidgetInfo() }.toMutableList()
    }

    override fun initData(infos: MutableList<WidgetInfo>, groups: MutableList<GroupWidgetInfo>) {
        // mapNotNull drops entries that cannot be converted, so the sign task opens with only the
        // convertible fields. Empty inputs pass empty lists through.
        val widgetFields = infos.mapNotNull { it.toWidgetField() }
        val groupFields = groups.mapNotNull { it.toGroupWidgetField() }
        viewModel.openSignTask(
            context = context,
            widgetFields = widgetFields,
            groupWidgetFields = groupFields
        )
    }

    override fun updateWidgetInfoBySigner(signers: MutableList<Signer_Pigeon>) {
        // Only the signer ids are forwarded. Every other signer property is ignored here.
        val signerIds = signers.map { it.id }
        viewModel.onSignersUpdated(signerIds)
    }

    override fun deleteSignatureById(id: Long) {
        viewModel.onSignatureDeleted(signatureId = id)
    }

    override fun removeAllFocus() {
        viewModel.removeAllFocus()
    }

    override fun flattenPDF() {
        // Saving the reader's document is the only step here.
        readerView.kmpdfDocument.save()
    }

    override fun scrollToPage(page: Long) {
        // The Long page is narrowed with toInt(), so values outside the Int range wrap.
        readerView.setDisplayPageIndex(page.toInt())
        readerView.pageNum
    }

    override fun updateSelectedWidgetIfNeeded(
        currentSigner: Signer_Pigeon,
        signers: MutableList<Signer_Pigeon>
    ) {
    }

    override fun focusWidget(info: WidgetInfo) {
        val widgetField = info.toWidgetField() ?: return
        // All focus is cleared first, before the editor opens and the field update is pushed.
        viewModel.removeAllFocus()

        flutterReaderView.openWidgetEditor(widgetField)
        viewModel.onWidgetFieldUpdated(widgetField)
    }

    override fun focusGroupWidget(info: GroupWidgetInfo) {
        val groupWidgetField = info.toGroupWidgetField() ?: return
        // Uses the same clear, focus, then update order as focusWidget.
        viewModel.removeAllFocus()

        flutterReaderView.focusGroupWidget(groupWidgetField)
        viewModel.onGroupWidgetFieldUpdated(groupWidgetField)
    }
}
