/*
 * The self-sign mode keeps its own record of the fields on the document by taking the widget
 * helper's add and delete callbacks from construction on. Each tool asks the helper to create a
 * widget. onAddAnnotation then files that widget under the page being shown, plus its image path
 * if it is a signature. onDeleteAnnotation removes it from every record. getSelfSignStage,
 * isCompleteSignJob and provideSignaturePath read only these records, so a field the helper never
 * reports here is absent from the stage and the completion check.
 */
package com.briribex.android.signhere.screen.signreader.proxy

import android.graphics.BitmapFactory
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.requestbody.ReqGuestSignBody
import com.briribex.android.signhere.screen.common.listener.SignatureSelectListener
import com.briribex.android.signhere.screen.common.presenter.FormToolPresenter
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.bean.SignTaskCompleteBean
import com.briribex.android.signhere.screen.signreader.presenter.SignReaderPresenter
import com.briribex.android.signhere.screen.textfield.listener.ContentListener
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss
import com.briribex.android.signhere.widget.DateDialogFragment
import com.briribex.android.signhere.widget.ProfileDialogFragment
import com.briribex.android.signhere.widget.SignListDialogFragment
import com.briribex.android.signhere.widget.TextFieldSizeFragment
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.sdkwrapper.FormWidgetProvider
import com.briribex.sdkwrapper.PageWidgetInfo
import com.briribex.sdkwrapper.WidgetHelper
import com.briribex.sdkwrapper.WidgetInfo
import com.briribex.sdkwrapper.contextmenu.SelfSignContextMenuListener

/**
 * The old reader's self-sign mode: the member places text, date, checkbox, radio and signature
 * fields for themself with the bottom tools (signatures from their own, through the picker), and
 * edits or deletes them with the old self-sign menu. The job is complete when no placed field is
 * left empty; its stage names the fields, which the completion flattens with the signature images
 * kept here by field name.
 */
