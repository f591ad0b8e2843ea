/*
 * Runs the guest create-and-sign form mode of the sign reader. Toolbar actions place text, date,
 * checkbox, radio and signature widgets through WidgetHelper, and the add and delete callbacks
 * registered in init record each widget under the current user and page in userFormInfoHashMap.
 * That table is the shared state the rest reads: getPageWidgetInfoList flattens it per page,
 * isCompleteSignJob checks it against the toolbar's signer list, and getGuestSignStage turns it
 * into request stages. initContextMenuListener must run first, since onAddAnnotation records
 * nothing until the reader view is cached.
 */
package com.briribex.android.signhere.screen.signreader.proxy

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.SizeF
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.requestbody.ReqGuestSignBody
import com.briribex.android.signhere.screen.common.presenter.FormToolPresenter
import com.briribex.android.signhere.screen.member.KtSignEditActivity
import com.briribex.android.signhere.screen.signingtask.bean.SigningTaskBean
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.bean.SignTaskCompleteBean
import com.briribex.android.signhere.screen.signreader.presenter.SignReaderPresenter
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.screen.signreader.widget.KtReaderToolBarView
import com.briribex.android.signhere.widget.DateDialogFragment
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfreader.reader.KMPDFReaderView
import com.briribex.kmpdfreader.reader.ReaderView
import com.briribex.sdkwrapper.PageWidgetInfo
import com.briribex.sdkwrapper.SignatureMaxSizeProvider
import com.briribex.sdkwrapper.WidgetHelper
import com.briribex.sdkwrapper.WidgetInfo
import com.briribex.sdkwrapper.contextmenu.GuestSignContextMenuListener
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList

/**
 * Acts as form tool handler, signature size provider and both WidgetHelper annotation listeners,
 * so toolbar actions and widget callbacks work on the same tables.
 */
