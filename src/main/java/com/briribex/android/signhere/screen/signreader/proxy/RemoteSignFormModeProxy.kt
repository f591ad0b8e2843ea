package com.briribex.android.signhere.screen.signreader.proxy

import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.requestbody.ReqCreateTemplateBody
import com.briribex.android.signhere.screen.common.presenter.FormToolPresenter
import com.briribex.android.signhere.screen.signingtask.bean.SigningTaskBean
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.bean.SignTaskCompleteBean
import com.briribex.android.signhere.screen.signreader.bean.UserWidgetsInfo
import com.briribex.android.signhere.screen.signreader.presenter.SignReaderPresenter
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.widget.DateDialogFragment
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.sdkwrapper.WidgetHelper
import com.briribex.sdkwrapper.WidgetInfo
import java.util.LinkedList

/**
 * Sending to others and templates in the old reader (CREATE_FORM): the tools place each field for
 * the toolbar's current signer, in that signer's colour; the fields that a template, a task made
 * from one or a draft already holds go to the signer at their stage's place. The signers' stages,
 * in signing order, are what a sent form and a template carry.
 */
class RemoteSignFormModeProxy(signReaderPresenter: SignReaderPresenter) :
        BaseModeProxy(signReaderPresenter), FormToolPresenter,
        WidgetHelper.AddAnnotationListener, WidgetHelper.DeleteAnnotationListener {

    private val signReaderActivity: SignReaderActivity by lazy { signReaderPresenter.getSignReaderActivity() }

    /** Each field's signer (the signer's tag) and page, in the order the fields were placed. */
    private val fieldOwners = LinkedHashMap<String, Pair<String, Int>>()

    /** The tags a template is saved under: the template's own ones when it is edited. */
    var templateTags: List<String> = PDFOpenManager.currentSignTask?.takeIf { it.template_id != 0 }
            ?.tags.orEmpty().filterValues { it }.keys.toList()

    init {
        WidgetHelper.setAddListener(this)
        WidgetHelper.setDeleteListener(this)
    }

    /** The signers in signing order (the toolbar renumbers them when they are dragged). */
    private fun signers(): List<SigningTaskBean> =
            signReaderActivity.getReaderToolBarView()?.getSignerList().orEmpty().sortedBy { it.index }

    override fun initContextMenuListener() {
        val document = signReaderActivity.getKmpdfDocument() ?: return
        val stages = PDFOpenManager.currentSignTask?.stages.orEmpty()
        val signers = signers()
        for (page in 0 until document.pageCount) {
            document.pageAtIndex(page)?.annotations.orEmpty().filterIsInstance<KMPDFWidget>().forEach { widget ->
                val index = stages.indexOfFirst { widget.fieldName in it.pdf_object_info.orEmpty() }
                val stage = stages.getOrNull(index) ?: return@forEach
                val owner = signers.firstOrNull { !stage.email.isNullOrEmpty() && stage.email.equals(it.email, true) }
                        ?: signers.getOrNull(index) ?: return@forEach
                fieldOwners[widget.fieldName] = owner.tag to page
                WidgetHelper.getFieldNames().add(widget.fieldName)
            }
        }
    }

    /** A signer taken off the list takes their fields with them. */
    fun deleteFieldsOf(signer: SigningTaskBean) {
        val pages = HashMap<Int, LinkedList<WidgetInfo>>()
        fieldOwners.filterValues { it.first == signer.tag }.forEach { (name, owner) ->
            pages.getOrPut(owner.second) { LinkedList() }.add(WidgetInfo(name))
        }
        if (pages.isEmpty()) return
        WidgetHelper.deleteWidgets(pages)
        signReaderActivity.getKmpdfReaderView().reloadPages()
    }

    /** Each signer with their fields (type, place and page); each is asked for the attachments that the form requests. */
    fun getStages(): List<UserWidgetsInfo> = signers().map { signer ->
        val fields = fieldOwners.filterValues { it.first == signer.tag }.mapNotNull { (name, owner) ->
            val widget = WidgetHelper.findWidget(owner.second, name, false) ?: return@mapNotNull null
            val rect = widget.rect
            val (type, style) = when (widget.widgetType) {
                KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox ->
                    "checkbox" to if ((widget as? KMPDFCheckboxWidget)?.checkBoxStyle == KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_TICK) 0 else 1
                KMPDFWidget.PSOWidgetType.PSO_Widget_SignatureFields -> "signature" to 0
                else -> "textfield" to 0
            }
            UserWidgetsInfo.XfdfInfo(type, listOf(rect.left, rect.bottom, rect.right, rect.top).map { it.toDouble() }, name, owner.second,
                    (widget as? KMPDFTextWidget)?.textFieldSpecial == KMPDFTextWidget.PSOTextFiledSpecial.PSO_TextField_Date, style)
        }
        val attachments = PDFOpenManager.receiveAttachList.map { ReqCreateTemplateBody.Attach(it.file_name, it.force) }
        UserWidgetsInfo(signer.email, signer.name, fields.mapNotNull { it.object_id }, fields, attachments)
    }

    /** A template's stages, as UpdateTemplateTask sends them. */
    val reqCreateTemplateStages: List<UserWidgetsInfo> get() = getStages()

    /** Complete once every signer has a field; otherwise the signers without one. */
    override fun isCompleteSignJob(): SignTaskCompleteBean {
        val signers = signers()
        if (signers.isEmpty()) return SignTaskCompleteBean(false, null)
        val owners = fieldOwners.values.map { it.first }.toSet()
        val without = signers.filter { it.tag !in owners }
        return if (without.isEmpty()) SignTaskCompleteBean(true, null) else SignTaskCompleteBean(false, without)
    }

    override fun formTool_create(): Boolean {
        WidgetHelper.addSignatureWidget(WidgetHelper.computeCenteredRect(150f, 50f), signReaderPresenter.userColor,
                signReaderActivity.getString(R.string.reader_widget_signature), null, true)
        return false
    }

    override fun formTool_text(): Boolean {
        WidgetHelper.addTextWidget(WidgetHelper.computeCenteredRect(150f, 50f), signReaderPresenter.userColor,
                signReaderActivity.getString(R.string.reader_widget_text), 0, "", true)
        return false
    }

    override fun formTool_date(): Boolean {
        val dateDialogFragment = DateDialogFragment { _, formatDate, _ ->
            WidgetHelper.addTextWidget(WidgetHelper.computeCenteredRect(150f, 50f), signReaderPresenter.userColor,
                    signReaderActivity.getString(R.string.reader_widget_date), 1, formatDate ?: "", true)
        }
        dateDialogFragment.showChooser(signReaderActivity.supportFragmentManager)
        dateDialogFragment.setCallbackView(null)
        return false
    }

    override fun formTool_checkbox(): Boolean {
        WidgetHelper.addCheckboxWidget(WidgetHelper.computeCenteredRect(50f, 50f), 0, signReaderPresenter.userColor, true)
        return false
    }

    override fun formTool_radiobutton(): Boolean {
        WidgetHelper.addCheckboxWidget(WidgetHelper.computeCenteredRect(50f, 50f), 1, signReaderPresenter.userColor, true)
        return false
    }

    override fun formTool_profile(): Boolean {
        signReaderActivity.showToastResId(R.string.coming_soon)
        return false
    }

    /** A placed field belongs to the current signer, on the page shown. */
    override fun onAddAnnotation(kmpdfAnnotation: KMPDFAnnotation) {
        val widget = kmpdfAnnotation as? KMPDFWidget ?: return
        val signer = signReaderActivity.getReaderToolBarView()?.getCurrentSigner() ?: return
        WidgetHelper.getFieldNames().add(widget.fieldName)
        fieldOwners[widget.fieldName] = signer.tag to signReaderActivity.getKmpdfReaderView().pageNum
    }

    override fun onDeleteAnnotation(kmpdfAnnotation: KMPDFAnnotation) {
        val widget = kmpdfAnnotation as? KMPDFWidget ?: return
        WidgetHelper.getFieldNames().remove(widget.fieldName)
        fieldOwners.remove(widget.fieldName)
    }
}
