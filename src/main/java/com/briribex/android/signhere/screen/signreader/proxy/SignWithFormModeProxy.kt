/*
 * Runs the sign-reader screen in form-fill mode. It connects the fill-form context menu callbacks
 * (signature, text, date, profile, clear) to dialogs and WidgetHelper updates, and each of them
 * then calls one shared hook that recounts required widgets and refreshes the signed counter in
 * the bottom view. setUserFieldNames fills userFieldNames, fieldAttrInfos and the required-only
 * forceUserFieldNames, which the counter and isCompleteSignJob read, so counts mean nothing before
 * it runs. getEncodeXFDFStr exports the current user's fields to a cache XFDF file and returns it
 * Base64-encoded, and the form-creation hooks all return false.
 */
package com.briribex.android.signhere.screen.signreader.proxy

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Color
import com.briribex.android.signhere.R
import com.briribex.android.signhere.screen.common.presenter.FormToolPresenter
import com.briribex.android.signhere.screen.textfield.listener.ContentListener
import com.briribex.android.signhere.screen.common.listener.SignatureSelectListener
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.bean.FieldAttrInfo
import com.briribex.android.signhere.screen.signreader.bean.SignTaskCompleteBean
import com.briribex.android.signhere.screen.signreader.presenter.SignReaderPresenter
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.utils.Base64Util
import com.briribex.android.signhere.utils.FileUtils
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss
import com.briribex.android.signhere.widget.CustomDatePickerDialogFragment
import com.briribex.android.signhere.widget.DateDialogFragment
import com.briribex.android.signhere.widget.ProfileDialogFragment
import com.briribex.android.signhere.widget.SignListDialogFragment
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFWidgetDefaultImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.sdkwrapper.FileCleaner
import com.briribex.sdkwrapper.PageWidgetInfo
import com.briribex.sdkwrapper.WidgetHelper
import com.briribex.sdkwrapper.WidgetInfo
import com.briribex.sdkwrapper.contextmenu.FillFormContextMenuListener
import java.io.File

