/*
 * Starts the signing reader's jobs and finds a received task's fields on each page. Guest signing
 * and template saving first await onSave, so the file on disk holds the placed fields before
 * upload. A save failure goes to the error handler. launchGuestSign, launchCreateForm and
 * launchUpdateTemplate do nothing when no document is open. loadTaskFields hands its results to
 * the fill-form proxy and returns the user's own pages for the page overview.
 */
package com.briribex.android.signhere.screen.signreader.presenter

import androidx.lifecycle.lifecycleScope
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.screen.signreader.bean.FieldAttrInfo
import com.briribex.android.signhere.screen.signreader.bean.OTPTaskInfo
import com.briribex.android.signhere.screen.signreader.proxy.SelfSignFormModeProxy
import com.briribex.android.signhere.screen.signreader.proxy.SignWithFormModeProxy
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.utils.Utils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.ReaderFinishEditDialogFragment
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.sdkwrapper.PageWidgetInfo
import com.briribex.sdkwrapper.SignHereMode
import com.briribex.sdkwrapper.WidgetHelper
import com.briribex.sdkwrapper.WidgetInfo
import kotlinx.coroutines.rx2.awaitSingle

/** The presenter's requests, each run on the screen's scope with its error handler. */
fun SignReaderPresenter.launchFillForm(task: SignTaskBean, canUploadAttachment: Boolean) {
    // The job objects are invoked as functions; lifecycleScope cancels them when the activity is
    // destroyed.
    signReaderActivity.lifecycleScope.launchWithLog(
        onExecute = { OnDoneFillFormRequest(signReaderActivity, this@launchFillForm, task, canUploadAttachment)() },
        onError = { OnDoneFillFormError(signReaderActivity, this@launchFillForm, task, canUploadAttachment)(it) }
    )
}

/** The signers' fields are saved into the document, whose file is then uploaded. */
fun SignReaderPresenter.launchGuestSign(stages: List<*>, document: KMPDFDocument?) {
    // With no open document nothing is launched and no error is shown.
    document ?: return
    // awaitSingle suspends until the save finishes; an IOException from onSave goes to
    // handleGuestSignTaskError.
    signReaderActivity.lifecycleScope.launchWithLog(
        onExecute = { onSave().awaitSingle(); OnDoneGuestSignTask(signReaderActivity, this@launchGuestSign, stages, document)() },
        onError = { handleGuestSignTaskError(signReaderActivity, it) }
    )
}

/**
 * The end of a self-signing: the finish sheet's first choice sends the document as it is; the
 * second also makes a flattened copy of it and shares that once it is uploaded.
 */
fun SignReaderPresenter.showSelfSignFinish() {
    // Only the self-sign choice does anything; the create-form and fill-form callbacks are empty
    // in this mode.
    ReaderFinishEditDialogFragment().apply {
        configure(SignHereMode.SELF_SIGN, object : ReaderFinishEditDialogFragment.OnFinishListener {
            override fun onDoneCreateForm(createForm: Boolean) {}
            override fun onDoneFillForm(save: Boolean) {}
            override fun onDoneSelfSigned(save: Boolean) = launchSelfSigned(save)
        })
    }.show(signReaderActivity.supportFragmentManager, "ReaderFinishEditDialogFragment")
}

fun SignReaderPresenter.launchSelfSigned(shouldShare: Boolean) {
    // The cast holds only in SELF_SIGN, the one mode that reaches this. The stages are read before
    // the launch, on the calling thread.
    val stages = (formToolPresenter as SelfSignFormModeProxy).getSelfSignStage()
    // A missing file name is sent as "".
    signReaderActivity.lifecycleScope.launchWithLog(
        onExecute = { completeSelfSigned(signReaderActivity, PDFOpenManager.fileName ?: "", stages, shouldShare) },
        onError = { handleSelfSignedError(signReaderActivity, it) }
    )
}

fun SignReaderPresenter.launchCreateForm(
    isNewTaskForm: Boolean, task: SignTaskBean?, isDraftToTask: Boolean, otpTaskInfo: OTPTaskInfo, document: KMPDFDocument?
) {
    // A null document launches nothing.
    document ?: return
    signReaderActivity.lifecycleScope.launchWithLog(
        onExecute = { DoneCreateFormTask(signReaderActivity, isNewTaskForm, task, isDraftToTask, this@launchCreateForm, otpTaskInfo, document).run() },
        onError = { OnDoneCreateFormTaskErrorHandler(signReaderActivity)(it) }
    )
}

fun SignReaderPresenter.launchUpdateTemplate(isCreate: Boolean, tags: List<String>?, document: KMPDFDocument?) {
    document ?: return
    // Without a current task the template id is 0.
    val templateId = PDFOpenManager.currentSignTask?.template_id ?: 0
    signReaderActivity.lifecycleScope.launchWithLog(
        onExecute = {
            onSave().awaitSingle() // the template's file holds its fields
            UpdateTemplateTask(signReaderActivity, this@launchUpdateTemplate, document, tags, isCreate, templateId).run()
        },
        onError = { TemplateErrorHandler(signReaderActivity).handle(it) }
    )
}

/**
 * A received task's fields, from its stages: every signer's fields in that signer's colour, and the
 * signer's own (by e-mail), each required, which the fill-form proxy counts and exports.
 */
fun loadTaskFields(proxy: SignWithFormModeProxy, task: SignTaskBean?, myEmail: String?): List<PageWidgetInfo> {
    // Without a reader the count is 0, so a field with no page in its XFDF info is skipped.
    val pageCount = WidgetHelper.getReaderView()?.kmpdfDocument?.pageCount ?: 0
    // Sorted maps keep pages in ascending order in the lists built below.
    val all = sortedMapOf<Int, MutableList<WidgetInfo>>()
    val mine = sortedMapOf<Int, MutableList<WidgetInfo>>()
    // A stage's position picks its colour, cycling through SignerColors: with five colours the
    // seventh stage (index 6) takes the second. The top byte is set to 0xFF so the colour is
    // opaque.
    task?.stages.orEmpty().forEachIndexed { index, stage ->
        val color = Utils.SignerColors[index % Utils.SignerColors.size] or (0xFF shl 24)
        // A field's page comes from the stage's XFDF entry with the same object id, else from the
        // first page where WidgetHelper finds the widget; otherwise the field is skipped.
        stage.pdf_object_info.orEmpty().forEach { fieldName ->
            val page = stage.xfdf_info?.firstOrNull { it.object_id == fieldName }?.page
                ?: (0 until pageCount).firstOrNull { WidgetHelper.findWidget(it, fieldName, false) != null }
                ?: return@forEach
            val info = WidgetInfo(fieldName, color).apply { name = stage.name; email = stage.email }
            all.getOrPut(page) { mutableListOf() } += info
            // The user's own fields are matched by e-mail, ignoring case; the same WidgetInfo
            // object goes into both maps.
            if (stage.email.equals(myEmail, true)) mine.getOrPut(page) { mutableListOf() } += info
        }
    }
    // Only pages that have fields appear; onReaderLoaded fills the other pages with empty entries.
    val allPages = all.map { (page, infos) -> PageWidgetInfo(page, infos) }
    val myPages = mine.map { (page, infos) -> PageWidgetInfo(page, infos) }
    // Each of the user's fields becomes a FieldAttrInfo by name, which the proxy uses to count and
    // export them.
    proxy.setUserFieldNames(allPages, myPages, myPages.flatMap { it.widgetInfoList }.map { FieldAttrInfo(it.fieldName) })
    proxy.initWidgetsColor(myPages, allPages)
    // The result holds only the user's own pages.
    return myPages
}
