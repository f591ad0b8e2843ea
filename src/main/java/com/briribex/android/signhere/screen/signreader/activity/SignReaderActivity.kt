/*
 * Hosts the PDF signing reader. onCreate reads the path, mode and template type from the intent;
 * when no type is given it infers COMPLETED or ADD_SIGN from PDFOpenManager's current task.
 * openDocument then opens the file, going through PassCodeActivity when it is locked. Only a
 * successful open runs initReader. initReader builds the reader view, registers it with
 * WidgetHelper, creates the presenter and wires the toolbar, bottom bar and drawer. Toolbar
 * callbacks, EventBus messages and activity results are routed to the presenter or its mode proxy.
 * readerView and presenter stay uninitialized while a password is pending, so several methods
 * check them first.
 */
package com.briribex.android.signhere.screen.signreader.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.drawerlayout.widget.DrawerLayout
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.screen.main.MoreInformationActivity
import com.briribex.android.signhere.screen.main.ShareActivity
import com.briribex.android.signhere.screen.member.PassCodeActivity
import com.briribex.android.signhere.screen.signingtask.bean.SigningTaskBean
import com.briribex.android.signhere.screen.signreader.bean.OTPTaskInfo
import com.briribex.android.signhere.screen.signreader.presenter.SignReaderPresenter
import com.briribex.android.signhere.screen.signreader.proxy.CreateAndSignFormModeProxy
import com.briribex.android.signhere.screen.signreader.proxy.RemoteSignFormModeProxy
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.screen.signreader.widget.KtReaderToolBarView
import com.briribex.android.signhere.screen.signreader.widget.ReaderBottomView
import com.briribex.android.signhere.screen.signreader.widget.RightDrawerView
import com.briribex.android.signhere.screen.template.fragment.BottomSheetTagSelectFragment
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.FileUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.print.PrintUtils
import com.briribex.android.signhere.widget.ReviewFragment
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfreader.contextmenu.IKMContextMenuShowListener
import com.briribex.kmpdfreader.reader.KMPDFReaderView
import com.briribex.sdkwrapper.DSReaderView
import com.briribex.sdkwrapper.PageWidgetInfo
import com.briribex.sdkwrapper.SignHereMode
import com.briribex.sdkwrapper.SignatureMaxSizeProvider
import com.briribex.sdkwrapper.WidgetHelper
import com.briribex.sdkwrapper.contextmenu.CreateFormContextMenuListener
import com.briribex.sdkwrapper.contextmenu.FillFormContextMenuListener
import com.briribex.sdkwrapper.contextmenu.GuestSignContextMenuListener
import com.briribex.sdkwrapper.contextmenu.SelfSignContextMenuListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The sign, fill and create-form reader: the document in the old reader view ([readerView]) under
 * the toolbar, the bottom tools and the page overview in a drawer. The presenter picks the mode's
 * proxy, which the toolbar's complete button and the tools drive.
 */