class CreateAndSignFormModeProxy(signReaderPresenter: SignReaderPresenter) :
        BaseModeProxy(signReaderPresenter), FormToolPresenter,
        SignatureMaxSizeProvider, WidgetHelper.AddAnnotationListener,
        WidgetHelper.DeleteAnnotationListener {

    private val signReaderActivity: SignReaderActivity by lazy { signReaderPresenter.getSignReaderActivity() }
    /**
     * Read again on every access; it is null when the activity's listener is of another type, and
     * then initContextMenuListener wires nothing.
     */
    private val guestSignContextMenuListener: GuestSignContextMenuListener?
        get() = signReaderActivity.getContextMenuListener() as? GuestSignContextMenuListener
    /**
     * Both stay null until initContextMenuListener runs; before that onAddAnnotation drops every
     * widget and the reload after a user deletion is skipped.
     */
    private var kmpdfDocument: KMPDFDocument? = null
    private var kmpdfReaderView: KMPDFReaderView? = null
    /*[签名图片的id] 用于区分不同起名*/
    private var signatureBitmapId: String? = null
    /**
     * Pixel size of the most recently decoded signature bitmap. Both stay 0 until
     * onCreateGuestSign succeeds, and onAddAnnotation copies them into the size table for each new
     * signature field.
     */
    private var signatureBitmapWidth: Float = 0f
    private var signatureBitmapHeight: Float = 0f
    /*[签名图片的size] hashMap signatureBitmapSizeHashMap(key=signatureBitmapId 或 fieldName)*/
    private val signatureBitmapSizeHashMap = HashMap<String, SizeF?>()
    /*[所有form 用户样式数据保存到这个表中]
    * userFormInfoHashMap <signer(user),HashMap<pageNum(当前页),List<WidgetInfo(每个Widget的信息)>>
    * */
    private val userFormInfoHashMap = HashMap<String, HashMap<Int, LinkedList<WidgetInfo>>?>()

    /**
     * Registers this instance for WidgetHelper's add and delete callbacks as soon as it is built.
     */
    init {
        WidgetHelper.setAddListener(this)
        WidgetHelper.setDeleteListener(this)
    }

    fun deleteFormWidgetsForUser(deleteUserName: String) {
        // An unknown user name does nothing.
        if (userFormInfoHashMap.containsKey(deleteUserName)) {
            // The user's entry leaves the table at once, before the background deletion starts, so
            // later stage building and completion checks no longer see this user.
            val widgetInfoMap: HashMap<Int, LinkedList<WidgetInfo>>? = userFormInfoHashMap.remove(deleteUserName)
            // A null or empty page map means no deletion and no reload.
            if (widgetInfoMap != null && !widgetInfoMap.isEmpty()) {
                // deleteWidgets runs on an io thread; the outcome is observed on the main thread,
                // where the view can be touched.
                Completable.create { e ->
                    WidgetHelper.deleteWidgets(widgetInfoMap)
                    e.onComplete()
                }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : CompletableObserver {
                            override fun onSubscribe(d: Disposable) {
                            }

                            override fun onComplete() {
                                // The refresh runs once deleteWidgets has finished.
                                kmpdfReaderView?.reloadPages()
                            }

                            // A failure is only printed; the table entry removed above is not put
                            // back.
                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                            }
                        })
            }
        }
    }

    /**
     * Builds a new list with every old entry first and the new entries after them, leaving both
     * inputs unchanged.
     */
    private fun mergeArr(oldArr: List<WidgetInfo>, newArr: List<WidgetInfo>): List<WidgetInfo> {
        val mergeListWidgetInfo = ArrayList<WidgetInfo>()
        mergeListWidgetInfo.addAll(oldArr)
        mergeListWidgetInfo.addAll(newArr)
        return mergeListWidgetInfo
    }


    /**
     * Builds one Stage per user key in the table, and returns null when no widget was ever
     * recorded. Each stage holds three parallel lists (object ids, xfdf geometry and sign values)
     * plus that signer's attachments.
     */
    fun getGuestSignStage(): List<ReqGuestSignBody.Stage>? {
        if (userFormInfoHashMap.isEmpty()) {
            return null
        }
        val signers = userFormInfoHashMap.keys
        val stages = ArrayList<ReqGuestSignBody.Stage>(userFormInfoHashMap.size)
        for (user in signers) {
            val stage = ReqGuestSignBody.Stage()
            stage.signer_name = user
            val pdfObjectInfo: MutableList<String?> = ArrayList<String?>()
            val xfdfInfo: ArrayList<ReqGuestSignBody.Xfdf> = ArrayList<ReqGuestSignBody.Xfdf>()
            val billingInfo: ArrayList<ReqGuestSignBody.SignInfo> = ArrayList<ReqGuestSignBody.SignInfo>()
            // A user whose page map is null gets no stage at all.
            val pageWidgets: HashMap<Int, LinkedList<WidgetInfo>> = userFormInfoHashMap[user] ?: continue
            for (page in pageWidgets.keys) {
                val widgets: LinkedList<WidgetInfo> = pageWidgets[page] ?: break
                if (widgets.isEmpty()) {
                    break
                }
                for (widget in widgets) {
                    // An entry that carries no widget object is skipped.
                    val annotation: KMPDFWidget = widget.widget ?: continue
                    val xfdf: ReqGuestSignBody.Xfdf = ReqGuestSignBody.Xfdf()
                    val billing: ReqGuestSignBody.SignInfo = ReqGuestSignBody.SignInfo()
                    xfdf.page = page
                    xfdf.object_id = widget.fieldName
                    billing.object_id = widget.fieldName
                    // Geometry and values come from the widget that findWidget returns for this
                    // page and field name; when none is found the entry adds nothing to any of the
                    // three lists.
                    val model: KMPDFWidget? = WidgetHelper.findWidget(page, annotation.fieldName, false)
                    if (model != null) {
                        val rectangle = model.rect
                        // Coordinates go out as left, bottom, right, top; a rect with left 10, top
                        // 200, right 110, bottom 150 becomes [10, 150, 110, 200].
                        val bbox = doubleArrayOf(rectangle.left.toDouble(), rectangle.bottom.toDouble(),
                                rectangle.right.toDouble(), rectangle.top.toDouble())
                        xfdf.coord = bbox
                        // Widget types other than checkbox, signature and text field leave the
                        // loop via continue before anything is appended.
                        when (model.widgetType) {
                            KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox -> {
                                // A tick style maps to 0 and every other checkbox style to 1; the
                                // sign value is always "1".
                                val style = if ((model as? KMPDFCheckboxWidget)?.checkBoxStyle == KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_TICK) 0 else 1
                                xfdf.field_type = "checkbox"
                                xfdf.style = style
                                billing.value = "1"
                            }
                            KMPDFWidget.PSOWidgetType.PSO_Widget_SignatureFields -> {
                                xfdf.field_type = "guest_signature"
                                // The value is the recorded widget's content, which
                                // onAddAnnotation set to the signature bitmap id; if the recorded
                                // widget is not a signature widget the value is left unset.
                                if (annotation.widgetType == KMPDFWidget.PSOWidgetType.PSO_Widget_SignatureFields
                                        && annotation is KMPDFSignatureWidget) {
                                    billing.value = annotation.content
                                }
                            }
                            KMPDFWidget.PSOWidgetType.PSO_Widget_TextField -> {
                                // The date flag comes from the text field's special type, and the
                                // value is the field's current text.
                                val textWidget: KMPDFTextWidget = model as KMPDFTextWidget
                                xfdf.field_type = "textfield"
                                xfdf.is_date = textWidget.textFieldSpecial == KMPDFTextWidget.PSOTextFiledSpecial.PSO_TextField_Date
                                billing.value = textWidget.text
                            }
                            else -> continue
                        }
                        // The sign entry copies the style and type just set on the xfdf entry.
                        billing.style = xfdf.style
                        billing.type = xfdf.field_type
                        // All three lists are appended together, so each index refers to the same
                        // field in every list.
                        pdfObjectInfo.add(widget.fieldName)
                        xfdfInfo.add(xfdf)
                        billingInfo.add(billing)
                    }
                }
            }
            stage.pdf_object_info = pdfObjectInfo
            stage.xfdf_info = xfdfInfo
            stage.sign_info = billingInfo
            //AttachmentInfo 收件人附件
            val attachmentInfo = arrayListOf<ReqGuestSignBody.GuestSignAttach>()
            // Attachments are looked up by signer name; a signer with none gets an empty list.
            val attachmentList = (PDFOpenManager.getInstance().guestAttachmentMap)
            if (attachmentList[user] != null && attachmentList[user]!!.isNotEmpty()) {
                attachmentList[user]!!.forEach { data ->
                    val attach = ReqGuestSignBody.GuestSignAttach()
                    attach.file_name = data.fileName
                    attach.attachment_type = data.attachmentType
                    attachmentInfo.add(attach)
                }
            }
            stage.attachment_info = attachmentInfo
            stages.add(stage)
        }
        return stages
    }

    /**
     * [Guest form Widget合并] 每个page的formWidget合并: 不同用户的拼接, 相同page的追加
     */
    fun getPageWidgetInfoList(): List<PageWidgetInfo> {
        // Uses the document from the reader view; with no document the page count is 0 and the
        // result is empty.
        val totalPageNum = signReaderActivity.getKmpdfReaderView().kmpdfDocument?.pageCount ?: 0
        val pageWidgetInfoArr: MutableList<PageWidgetInfo> = ArrayList()
        //[UI] 创建真正需要的list
        for (i in 0 until totalPageNum) {
            // One empty entry per page, with list index equal to page number, so pages without
            // widgets still appear.
            pageWidgetInfoArr.add(i, PageWidgetInfo(i, ArrayList()))
        }
        /*[所有签署者]*/
        for (user in userFormInfoHashMap.keys) {
            // Users are combined in HashMap key order: if user A has [w1] on page 0 and user B has
            // [w2] there, page 0 ends as [w1, w2] or [w2, w1] depending on key order.
            val pageWidgetInfo = userFormInfoHashMap[user] ?: continue
            for (page in pageWidgetInfo.keys) {
                // Copying into a new ArrayList keeps the returned page lists from sharing the
                // LinkedLists stored in the table.
                val listWidgetInfo = pageWidgetInfo[page]?.let { ArrayList(it) } ?: continue
                /************合并listWidgetInfo [与原始数据进行合并] *start***************/
                var tmpWidgets: List<WidgetInfo>? = listWidgetInfo
                if (pageWidgetInfoArr[page].widgetInfoList.isNotEmpty()) {
                    tmpWidgets = mergeArr(pageWidgetInfoArr[page].widgetInfoList, listWidgetInfo)
                }
                val widgetPage = pageWidgetInfoArr[page]
                widgetPage.widgetInfoList = tmpWidgets ?: listOf()
                /***********合并listWidgetInfo [与原始数据进行合并] *end***************/
            }
        }
        return pageWidgetInfoArr
    }

    /**
     * Caches the reader view and document for the other methods, then routes the context menu's
     * delete and text edit actions to WidgetHelper.
     */
    override fun initContextMenuListener() {
        kmpdfReaderView = signReaderActivity.getKmpdfReaderView()
        kmpdfDocument = signReaderActivity.getKmpdfDocument()
        guestSignContextMenuListener?.let {
            it.onClickDelete = { widget ->
                WidgetHelper.deleteWidget(widget)
            }
            it.onEditText = { widget ->
                WidgetHelper.setupTextEditor(widget)
            }
        }
    }

    /**
     * Completion needs every signer from the toolbar to own at least one recorded page, the widget
     * counts to pass, and for sign tasks every added attachment to be uploaded. It returns the
     * unfinished signers or a message when it can name the cause.
     */
    override fun isCompleteSignJob(): SignTaskCompleteBean {
        /**注意:是以file为单位--file-->receivers[] 每个receiver需要检测该receiver是否已经完成了操作*/
        val ktReaderToolBarView: KtReaderToolBarView? = signReaderActivity.getReaderToolBarView()
        /*[books签名任务(File维度)] 一个book包含N个签署者*/
        val signerList: List<SigningTaskBean>? = ktReaderToolBarView?.getSignerList()
        // With no toolbar or no signers, the job counts as not complete and carries no detail.
        if (signerList.isNullOrEmpty()) return SignTaskCompleteBean(false, null)

        val notFinishTaskList = ArrayList<SigningTaskBean>()
        signerList.forEach {
            // Signers are matched by name. With signers A and B and only A holding widgets, the
            // result is false with [B]; a user whose pages were all emptied by deletions also
            // counts.
            val pageWidgetInfos = userFormInfoHashMap[it.name]
            if (pageWidgetInfos.isNullOrEmpty()) notFinishTaskList.add(it)
        }

        if (notFinishTaskList.isNotEmpty()) {
            return SignTaskCompleteBean(false, notFinishTaskList)
        }

        // [允许guest提交签名文件,而且完成了所有can all form widget edit and make signed and else]
        val pageWidgetInfo = getPageWidgetInfoList()
        // Completion needs the count array from countWidgets to have exactly four entries with the
        // second equal to 0; any other result falls through to false.
        val formArr = WidgetHelper.countWidgets(pageWidgetInfo)
        if (formArr.size == 4) {
            if (formArr[1] == 0) {
                // [假如是Sign task 还需要检测是否上传完成附件]
                if (signReaderPresenter.getMvpView()?.templateType === SignReaderActivity.TemplateType.SIGN_TASK) {
                    val uploadAttachList = signReaderPresenter.uploadAttachList
                    // [假如有添加附件,但是还没有提交上去]
                    if (!uploadAttachList.isNullOrEmpty()) {
                        for (info in uploadAttachList) {
                            if (!info.isUploaded) {
                                return SignTaskCompleteBean(false, signReaderPresenter.getMvpView()?.getString(R.string.consent_progress_not_finished))
                            }
                        }
                    }
                }
                return SignTaskCompleteBean(true, null)
            }
        }
        // [已领取 还未完成文件操作需要完毕]
        return SignTaskCompleteBean(false, null)
    }


    /**
     * Only opens the guest signature editor with the guest request code; no widget is placed here.
     */
    override fun formTool_create(): Boolean {
        KtSignEditActivity.launch(signReaderActivity, KtSignEditActivity.EditType.GUEST, SignReaderActivity.REQUEST_GUEST_SIGNATURE)
        return false
    }

    override fun formTool_text(): Boolean {
        // Places a 150 by 50 text widget centred in the view in the user's colour, passing flag 0.
        WidgetHelper.addTextWidget(WidgetHelper.computeCenteredRect(150f, 50f),
                signReaderPresenter.userColor, signReaderActivity.getString(2131820823),
                0)
        return false
    }

    override fun formTool_date(): Boolean {
        // The widget is created only from the dialog's callback, with flag 1 and the chosen date
        // as text; a null date becomes an empty string.
        val dateDialogFragment = DateDialogFragment { _, formattedDate, _ ->
            WidgetHelper.addTextWidget(WidgetHelper.computeCenteredRect(150f, 50f),
                    signReaderPresenter.userColor,
                    signReaderActivity.getString(2131820821),
                    1,
                    formattedDate ?: "")
        }
        dateDialogFragment.showChooser(signReaderActivity.supportFragmentManager)
        dateDialogFragment.setCallbackView(null)
        return false
    }

    override fun formTool_checkbox(): Boolean {
        // Checkbox and radio button share addCheckboxWidget at 50 by 50 and differ only in passing
        // 0 or 1.
        WidgetHelper.addCheckboxWidget(WidgetHelper.computeCenteredRect(50f, 50f),
                0, signReaderPresenter.userColor, true)
        return false
    }

    override fun formTool_radiobutton(): Boolean {
        WidgetHelper.addCheckboxWidget(WidgetHelper.computeCenteredRect(50f, 50f),
                1, signReaderPresenter.userColor, true)
        return false
    }

    override fun formTool_profile(): Boolean {
        // Shows a toast only; nothing is added.
        signReaderActivity.showToastResId(R.string.coming_soon)
        return false
    }

    /**
     * The id is stored first so that onAddAnnotation can attach it to the signature widget.
     * Decoding and placement are posted to the reader view's message queue.
     */
    fun onCreateGuestSign(signatureBitmapId: String, imagePath: String) {
        this.signatureBitmapId = signatureBitmapId
        signReaderActivity.getKmpdfReaderView().post(Runnable {
            try {
                // A file that cannot be decoded yields null, which fails the non-null Bitmap
                // declaration and lands in the catch, so no widget is added.
                val bitmap: Bitmap = BitmapFactory.decodeFile(imagePath)
                signatureBitmapWidth = bitmap.width.toFloat()
                signatureBitmapHeight = bitmap.height.toFloat()
                signatureBitmapSizeHashMap[signatureBitmapId] = SizeF(signatureBitmapWidth, signatureBitmapHeight)
                // The widget is half the bitmap size: a 400 by 200 image gets a 200 by 100 rect
                // centred in the view.
                WidgetHelper.addSignatureWidget(WidgetHelper.computeCenteredRect(signatureBitmapWidth * 0.5f, signatureBitmapHeight * 0.5f), signReaderPresenter.userColor, signReaderActivity.getString(2131820822), bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * The key can be either a signature bitmap id or a signature field name, since both are
     * stored; a null or unknown key returns null.
     */
    override fun provideSignatureMaxSize(signatureBitmapId: String?): SizeF? {
        return signatureBitmapId?.let { signatureBitmapSizeHashMap[it] }
    }

    /**
     * [加入]handle widget add
     * @param annotation KMPDFAnnotation
     */
    override fun onAddAnnotation(annotation: KMPDFAnnotation) {
        // Widgets added before initContextMenuListener has cached the reader view are not
        // recorded.
        val readerView: ReaderView? = kmpdfReaderView
        if (readerView != null) {
            val widget: KMPDFWidget? = annotation as? KMPDFWidget
            if (widget != null) {
                //save widget名称
                val formFieldNames: MutableList<String> = WidgetHelper.getFieldNames()
                // Appends the new field name to the list returned by getFieldNames.
                formFieldNames.add(widget.getFieldName())
                val widgetInfo: WidgetInfo = WidgetInfo(widget.getFieldName(), WidgetHelper.getBackgroundColor(widget))
                // The owner is whoever the presenter reports as the current user when the callback
                // fires.
                widgetInfo.userName = signReaderPresenter.getUserName()
                widgetInfo.signatureOrderId = signReaderPresenter.getUserSignatureOrderId()
                widgetInfo.widget = widget
                if (widget.widgetType == KMPDFWidget.PSOWidgetType.PSO_Widget_SignatureFields
                        && widget is KMPDFSignatureWidget) {
                    // A signature field takes the most recent signature id and size, and the size
                    // is also stored under the field name for later lookups.
                    widget.content = signatureBitmapId
                    signatureBitmapSizeHashMap[widget.fieldName] = SizeF(signatureBitmapWidth, signatureBitmapHeight)
                }
                // Get-or-create on both levels, keyed by the reader view's current page: the first
                // widget user A adds on page 2 creates A's map and the page-2 list, and later ones
                // are appended.
                var tmpWidgetInfo: HashMap<Int, LinkedList<WidgetInfo>> = userFormInfoHashMap[signReaderPresenter.getUserName()] ?: HashMap()
                val curPage = readerView.getPageNum()
                val widgetList: LinkedList<WidgetInfo> = tmpWidgetInfo[curPage] ?: LinkedList()
                widgetList.add(widgetInfo)
                tmpWidgetInfo[curPage] = widgetList
                userFormInfoHashMap[signReaderPresenter.getUserName()] = tmpWidgetInfo
            }
        }
    }

    /**
     * [触发条件]移除一个widget
     * @param annotation KMPDFAnnotation
     */
    override fun onDeleteAnnotation(annotation: KMPDFAnnotation) {
        // Non-widget annotations are ignored.
        val widget: KMPDFWidget? = annotation as? KMPDFWidget
        if (widget != null) {
            //save widget名称
            val formFieldNames: MutableList<String> = WidgetHelper.getFieldNames()
            formFieldNames.remove(widget.getFieldName())
            // Only the size entry keyed by field name is dropped; the one keyed by bitmap id
            // stays.
            signatureBitmapSizeHashMap.remove(widget.getFieldName())
            // Searches every user and page and removes only the first entry whose field name
            // matches.
            for (user in userFormInfoHashMap) {
                val userName = user.key
                val pageWidgetInfoList: HashMap<Int, LinkedList<WidgetInfo>> = userFormInfoHashMap[userName] ?: continue
                for (pageKey in pageWidgetInfoList) {
                    val page = pageKey.key
                    val widgetList = pageWidgetInfoList[page] ?: continue
                    //remove
                    widgetList.firstOrNull {
                        it.fieldName == widget.getFieldName()
                    }?.let {
                        widgetList.remove(it)
                        // An emptied page is removed so that isCompleteSignJob sees the user's map
                        // as empty once all their widgets are gone; the user key itself stays.
                        if (widgetList.isEmpty()) pageWidgetInfoList.remove(page)
                        // Returning right after the change ends both loops, so the map is not
                        // iterated again after a page was removed from it.
                        return
                    }
                }
            }
        }
    }

}