class SelfSignFormModeProxy(signReaderPresenter: SignReaderPresenter) :
    BaseModeProxy(signReaderPresenter), FormToolPresenter, FormWidgetProvider,
    WidgetHelper.AddAnnotationListener, WidgetHelper.DeleteAnnotationListener {

    /**
     * Resolved on first use rather than at construction, from the presenter passed in.
     */
    private val signReaderActivity: SignReaderActivity by lazy { signReaderPresenter.signReaderActivity }
    /** The fields placed, by page, in the order they were added. */
    private val pageWidgets = sortedMapOf<Int, MutableList<WidgetInfo>>()
    /** The image file of each signature field, by field name. */
    private val signaturePaths = HashMap<String, String>()
    /** The image of the signature being added, filed under its field name once the field exists. */
    private var newSignaturePath: String? = null

    /**
     * Both callbacks point at this proxy, so fields added or deleted through the helper reach
     * pageWidgets and signaturePaths.
     */
    init {
        WidgetHelper.setAddListener(this)
        WidgetHelper.setDeleteListener(this)
    }

    /**
     * Nothing is wired unless the activity's menu listener is the self-sign kind; with any other
     * listener the menu's delete and edit actions do nothing here.
     */
    override fun initContextMenuListener() {
        (signReaderActivity.getContextMenuListener() as? SelfSignContextMenuListener)?.let {
            it.onClickDelete = { widget -> WidgetHelper.deleteWidget(widget) }
            it.onEditText = { textWidget -> WidgetHelper.setupTextEditor(textWidget) }
            it.onEditFontSize = { textWidget ->
                val widget = textWidget.onGetAnnotation() as? KMPDFTextWidget
                TextFieldSizeFragment().apply {
                    // The size shown starts at 14 when the annotation is not a text widget or has
                    // no size; a size of 12.7 is shown as 12.
                    applySize(widget?.text, widget?.fontSize?.toInt() ?: 14)
                    onSizeSelected = { size -> WidgetHelper.setTextWidgetFontSize(textWidget, size.toFloat()) }
                }.show(signReaderActivity.supportFragmentManager, "TextFieldSizeFragment")
            }
        }
    }

    /** The member's fields as one stage: their names (the fields to flatten), places and values. */
    fun getSelfSignStage(): List<ReqGuestSignBody.Stage> {
        // The lists start mutable because the loop below appends to them through casts.
        val stage = ReqGuestSignBody.Stage().apply {
            signer_name = signReaderPresenter.userName
            xfdf_info = mutableListOf()
            sign_info = mutableListOf()
        }
        val names = mutableListOf<String?>()
        // pageWidgets is sorted, so pages come in ascending order and fields within a page in the
        // order added. xfdf_info, sign_info and names are appended together, so they keep the same
        // length and order.
        pageWidgets.forEach { (page, infos) ->
            infos.forEach { info ->
                val widget = info.widget ?: return@forEach
                val xfdf = ReqGuestSignBody.Xfdf().apply {
                    this.page = page
                    object_id = info.fieldName
                    // Corners go in left, bottom, right, top order, as the other proxy's stage
                    // uses.
                    coord = widget.rect.let { doubleArrayOf(it.left.toDouble(), it.bottom.toDouble(), it.right.toDouble(), it.top.toDouble()) }
                }
                // Signatures carry no value; their image is supplied by field name through
                // provideSignaturePath. A widget of any other kind leaves through return@forEach
                // before anything is appended, so it appears in none of the three lists.
                val value = when (widget) {
                    is KMPDFCheckboxWidget -> {
                        xfdf.field_type = "checkbox"
                        xfdf.style = if (widget.checkBoxStyle == KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_TICK) 0 else 1
                        // A ticked box sends "1", an unticked one "0".
                        if (widget.isChecked) "1" else "0"
                    }
                    is KMPDFSignatureWidget -> {
                        xfdf.field_type = "signature"
                        null
                    }
                    is KMPDFTextWidget -> {
                        xfdf.field_type = "textfield"
                        xfdf.is_date = widget.textFieldSpecial == KMPDFTextWidget.PSOTextFiledSpecial.PSO_TextField_Date
                        widget.text
                    }
                    else -> return@forEach
                }
                names += info.fieldName
                (stage.xfdf_info as MutableList) += xfdf
                (stage.sign_info as MutableList) += ReqGuestSignBody.SignInfo().also {
                    it.object_id = info.fieldName
                    it.type = xfdf.field_type
                    it.style = xfdf.style
                    it.value = value
                }
            }
        }
        // Set only after the loop, so it holds exactly the fields that reached the lists.
        stage.pdf_object_info = names
        return listOf(stage)
    }

    /**
     * A null name, or a field with no image filed, yields null.
     */
    override fun provideSignaturePath(fieldName: String?): String? = fieldName?.let { signaturePaths[it] }

    override fun isCompleteSignJob(): SignTaskCompleteBean {
        // [filled, empty, total, checked]: an empty text or signature field, or an unticked box,
        // keeps the job open.
        val counts = WidgetHelper.countWidgets(pageWidgets.map { (page, infos) -> PageWidgetInfo(page, infos) })
        // A result of any other length counts as incomplete. For example [3, 0, 3, 1] completes,
        // while [2, 1, 3, 0] stays open because one field is empty. Self-sign names no missing
        // signers, so the second value is null.
        return SignTaskCompleteBean(counts.size == 4 && counts[1] == 0, null)
    }

    /** The member's own signatures and stamps; the one picked is placed at the screen's centre. */
    override fun formTool_create(): Boolean {
        val dialog = SignListDialogFragment()
        dialog.setShowType(SignListDialogFragment.ShowType.DRAW_AND_STAMP)
        dialog.setSignListener(object : SignatureSelectListener {
            override fun onSelectSignature(position: Int, name: String, imagePath: String) {
                // A file that cannot be decoded places nothing and leaves newSignaturePath
                // untouched.
                val bitmap = BitmapFactory.decodeFile(imagePath) ?: return
                // Set just around the add call, so a signature widget reported to onAddAnnotation
                // during that call is filed with this image. Cleared after, so later signature
                // widgets get none.
                newSignaturePath = imagePath
                // The field is half the image's size: a 400×120 image gives a 200×60 rect centred
                // on screen.
                WidgetHelper.addSignatureWidget(
                    WidgetHelper.computeCenteredRect(bitmap.width * 0.5f, bitmap.height * 0.5f),
                    signReaderPresenter.userColor, signReaderActivity.getString(R.string.reader_widget_signature), bitmap
                )
                newSignaturePath = null
            }
        })
        dialog.showAllowingStateLoss(signReaderActivity.supportFragmentManager, "SignListDialogFragment")
        return false
    }

    override fun formTool_text(): Boolean {
        WidgetHelper.addTextWidget(WidgetHelper.computeCenteredRect(150f, 50f), signReaderPresenter.userColor,
            signReaderActivity.getString(R.string.reader_widget_text), 0)
        return false
    }

    /** The date picked, in the chosen format, as a date field. */
    override fun formTool_date(): Boolean {
        // A null formatted date becomes an empty text.
        val dateDialogFragment = DateDialogFragment { _, formatDate, _ ->
            WidgetHelper.addTextWidget(WidgetHelper.computeCenteredRect(150f, 50f), signReaderPresenter.userColor,
                signReaderActivity.getString(R.string.reader_widget_date), 1, formatDate ?: "")
        }
        dateDialogFragment.showChooser(signReaderActivity.supportFragmentManager)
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

    /** A value of the member's profile, placed as a text field. */
    override fun formTool_profile(): Boolean {
        ProfileDialogFragment(object : ContentListener {
            override fun onAddContentToTextField(viewType: Int, content: String) {
                // The profile value is placed as a plain text field, already filled with the
                // content chosen.
                WidgetHelper.addTextWidget(WidgetHelper.computeCenteredRect(150f, 50f), signReaderPresenter.userColor,
                    signReaderActivity.getString(R.string.reader_widget_text), 0, content)
            }
        }).showAllowingStateLoss(signReaderActivity.supportFragmentManager, "ProfileDialogFragment")
        return false
    }

    override fun onAddAnnotation(kmpdfAnnotation: KMPDFAnnotation) {
        val widget = kmpdfAnnotation as? KMPDFWidget ?: return
        // The name also goes into the helper's shared field-name set, which onDeleteAnnotation
        // trims again.
        WidgetHelper.getFieldNames().add(widget.fieldName)
        val info = WidgetInfo(widget.fieldName, WidgetHelper.getBackgroundColor(widget))
        info.userName = signReaderPresenter.userName
        info.widget = widget
        // The page is whichever one the reader shows when the callback runs.
        pageWidgets.getOrPut(signReaderActivity.getKmpdfReaderView().pageNum) { mutableListOf() } += info
        // Only a signature added through formTool_create finds a pending path. Signatures created
        // any other way have no image filed.
        if (widget is KMPDFSignatureWidget) newSignaturePath?.let { signaturePaths[widget.fieldName] = it }
    }

    override fun onDeleteAnnotation(kmpdfAnnotation: KMPDFAnnotation) {
        // A non-widget annotation changes nothing.
        val fieldName = (kmpdfAnnotation as? KMPDFWidget)?.fieldName ?: return
        WidgetHelper.getFieldNames().remove(fieldName)
        signaturePaths.remove(fieldName)
        // The page is unknown here, so every page's list is searched for the name.
        pageWidgets.values.forEach { infos -> infos.removeAll { it.fieldName == fieldName } }
        // Pages left empty are dropped, so pageWidgets holds no empty lists for the stage or the
        // counts.
        pageWidgets.values.removeAll { it.isEmpty() }
    }
}