@SuppressLint("RestrictedApi")
class SignWithFormModeProxy(
    signReaderPresenter: SignReaderPresenter
) : BaseModeProxy(signReaderPresenter), FormToolPresenter {

    /**
     * Lazy, so the activity is read from the presenter on first use rather than during
     * construction.
     */
    private val signReaderActivity by lazy { signReaderPresenter.signReaderActivity }
    /**
     * Page widgets assigned to the current user; setUserFieldNames appends to this list without
     * clearing it, and exportCurrentUserXFDF reads its field names.
     */
    private val userFieldNames = mutableListOf<PageWidgetInfo>()
    /**
     * Field settings matched by field name, both to pick the date picker and to decide which
     * widgets are required; setUserFieldNames replaces the whole list.
     */
    val fieldAttrInfos = mutableListOf<FieldAttrInfo>()
    /**
     * Same pages as userFieldNames but keeping only required widgets; a page with no required
     * widget is left out entirely. Both the progress counter and the completion check count this
     * list.
     */
    private val forceUserFieldNames = mutableListOf<PageWidgetInfo>()
    /**
     * One date dialog shared by every date field; its callback is replaced on each date edit.
     */
    private val dateDialogFragment by lazy { DateDialogFragment() }

    /**
     * The content-changed hook is installed on the reader view before the menu callbacks are set,
     * and those callbacks invoke the same hook after each edit. If the activity's menu listener is
     * not a FillFormContextMenuListener, only the hook is installed.
     */
    override fun initContextMenuListener() {
        val onAnnotContentChanged: (BaseAnnotImpl<*>) -> Unit =  {
            checkUserFormWidgetSignState()
        }
        signReaderActivity.readerView.onAnnotContentChanged = onAnnotContentChanged
        getFillFormContextMenuListener()?.apply {
            onEditSignature = { signature ->
                val dialog = SignListDialogFragment()
                dialog.setShowType(SignListDialogFragment.ShowType.DRAW_AND_STAMP)
                dialog.setSignListener(object : SignatureSelectListener {
                    // Decodes the chosen image file and writes it into the tapped signature
                    // widget; an exception is only printed, and the counter is then not refreshed.
                    override fun onSelectSignature(position: Int, name: String, imagePath: String) {
                        try {
                            val bitmap = BitmapFactory.decodeFile(imagePath)
                            WidgetHelper.updateSignatureImage(signature, bitmap)
                            onAnnotContentChanged.invoke(signature)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
                dialog.showAllowingStateLoss(signReaderActivity.supportFragmentManager, "SignListDialogFragment")
            }

            // The editor gets the hook, so typed text also refreshes the signed counter.
            onEditText = { textWidget ->
                WidgetHelper.setupTextEditor(textWidget, onAnnotContentChanged)
            }

            // Settings are found through the underlying KMPDFTextWidget's field name; a non-text
            // annotation or a field with no setting yields a null attrInfo and the plain chooser.
            onEditDate = { widget ->
                val kmpdfTextWidget = widget.onGetAnnotation() as? KMPDFTextWidget
                val attrInfo = kmpdfTextWidget?.let { textWidget ->
                    fieldAttrInfos.firstOrNull { it.fieldName == textWidget.fieldName }
                }

                dateDialogFragment.setCallback { _, dateText, _ ->
                    WidgetHelper.setTextWidgetText(widget, dateText)
                    // The hook runs before the callback is cleared, so the counter reflects the
                    // new date.
                    onAnnotContentChanged.invoke(widget)
                    // Clearing after one use keeps a later date edit from writing into this widget
                    // through a stale callback.
                    dateDialogFragment.setCallback(null)
                }

                // Fields with a date restriction open the restricted picker; all others use the plain chooser
                attrInfo?.let {
                    // The flags are checked in order, so isPast wins: a field with both isPast and
                    // isFuture set gets the past-only picker, with arguments (true, false, true,
                    // "").
                    val customDatePickerFragment = when {
                        attrInfo.isPast -> {
                            signReaderActivity.showToastResId(R.string.pick_previous_dates_only)
                            CustomDatePickerDialogFragment(true, false, true, "")
                        }
                        attrInfo.isFuture -> {
                            signReaderActivity.showToastResId(R.string.choose_future_day_only)
                            CustomDatePickerDialogFragment(false, true, true, "")
                        }
                        attrInfo.isLimit -> {
                            signReaderActivity.showToastResId(R.string.choose_date_between_range)
                            CustomDatePickerDialogFragment(true, true, true, "")
                        }
                        else -> null
                    }

                    // The restricted picker only chooses the day; the shared dateDialogFragment is
                    // then shown for that year, month and day, and its callback writes the text.
                    // With no flag set, the plain chooser opens instead.
                    customDatePickerFragment?.apply {
                        setDateSelectedListener { year, month, day ->
                            dateDialogFragment.showForDate(signReaderActivity.supportFragmentManager, year, month, day)
                        }
                        showPicker(signReaderActivity.supportFragmentManager)
                    } ?: dateDialogFragment.showChooser(signReaderActivity.supportFragmentManager)
                } ?: dateDialogFragment.showChooser(signReaderActivity.supportFragmentManager)
            }

            onClickProfile = { widget ->
                val profileDialogFragment = ProfileDialogFragment(object : ContentListener {
                    // The chosen profile content replaces the widget's text, then the counter is
                    // refreshed.
                    override fun onAddContentToTextField(viewType: Int, content: String) {
                        WidgetHelper.setTextWidgetText(widget, content)
                        onAnnotContentChanged.invoke(widget)
                    }
                })
                profileDialogFragment.showAllowingStateLoss(signReaderActivity.supportFragmentManager, "ProfileDialogFragment")
            }

            // Only text and signature widgets are cleared; any other widget type is ignored and
            // the hook is not called.
            onClickClear = { widget ->
                when (widget) {
                    is KMPDFTextWidgetImpl -> {
                        WidgetHelper.setTextWidgetText(widget, "")
                        onAnnotContentChanged.invoke(widget)
                    }
                    is KMPDFSignatureWidgetImpl -> {
                        WidgetHelper.resetSignatureWidget(widget)
                        onAnnotContentChanged.invoke(widget)
                    }
                }
            }
        }
    }

    fun initWidgetsColor(userFieldNames: List<PageWidgetInfo>, multiUserFieldNames: List<PageWidgetInfo>) {
        WidgetHelper.loadPageWidgets(userFieldNames, multiUserFieldNames)
    }

    fun setUserFieldNames(multiUserFieldNames: List<PageWidgetInfo>, userFieldNames: List<PageWidgetInfo>, fieldSettings: List<FieldAttrInfo>) {
        this.userFieldNames.addAll(userFieldNames)
        // Signer color comes from the first widget, forced to full opacity
        val widgetColor = (userFieldNames.firstOrNull()?.widgetInfoList?.firstOrNull()?.color ?: Color.BLACK).or(0XFF shl 24)
        signReaderActivity.getBottomView()?.setSignerColor(widgetColor)
        this.fieldAttrInfos.clear()
        this.fieldAttrInfos.addAll(fieldSettings)
        WidgetHelper.setFieldAttrInfos(this.fieldAttrInfos)
        // Binds each widget of every user to its live widget by page and field name; a null field
        // name is searched as "".
        multiUserFieldNames.forEach { pageWidget ->
            pageWidget.widgetInfoList.forEach { wi ->
                wi.widget = WidgetHelper.findWidget(pageWidget.pageNum, wi.fieldName ?: "", true)
            }
        }
        // Only required widgets count toward the signing progress
        userFieldNames.forEach { tempUserFieldName ->
            val widgetInfoList = mutableListOf<WidgetInfo>().apply {
                tempUserFieldName.widgetInfoList.forEach { widgetInfo ->
                    val isRequiredWidget = fieldAttrInfos.any {
                        // A widget is required only when a setting with the same field name has
                        // isRequired; a widget with no setting is not required.
                        it.fieldName == widgetInfo.fieldName && it.isRequired
                    }
                    if (isRequiredWidget) {
                        add(widgetInfo)
                    }
                }
            }

            // Pages whose widgets are all optional add nothing to forceUserFieldNames.
            if (widgetInfoList.isNotEmpty()) {
                forceUserFieldNames += PageWidgetInfo(tempUserFieldName.pageNum, widgetInfoList.toList())
            }
        }
        // Runs once here so the counter shows the initial state before any edit.
        checkUserFormWidgetSignState()
    }

    private fun checkUserFormWidgetSignState() {
        val widgetCountArr = WidgetHelper.countWidgets(forceUserFieldNames)
        // The label is updated only when countWidgets returns exactly four numbers; it shows index
        // 0 plus index 3 over index 2, e.g. [2, 0, 5, 1] gives "3 / 5".
        if(widgetCountArr.count() == 4) {
            signReaderActivity.getBottomView()?.setSignedNumber(String.format("%d / %d", widgetCountArr[0] + widgetCountArr[3], widgetCountArr[2]))
        }
    }

    /**
     * Exports only the current user's field names (null names as "") after resetting widget
     * colors; a null export result counts as failure.
     */
    private fun exportCurrentUserXFDF(xfdfPath: String): Boolean {
        val fieldNameList = mutableListOf<String>()
        userFieldNames.forEach { pageWidget ->
            pageWidget.widgetInfoList.forEach { wi ->
                fieldNameList.add(wi.fieldName ?: "")
            }
        }
        WidgetHelper.resetWidgetsColor()
        val pathManager = PathManager.getInstance()
        return WidgetHelper.exportCustomWidgets(xfdfPath, pathManager.getFilesCacheDir().absolutePath, fieldNameList) ?: false
    }

    private fun getFillFormContextMenuListener(): FillFormContextMenuListener? {
        return signReaderActivity.getContextMenuListener() as? FillFormContextMenuListener
    }

    /**
     * Any earlier export file is deleted first. Returns null when the export fails or its bytes
     * can't be read, else the Base64 text of the file.
     */
    fun getEncodeXFDFStr(): String? {
        val tempPath = PathManager.getInstance().getFilesCacheDir()
        val xfdfFile = File(tempPath, "export_currentuser_xfdf.xfdf")
        if (xfdfFile.exists()) {
            FileCleaner.delete(xfdfFile)
        }
        val xfdfPath = xfdfFile.absolutePath
        val xfdfBytes = if (exportCurrentUserXFDF(xfdfPath)) {
            FileUtils.getByteArray(xfdfPath)
        } else {
            return null
        }
        return xfdfBytes?.let { Base64Util.encode(xfdfBytes) }
    }

    fun checkAttachmentRequire(): Boolean {
        // Reads the shared attachment list from the PDFOpenManager singleton.
        val attachList = PDFOpenManager.getInstance().attachList
        // An empty list means nothing is required, so this returns false. Otherwise it returns
        // true on the first required attachment that has no file yet.
        if (attachList.isEmpty()) return false
        attachList.forEach { attachBean ->
            if (attachBean.isRequired && attachBean.isEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * Field-creation tools are disabled in this mode; each formTool_ hook returns false.
     */
    override fun formTool_create(): Boolean {
        return false
    }


    override fun formTool_checkbox(): Boolean {
        return false
    }

    override fun formTool_radiobutton(): Boolean {
        return false
    }

    override fun formTool_text(): Boolean {
        return false
    }

    override fun formTool_date(): Boolean {
        return false
    }

    override fun formTool_profile(): Boolean {
        return false
    }

    override fun isCompleteSignJob(): SignTaskCompleteBean {
        val widgetCountArr = WidgetHelper.countWidgets(forceUserFieldNames)
        // Incomplete unless there are four counts and index 0 plus index 3 equals index 2, e.g.
        // [1, 0, 3, 2] passes since 1 + 2 = 3.
        if (widgetCountArr.count() != 4 || (widgetCountArr[0] + widgetCountArr[3] != widgetCountArr[2])) {
            return SignTaskCompleteBean(false, null)
        }
        // Only the ADD_SIGN template also checks attachments; other templates are complete once
        // the widget counts match.
        return if (signReaderPresenter.mvpView?.templateType == SignReaderActivity.TemplateType.ADD_SIGN) {
            // A required attachment without a file refuses the fill.
            if (checkAttachmentRequire()) {
                return SignTaskCompleteBean(false, signReaderPresenter.mvpView?.getString(R.string.assign_attachment))
            }
            val uploadAttachments = signReaderPresenter.uploadAttachList
            // Any attachment not yet uploaded refuses with the same message; an empty upload list
            // passes.
            for (result in uploadAttachments) {
                if (!result.isUploaded) {
                    val message = signReaderPresenter.mvpView?.getString(R.string.assign_attachment)
                    return SignTaskCompleteBean(false, message)
                }
            }
            SignTaskCompleteBean(true, null)
        } else {
            SignTaskCompleteBean(true, null)
        }
    }


}