class SignReaderActivity : BaseActivity(), KtReaderToolBarView.ReaderToolbarCallback,
    ReaderBottomView.ToolbarActionListener, ReviewFragment.ReviewCallback {

    /**
     * These defaults hold only until onCreate reads the intent.
     */
    var signHereMode = SignHereMode.READ_ONLY
    var templateType = TemplateType.NONE

    /**
     * NONE: a new document; CREATE and UPDATE: a template; SIGN_TASK: a task from a template;
     * ADD_SIGN: a task whose signer must add attachments; ATTACH: an attachment, read only;
     * COMPLETED: a finished task, read only.
     */
    enum class TemplateType { NONE, CREATE, UPDATE, SIGN_TASK, ADD_SIGN, ATTACH, COMPLETED }

    /**
     * Created in initReader, so it is uninitialized before a successful open; reading it then
     * throws.
     */
    lateinit var readerView: DSReaderView
        private set
    var toolBarView: KtReaderToolBarView? = null
        private set
    private var bottomView: ReaderBottomView? = null
    private var rightDrawerView: RightDrawerView? = null
    private var drawerLayout: DrawerLayout? = null
    /**
     * Set only when the file opened successfully.
     */
    private var document: KMPDFDocument? = null
    /**
     * Assigned in initReader after WidgetHelper is set up.
     */
    lateinit var presenter: SignReaderPresenter
        private set

    /** The local file of the open document. */
    var taskFilePath: String? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_reader)
        // Registered before the document opens; messages that arrive before the presenter exists
        // are dropped in onMessageEvent.
        EventBusUtils.instance.register(this)
        taskFilePath = intent.getStringExtra(EXTRA_PATH)
        // A missing extra gives READ_ONLY; a name that matches no mode makes valueOf throw.
        signHereMode = intent.getStringExtra(EXTRA_MODE)?.let { SignHereMode.valueOf(it) } ?: SignHereMode.READ_ONLY
        templateType = parseTemplateType(intent.getStringExtra(EXTRA_TEMPLATE_TYPE))
        val task = PDFOpenManager.currentSignTask
        // Only an explicit NONE is refined. A read-only view of a completed task becomes
        // COMPLETED, and a fill with requested attachments becomes ADD_SIGN, which submitFillForm
        // checks.
        if (templateType == TemplateType.NONE) {
            templateType = when {
                signHereMode == SignHereMode.READ_ONLY && task?.isCompleted == true -> TemplateType.COMPLETED
                signHereMode == SignHereMode.FILL_FORM && PDFOpenManager.attachList.isNotEmpty() -> TemplateType.ADD_SIGN
                else -> TemplateType.NONE
            }
        }
        // The first attempt uses no password.
        openDocument(null)
    }

    /** Opens the file, asking for its password when it is locked; a file that cannot open closes the screen. */
    private fun openDocument(password: String?) {
        // A null path takes the file-error branch, so the screen shows an error and closes.
        val path = taskFilePath
        val doc = KMPDFDocument(this)
        val result = if (path == null) KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorFile
        else if (password == null) doc.open(path) else doc.open(path, password)
        when (result) {
            KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorSuccess -> {
                document = doc
                initReader(doc)
            }
            KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorPassword -> {
                // A password that was given and still fails shows an error before asking again;
                // the empty string passed back on a missing extra counts as given.
                if (password != null) ToastUtil.showToast(R.string.error_occur_text)
                // The answer returns in onActivityResult under TYPE_READER.
                PassCodeActivity.startForResult(this, null, path, PassCodeActivity.TYPE_READER)
            }
            else -> {
                ToastUtil.showToast(R.string.error_tip)
                finish()
            }
        }
    }

    private fun initReader(doc: KMPDFDocument) {
        // Each successful open builds a fresh reader view.
        readerView = DSReaderView(this)
        // The context menu matches the mode; READ_ONLY and any other mode get none.
        readerView.contextMenuShowListener = when (signHereMode) {
            SignHereMode.FILL_FORM -> FillFormContextMenuListener(readerView)
            SignHereMode.GUEST_SIGN -> GuestSignContextMenuListener(readerView)
            SignHereMode.SELF_SIGN -> SelfSignContextMenuListener(readerView)
            SignHereMode.CREATE_FORM -> CreateFormContextMenuListener(readerView)
            else -> null
        }
        // WidgetHelper holds the reader, mode and document globally. loadTaskFields finds the page
        // count and widgets through it, and onDestroy resets it.
        WidgetHelper.setReaderView(readerView)
        WidgetHelper.setSignMode(signHereMode)
        WidgetHelper.setDocument(doc)
        // The presenter's constructor reads signHereMode to pick its proxy, so the mode must be
        // final before this line.
        presenter = SignReaderPresenter(this)
        // Only a proxy that implements SignatureMaxSizeProvider sets the limit; otherwise it is
        // null.
        readerView.signatureMaxSizeProvider = presenter.formToolPresenter as? SignatureMaxSizeProvider
        // Single pages, scrolled vertically, not as one continuous strip.
        readerView.isDoublePageMode = false
        readerView.isVerticalMode = true
        readerView.isContinueMode = false
        // The handler removes itself first, so onReaderLoaded runs only after the first completed
        // page load.
        readerView.setOnLoadPageCompleteTask {
            readerView.setOnLoadPageCompleteTask(null)
            presenter.onReaderLoaded()
        }
        findViewById<FrameLayout>(R.id.id_sign_reader_container).addView(readerView)
        readerView.setKMPDFDocument(doc)

        // An attachment is shown under its own name, not the task's.
        val title = PDFOpenManager.fileName?.takeIf { templateType != TemplateType.ATTACH } ?: FileUtils.getFileName(taskFilePath ?: "")
        toolBarView = findViewById<KtReaderToolBarView>(R.id.id_sign_reader_toolbar).apply {
            setSignActivity(this@SignReaderActivity)
            setIReaderToolbarCallback(this@SignReaderActivity)
            // PDFOpenManager.signingTasks is the shared signer list that onMessageEvent and
            // onSignerRemoved change in place.
            setupToolbar(signHereMode, title, PDFOpenManager.signingTasks)
        }
        val task = PDFOpenManager.currentSignTask
        bottomView = findViewById<ReaderBottomView>(R.id.id_sign_reader_bottom).apply {
            // The flags say whether the task waits for this user, whether it is completed, and
            // whether any task is open.
            setup(this@SignReaderActivity, signHereMode, task?.isWaitingForMe == true, task?.isCompleted == true, task != null)
        }
        drawerLayout = findViewById(R.id.id_sign_reader_drawer)
        rightDrawerView = findViewById<RightDrawerView>(R.id.id_sign_reader_right_drawer).apply {
            setSignHereMode(signHereMode)
            bindReader(drawerLayout, readerView, doc)
        }
    }

    /**
     * These accessors read readerView, so any of them except getKmpdfDocument throws before a
     * successful open.
     */
    fun getKmpdfReaderView(): KMPDFReaderView = readerView

    fun getKmpdfDocument(): KMPDFDocument? = document

    fun getContextMenuListener(): IKMContextMenuShowListener? = readerView.contextMenuShowListener

    fun getReaderToolBarView(): KtReaderToolBarView? = toolBarView

    fun getBottomView(): ReaderBottomView? = bottomView

    fun getSigningTasks(): List<SigningTaskBean> = PDFOpenManager.signingTasks

    /** Clears the focus of the widget being edited. */
    fun resetWidgets() {
        // The check makes the call a no-op while a password is still pending.
        if (::readerView.isInitialized) {
            readerView.hideSoftInput()
            readerView.removeAllAnnotFocus()
        }
    }

    fun showToastResId(@StringRes resId: Int) = ToastUtil.showToast(resId)

    /** The pages that the overview drawer lists, each with its fields; the drawer takes them once it is attached. */
    fun showOverviewPages(pages: List<PageWidgetInfo>) {
        // post waits until the drawer has been laid out; before initReader the drawer is null and
        // the pages are dropped.
        rightDrawerView?.run { post { setWidgetInfos(pages) } }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // On OK the open is retried with the returned password, or "" if none; any other
            // result closes the reader.
            PassCodeActivity.TYPE_READER ->
                if (resultCode == Activity.RESULT_OK) openDocument(data?.getStringExtra(PassCodeActivity.EXTRA_PASSWORD) ?: "")
                else finish()
            // A missing signature_id becomes "0", and a missing signPath ends handling; only the
            // guest-sign proxy acts on it.
            REQUEST_GUEST_SIGNATURE -> if (resultCode == Activity.RESULT_OK && data != null) {
                val id = data.getLongExtra("signature_id", 0).toString()
                val path = data.getStringExtra("signPath") ?: return
                (presenter.formToolPresenter as? CreateAndSignFormModeProxy)?.onCreateGuestSign(id, path)
            }
        }
    }

    /**
     * Delivered on the main thread, so views and the presenter are touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage<*>) {
        // A reader still waiting for its file's password has nothing to change.
        if (!::presenter.isInitialized) return
        when (event.key) {
            "addRecipient_signerList" -> {
                @Suppress("UNCHECKED_CAST")
                val signers = ActivityDataHolder.instance.getData("UserList") as? List<SigningTaskBean> ?: return
                // The shared list is refilled rather than replaced, so every holder of it sees the
                // new signers; the toolbar is then refreshed from the same data.
                PDFOpenManager.signingTasks.run { clear(); addAll(signers) }
                toolBarView?.replaceSignerList(signers)
                toolBarView?.refreshAttachPanel()
            }
            "delete_signingTaskBean" -> (event.data as? SigningTaskBean)?.let { onSignerRemoved(it) }
            "add_attach_state" -> toolBarView?.refreshAttachState()
            "upload_attach_done" -> {
                // The presenter marks the uploaded files and closes the reader, but only when the
                // fill was sent with attachments.
                toolBarView?.refreshAttachState()
                presenter.onAttachmentsUploaded()
            }
            "OTP_confirm_code" -> (event.data as? String)?.let { presenter.onOtpCode(it) }
        }
    }

    override fun onBackClicked() = onBackPressed()

    override fun onSignerRemoved(signingTask: SigningTaskBean) {
        // The signer leaves the shared list in every mode. The guest-sign proxy removes their
        // widgets by name, "" when the name is null, and the create-form proxy removes them by the
        // signer.
        PDFOpenManager.signingTasks.remove(signingTask)
        (presenter.formToolPresenter as? CreateAndSignFormModeProxy)?.deleteFormWidgetsForUser(signingTask.name ?: "")
        (presenter.formToolPresenter as? RemoteSignFormModeProxy)?.deleteFieldsOf(signingTask)
    }

    /**
     * In READ_ONLY the presenter has no proxy and ignores the click.
     */
    override fun onCompleteClicked() = presenter.onComplete()

    /** A template's tags, kept by its create-form proxy until the template is saved. */
    override fun onTagClicked() {
        // Tags exist only in create-form mode; the picked tags are written back to the proxy,
        // which launchUpdateTemplate reads when the template is saved.
        val proxy = presenter.formToolPresenter as? RemoteSignFormModeProxy ?: return
        BottomSheetTagSelectFragment().showWithTags(supportFragmentManager, proxy.templateTags) { proxy.templateTags = it }
    }

    override fun onInfoClicked() {
        // The current task may be null here.
        MoreInformationActivity.onToPage(this, PDFOpenManager.currentSignTask)
    }

    override fun onShareClicked() {
        val path = taskFilePath ?: return
        val task = PDFOpenManager.currentSignTask
        // A task is shared through ShareActivity; a plain document is shared as a file.
        if (task != null) startActivity(ShareActivity.createIntent(this, task, path))
        else BrowserUtils.shareFile(this, java.io.File(path))
    }

    override fun onPrintClicked() {
        val path = taskFilePath ?: return
        // The print job is named after PDFOpenManager's file name, or the file name from the path.
        PrintUtils.printFile(this, path, PDFOpenManager.fileName ?: FileUtils.getFileName(path), 0)
    }

    override fun onTopToolClicked() {
        rightDrawerView?.showDrawer()
    }

    // The bottom tools, for the modes that place widgets: each asks the mode's proxy.
    override fun onDocumentTabClicked() {
        // The pairing is fixed here: document tab adds a date, sign tab a profile field, left tool
        // a checkbox, right tool a radio button, add-signature a signature, and text tool a text
        // field. Each call does nothing when there is no proxy.
        presenter.formToolPresenter?.formTool_date()
    }

    override fun onSignTabClicked() {
        presenter.formToolPresenter?.formTool_profile()
    }

    override fun onFormToolLeftClicked() {
        presenter.formToolPresenter?.formTool_checkbox()
    }

    override fun onFormToolRightClicked() {
        presenter.formToolPresenter?.formTool_radiobutton()
    }

    override fun onAddSignatureClicked() {
        presenter.formToolPresenter?.formTool_create()
    }

    override fun onTextToolClicked() {
        presenter.formToolPresenter?.formTool_text()
    }

    /**
     * Saving and changing the review both send the form through onReviewed.
     */
    override fun onSaveOtpTask(otpTaskInfo: OTPTaskInfo) = presenter.onReviewed(otpTaskInfo)

    override fun onChangeOtpTask(otpTaskInfo: OTPTaskInfo) = presenter.onReviewed(otpTaskInfo)

    /** Leaving a form not yet sent (new or a draft) offers to keep it as a draft. */
    override fun onBackPressed() {
        // An open page drawer is closed first and consumes the press.
        if (drawerLayout?.isDrawerOpen(Gravity.RIGHT) == true) drawerLayout?.closeDrawer(Gravity.RIGHT)
        else if (signHereMode == SignHereMode.CREATE_FORM && templateType == TemplateType.NONE && ::presenter.isInitialized && !presenter.isSubmitted
            && (PDFOpenManager.currentSignTask?.let { it.task_id == 0 || it.isDraft } != false)) {
            // The draft offer appears only in CREATE_FORM for a non-template, once the presenter
            // exists and has not submitted. The task must also be absent, unsaved (task_id 0) or a
            // draft; a null task passes through the != false test.
            WarnDialogFragment.showWarning(getString(R.string.reader_save_draft_title), supportFragmentManager,
                getString(R.string.reader_save_draft_message), getString(R.string.reader_save_draft), getString(R.string.reader_discard)) {
                // Keeping runs saveDraft, which sends the form as a draft; discarding just closes
                // the reader.
                if (it) presenter.saveDraft() else finish()
            }
        } else super.onBackPressed()
    }

    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        // After this the presenter's getMvpView answers null.
        if (::presenter.isInitialized) presenter.detachView()
        // The helper holds the document of the reader shown last; another reader may have taken it over.
        if (::readerView.isInitialized && WidgetHelper.getReaderView() === readerView) WidgetHelper.reset()
        // The lateinit checks above keep a reader closed before opening from throwing here.
        super.onDestroy()
    }

    /**
     * The companion's name lets Java callers write SignReaderActivity.Launcher.start.
     */
    companion object Launcher {
        /**
         * Intent extra keys read back in onCreate.
         */
        private const val EXTRA_PATH = "filePath"
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_TEMPLATE_TYPE = "TemplateType"

        /** KtSignEditActivity's request for an in-person signer's signature. */
        const val REQUEST_GUEST_SIGNATURE = 10009

        /** Any unknown or missing name is NONE. */
        fun parseTemplateType(name: String?): TemplateType =
            TemplateType.values().firstOrNull { it.name == name } ?: TemplateType.NONE

        /**
         * The template type travels by name; parseTemplateType turns an unknown name back into
         * NONE.
         */
        fun start(context: Context, filePath: String?, mode: SignHereMode, templateTypeName: String = TemplateType.NONE.name) {
            context.startActivity(Intent(context, SignReaderActivity::class.java).apply {
                putExtra(EXTRA_PATH, filePath)
                putExtra(EXTRA_MODE, mode.name)
                putExtra(EXTRA_TEMPLATE_TYPE, templateTypeName)
            })
        }
    }
}
