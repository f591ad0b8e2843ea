/*
 * Runs the two-step screen that turns a PDF or a set of photos into a signing task or template. A
 * companion `start` overload first sets the shared `openType` and `documentType`, then launches
 * the activity. `onCreate` reads the intent extras and any held signers, then asks the presenter
 * to open the file; only when that succeeds does `initViews` build the UI. In the TASK_THUMBS step
 * the user names the document and reorders or edits its pages. Next then either opens self-signing
 * directly or moves to the TASK_SIGNERS step. From there the document is saved to `sourcePath`,
 * and `sendSigningTask` hands it and the signers to `PDFOpenManager`.
 */
package com.briribex.android.signhere.screen.signingtask.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator.ActivityManager
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.screen.main.camera.CameraActivity
import com.briribex.android.signhere.screen.main.camera.ImageEditActivity
import com.briribex.android.signhere.screen.main.camera.bean.PhotosOverrideBean
import com.briribex.android.signhere.screen.main.fragment.inbox.MainMenuDialogFragment
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity.DocumentType.IMAGE_DOCUMENT
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity.DocumentType.PDF_DOCUMENT
import com.briribex.android.signhere.screen.signingtask.adapter.SigningTaskDocAdapter
import com.briribex.android.signhere.screen.signingtask.bean.ImageItem
import com.briribex.android.signhere.screen.signingtask.bean.SigningTaskBean
import com.briribex.android.signhere.screen.signingtask.presenter.SignTaskDocumentPresenter
import com.briribex.android.signhere.screen.signingtask.widget.SigningTaskTopMenuView
import com.briribex.android.signhere.screen.signingtask.widget.SigningTaskTopView
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity.TemplateType
import com.briribex.android.signhere.screen.signreader.drag.ItemTouchHelpCallback
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.utils.DateUtils
import com.briribex.android.signhere.utils.FileUtils
import com.briribex.android.signhere.utils.Utils
import com.briribex.android.signhere.utils.KeyboardUtils
import com.briribex.android.signhere.utils.PathManager
import com.briribex.android.signhere.utils.ScreenUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.PaddingItemDecoration
import com.briribex.android.signhere.utils.extension.colorByResId
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.sputils.SpManagers
import com.briribex.android.signhere.widget.commondialog.GuidedBubbleDialog
import com.briribex.android.signhere.widget.commondialog.TipDialogFragment
import com.briribex.android.signhere.widget.ToastCustomView
import com.briribex.android.signhere.widget.commonlistener.OnRecyclerItemListener
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

import java.io.File

import kotlinx.android.synthetic.main.activity_signing_task.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import kotlin.math.abs

@Suppress("TooManyFunctions")
class SigningTaskActivity : BaseActivity(), SigningTaskTopView.DocTextChangeCallBack {
    /**
     * Source of the document, read from the intent extras in `onCreate` and passed unchanged to
     * the presenter's `openPDFFile`.
     */
    private var fileUri: Uri? = null
    private var filePath: String? = null
    /**
     * Comes from the intent but is overwritten by the trimmed title when Next is pressed on the
     * thumbs step, so later saves and the reader receive the title the user typed.
     */
    private var fileName: String? = null
    /**
     * Path of the saved PDF, set only in the `savePdfFile` callbacks; `sendSigningTask` and
     * self-signing read it afterwards.
     */
    private var sourcePath: String? = null

    /**
     * Which step is showing; `handleNextClick` and `onBackPressed` both branch on it.
     */
    private var taskMode: SigningTaskTopView.TaskMode = SigningTaskTopView.TaskMode.TASK_THUMBS

    /**
     * Signers prefilled before the UI exists; `initViews` copies them into the signers view after
     * layout.
     */
    private val signers = mutableListOf<SigningTaskBean>()
    private var templateType = SignReaderActivity.TemplateType.NONE

    /**
     * Registered at construction, before `onCreate`; the matching unregister is in `onDestroy`.
     */
    init {
        EventBusUtils.instance.register(this)
    }

    /**
     * Checks the signer list against the rules of the current signing type. Remote signing outside
     * template creation only delegates to the view. Guest signing or template creation also shows
     * a two-second delete-signer toast on failure. Any other combination passes.
     */
    private fun validateSigners(): Boolean {
        return when {
            // Create-template is excluded here, so remote plus create-template falls through to
            // the next branch and gets the toast.
            SigningTaskTopMenuView.getSharedSigningType() == SigningTaskTopMenuView.SigningType.REMOTE_SIGNING && openType != OpenType.CREATE_TEMPLATE_OPEN -> {
                id_signing_addSignsView.validateSigners()
            }
            SigningTaskTopMenuView.getSharedSigningType() == SigningTaskTopMenuView.SigningType.GUEST_SIGNING || openType == OpenType.CREATE_TEMPLATE_OPEN -> {
                id_signing_addSignsView.validateSigners().also { isValid ->
                    if (!isValid) {
                        id_signing_toast_tcv.apply {
                            setMessage(getString(R.string.signer_delete_alert), false)
                            setShowing(true, ToastCustomView.ShowMode.DeleteSigner)
                            hideDelayed(2000L)
                            visibility = View.VISIBLE
                        }
                    }
                }
            }
            else -> true
        }
    }

    /**
     * Called only from the presenter's open-success callback, so every view reference below
     * assumes the document is already loaded.
     */
    private fun initViews() {
        setContentView(R.layout.activity_signing_task)
        id_signing_title.text =
            if (openType == OpenType.CREATE_TEMPLATE_OPEN) {
                getString(R.string.create_task_template)
            } else {
                getString(R.string.signing_choose_signer)
            }

        // Installed from the root down, so touching anywhere outside a text field closes the
        // keyboard and the top menu.
        bindHideKeyboardListener(id_signing_task_root)
        initRecyclerView()
        id_signing_topview.run {
            docTextChangeCallBack = this@SigningTaskActivity
            // The signers step's add buttons and order switch in this header act on the signers view.
            buttonClickCallBack = id_signing_addSignsView
            setDocTitle(
                when (documentType) {
                    PDF_DOCUMENT -> {
                        // Falls back to the presenter's document name when no non-empty name came
                        // with the intent.
                        if (TextUtils.isEmpty(fileName)) getPresenter().getDocumentName() else fileName
                    }
                    else -> {
                        // Image documents get a generated title: the template default name
                        // followed by "01" when creating a template, otherwise the task default
                        // name, a space and today's date formatted as MM-dd.
                        when (openType) {
                            OpenType.CREATE_TEMPLATE_OPEN ->
                                getString(R.string.template_default_name) + "01"
                            else ->
                                getString(R.string.signing_task_default) + " " +
                                    DateUtils.getFormatDateString(System.currentTimeMillis(), "MM-dd")
                        }
                    }
                })
        }
        // Starts each screen on remote signing; the listener keeps the toolbar tip and the signers
        // view's guest mode in step with later choices.
        id_signing_topmenuview.run {
            resetToRemoteSigning()
            listener = {
                when (it) {
                    SigningTaskTopMenuView.SigningType.REMOTE_SIGNING -> {
                        id_signing_toolbar_choose_mode_tv.text = getString(R.string.task_mode_remote_tips)
                        id_signing_addSignsView.setGuestMode(false)
                    }
                    else -> {
                        id_signing_toolbar_choose_mode_tv.text = getString(R.string.task_mode_guest_tips)
                        id_signing_addSignsView.setGuestMode(true)
                    }
                }
            }
        }
        // Self-signing and template creation have no signing-type choice, so the chooser is hidden
        // and its intro bubble is never offered.
        when (openType) {
            OpenType.SIGN_SELF_OPEN, OpenType.CREATE_TEMPLATE_OPEN -> {
                id_signing_toolbar_choose_cl.visibility = View.GONE
            }
            else -> {
                id_signing_toolbar_choose_cl.visibility = View.VISIBLE
                showIntroBubble()
            }
        }
        setOnClickListeners(this, {
            when (it) {
                id_signing_signer_next_btn -> {
                    handleNextClick()
                }
                id_signing_toolbar_back -> {
                    onBackPressed()
                }
                id_signing_toolbar_choose_cl -> {
                    id_signing_topmenuview.run {
                        visibility = View.VISIBLE
                    }
                }
            }
        }, id_signing_signer_next_btn, id_signing_toolbar_back, id_signing_toolbar_choose_cl)
        // Must run before the posted block below, which reads `templateType`.
        updateTemplateType()
        id_signing_addSignsView.run {
            // Posted so the signers view has been laid out before it receives the template type
            // and the prefilled signers.
            post {
                templateType = this@SigningTaskActivity.templateType
                if (this@SigningTaskActivity.signers.isNotEmpty()) {
                    setSigners(this@SigningTaskActivity.signers)
                }
                PDFOpenManager.getInstance().reset()
                // For sign-task templates, a removed signer's details are handed back to
                // `PDFOpenManager`.
                setItemRemoved { _, bean ->
                    bean?.signers?.let {
                        if (openType == OpenType.SIGN_TASK_TEMPLATE_OPEN) {
                            PDFOpenManager.getInstance().applySignerDetail(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the open type to a template type: create-template becomes CREATE, sign-task-template
     * becomes SIGN_TASK, and everything else becomes NONE.
     */
    private fun updateTemplateType() {
        templateType =
            when (openType) {
                OpenType.CREATE_TEMPLATE_OPEN -> TemplateType.CREATE
                OpenType.SIGN_TASK_TEMPLATE_OPEN -> TemplateType.SIGN_TASK
                else -> TemplateType.NONE
            }
    }

    private fun initRecyclerView() {
        id_signing_doc_recycleView.run {
            // Fits as many cards as the screen width allows and centres each card in its column.
            // For example, a 1080 px screen with 320 px cards gives 3 columns of 360 px, and a
            // horizontal padding of (360 − 320) / 2 = 20 px on each side.
            val cardItemWidth = resources.getDimension(R.dimen.sign_media_item_pdf_width)
            val screenWidth = ScreenUtils.getScreenWidth(context)
            val columnCount = (screenWidth / cardItemWidth).toInt()
            layoutManager = GridLayoutManager(context, columnCount)
            val centerXOffset = ((screenWidth / columnCount - cardItemWidth) / 2).toInt()
            addItemDecoration(PaddingItemDecoration(
                top = resources.getDimension(R.dimen.sign_media_item_space).toInt(),
                bottom = resources.getDimension(R.dimen.sign_media_item_space).toInt(),
                left = centerXOffset,
                right = centerXOffset))
            val docAdapter = getDocAdapter()
            // Dragging runs in two stages. `moveItems` only animates each hop, and `onItemMoved`
            // commits the whole move once, from the start position to the final one.
            val itemTouchHelperCallback =
                ItemTouchHelpCallback(
                    moveItems = { srcVH, targetVH ->
                        docAdapter.notifyItemMoved(srcVH.adapterPosition, targetVH.adapterPosition)
                        true
                    },
                    onItemMoved = { fromPosition: Int, toPosition: Int ->
                        if (docAdapter.documentMode) {
                            // In document mode the PDF's own page order is changed; if `movePage`
                            // returns false, only a toast reports it.
                            docAdapter.document?.let {
                                if (!it.movePage(fromPosition, toPosition)) {
                                    ToastUtil.showToast(R.string.move_pdf_page_failed)
                                }
                            }
                        } else {
                            // In image mode the item is reinserted and every item's `position` is
                            // renumbered from 0 to match its new index.
                            docAdapter.items[fromPosition].also { movedItem ->
                                docAdapter.items.removeAt(fromPosition)
                                docAdapter.items.add(toPosition, movedItem)
                                // After the commit, every row between the two positions is
                                // rebound. For example, a move from 1 to 4 refreshes 4 rows
                                // starting at 1.
                                docAdapter.items.forEachIndexed { index, imageItem ->
                                    imageItem.position = index
                                }
                            }
                        }
                        docAdapter.notifyItemRangeChanged(
                            minOf(fromPosition, toPosition),
                            abs(fromPosition - toPosition) + 1
                        )
                    }
                )
            // items of view type 4369 cannot be dropped on
            itemTouchHelperCallback.setDropOverFilter {
                it.itemViewType != 4369
            }
            val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
            // Sign-task templates keep a fixed page order, so they get no drag support and their
            // delete buttons are hidden.
            if (openType != OpenType.SIGN_TASK_TEMPLATE_OPEN) {
                itemTouchHelper.attachToRecyclerView(this)
                addOnItemTouchListener(
                    OnRecyclerItemListener(context).apply {
                        // A long press starts a drag only on `DocManagerHolderView` rows; other
                        // view holders ignore it.
                        longPressListener = { viewHolder, _ ->
                            (viewHolder as? SigningTaskDocAdapter.DocManagerHolderView)?.let {
                                itemTouchHelper.startDrag(it)
                            }
                        }
                    }
                )
            } else {
                docAdapter.setDeleteVisible(false)
            }
            adapter = docAdapter
        }
    }

    /**
     * Acts on the current step. Signers: the document is saved only when signers exist and pass
     * validation, and sending happens in the save callback. Thumbs: the title must be non-empty
     * before anything proceeds.
     */
    private fun handleNextClick() {
        KeyboardUtils.hideKeyboard(window.decorView)

        when (taskMode) {
            SigningTaskTopView.TaskMode.TASK_SIGNERS -> {
                if (id_signing_addSignsView.getSigners().isNotEmpty() && validateSigners()) {
                    val baseName = FileUtils.getValidName(FileUtils.getFileNameNoExtension(fileName))
                    // Saving is asynchronous; `sourcePath` must be set before `sendSigningTask`
                    // runs, which is why both happen inside the callback.
                    getPresenter().savePdfFile(baseName, documentType == PDF_DOCUMENT, getDocAdapter().items) { path ->
                        sourcePath = path
                        sendSigningTask()
                    }
                }
            }
            SigningTaskTopView.TaskMode.TASK_THUMBS -> {
                // The title is trimmed, so a title of only spaces counts as empty and stops here
                // with a toast.
                val title = id_signing_topview?.getDocTitle()?.trim()
                if (title.isNullOrEmpty()) {
                    ToastUtil.showToast(R.string.signing_task_title_empty)
                } else {
                    fileName = title
                    val isPdfDocument = documentType == PDF_DOCUMENT
                    // An image document whose adapter holds exactly one item is refused with the
                    // template alert; PDFs and any other item count continue.
                    if (isPdfDocument || getDocAdapter().itemCount != 1) {
                        // Only self-signing skips the signers step: it saves, opens the reader on
                        // the saved file and closes this screen.
                        if (openType != OpenType.SIGN_SELF_OPEN) {
                            showSignersPage()
                        } else {
                            val baseName = FileUtils.getValidName(FileUtils.getFileNameNoExtension(fileName))
                            getPresenter().savePdfFile(baseName, isPdfDocument, getDocAdapter().items) { path ->
                                sourcePath = path
                                PDFOpenManager.getInstance().openSelfSigning(this, sourcePath, getFileName())
                                finish()
                            }
                        }
                    } else {
                        ToastUtil.showToast(R.string.create_task_template_alert)
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Shows the signing-mode guide bubble under the mode tip at most once; the flag is saved as
     * soon as the bubble is shown, whether or not the user reads it.
     */
    private fun showIntroBubble() {
        if (!isIntroShown()) {
            GuidedBubbleDialog(this).run {
                val contentView = LayoutInflater.from(this@SigningTaskActivity).inflate(R.layout.signing_task_remote_guest_introduce_layout, null)
                setContent(contentView)
                setAnchorView(this@SigningTaskActivity.id_signing_toolbar_choose_mode_tv)
                position = GuidedBubbleDialog.Position.BOTTOM
                show()
            }
            saveIntroShown(true)
        }
    }

    /**
     * Opens the document through the presenter and passes the same password on to the adapter's
     * `unlock`. On success the views are built; on failure a toast is shown and the activity
     * finishes. A password returned under REQUEST_PASSCODE_TASK re-enters this method.
     */
    @Suppress("LongMethod")
    private fun openPdfFile(pwd: String? = null) {
        getPresenter().openPDFFile(
            filePath,
            fileUri,
            documentType == PDF_DOCUMENT,
            successCallback = {
                initViews()
                getDocAdapter().unlock(pwd)
            },
            failedCallback = {
                ToastUtil.showToast(R.string.signing_task_open_pdf_failed)
                finish()
            },
            password = pwd
        )
    }

    /**
     * Sends the current images to the camera screen, leaving out entries whose path equals the
     * adapter's `headerTag`.
     */
    fun openCameraWithImages() {
        val filteredList = getDocAdapter().items.filter { it.filePath != getDocAdapter().headerTag }
        CameraActivity.toPageWithData(this@SigningTaskActivity, false, filteredList, openType.name)
    }

    /**
     * Lets the user pick up to 9 images. The result arrives in `onActivityResult` under request
     * code 1002.
     */
    fun openImagePicker() {
        Matisse.from(this@SigningTaskActivity)
            .choose(MimeType.ofImage())
            .countable(true)
            .maxSelectable(9)
            .restrictOrientation(1)
            .thumbnailScale(0.8f)
            .autoHideToolbarOnSingleTap(true)
            .gridExpectedSize(resources.getDimension(R.dimen.sign_grid_expected_size).toInt())
            .theme(R.style.Matisse_Dracula)
            .imageEngine(com.zhihu.matisse.engine.impl.GlideEngine())
            .forResult(1002)
    }

    /**
     * Only restyles Next; `handleNextClick` still checks the title itself.
     */
    override fun onTitleEmptyChanged(isEmpty: Boolean) {
        setNextButtonStyle(!isEmpty)
    }

    /**
     * Replaces the adapter's items with the photos that have a non-empty path, numbered from 1 in
     * their list order.
     */
    fun updateImages(photos: List<PhotosOverrideBean>) {
        photos.filter { !TextUtils.isEmpty(it.path) }
            .mapIndexed { index, bean -> ImageItem(index + 1, bean.path) }
            .let {
                getDocAdapter().items = it as MutableList<ImageItem>
            }
        setNextButtonStyle(true)
    }

    /**
     * Each `when` block below is checked in turn, so more than one can act. An early `return` from
     * a failed validation skips the rest, including the final `finishActivities` call.
     */
    private fun sendSigningTask() {
        val list = id_signing_addSignsView.getSigners()
        when {
            // Plain remote signing, outside both template modes, opens the reader with the NONE
            // template name.
            SigningTaskTopMenuView.getSharedSigningType() == SigningTaskTopMenuView.SigningType.REMOTE_SIGNING && openType != OpenType.CREATE_TEMPLATE_OPEN && openType != OpenType.SIGN_TASK_TEMPLATE_OPEN -> {
                if (!id_signing_addSignsView.validateSigners()) return
                PDFOpenManager.getInstance().openRemoteSigning(this@SigningTaskActivity, sourcePath, list, id_signing_addSignsView.isOpenOrder(), TemplateType.NONE.name, fileName)
            }
        }

        when {
            SigningTaskTopMenuView.getSharedSigningType() == SigningTaskTopMenuView.SigningType.REMOTE_SIGNING && openType == OpenType.SIGN_TASK_TEMPLATE_OPEN -> {
                if (!id_signing_addSignsView.validateSigners()) return
                // Nothing opens if no saved path was produced.
                sourcePath?.let {
                    PDFOpenManager.getInstance().openSignTaskTemplate(
                        this@SigningTaskActivity,
                        it,
                        list,
                        id_signing_addSignsView.isOpenOrder(),
                        fileName
                    )
                }
            }
        }

        when {
            // Guest signing and template creation share a validation that shows the delete-signer
            // toast and stops on failure.
            SigningTaskTopMenuView.getSharedSigningType() == SigningTaskTopMenuView.SigningType.GUEST_SIGNING || openType == OpenType.CREATE_TEMPLATE_OPEN -> {
                if (!id_signing_addSignsView.validateSigners()) {
                    id_signing_toast_tcv.run {
                        setMessage(getString(R.string.signer_delete_alert), false)
                        setShowing(true, ToastCustomView.ShowMode.DeleteSigner)
                        hideDelayed(2000L)
                        visibility = View.VISIBLE
                    }
                    return
                }
            }
        }

        when {
            // Tells guest signing whether it comes from a sign-task template.
            SigningTaskTopMenuView.getSharedSigningType() == SigningTaskTopMenuView.SigningType.GUEST_SIGNING ->
                PDFOpenManager.getInstance().openGuestSigning(this@SigningTaskActivity, sourcePath, list, id_signing_addSignsView.isOpenOrder(), openType == OpenType.SIGN_TASK_TEMPLATE_OPEN, fileName)
        }

        when {
            // Template creation also opens through `openRemoteSigning`, marked with the CREATE
            // template name.
            openType == OpenType.CREATE_TEMPLATE_OPEN -> PDFOpenManager.getInstance().openRemoteSigning(this@SigningTaskActivity, sourcePath, list, id_signing_addSignsView.isOpenOrder(), TemplateType.CREATE.name, fileName)
        }
        // Closes the camera screen and this screen once the reader has been opened.
        ActivityManager.finishActivities(CameraActivity::class.java, SigningTaskActivity::class.java)
    }

    /**
     * Walks the view tree recursively. Each view that is not an `EditText` gets a touch listener
     * that hides the keyboard and the top menu.
     */
    private fun bindHideKeyboardListener(view: View) {
        if (view !is EditText) {
            view.setOnTouchListener { _, _ ->
                KeyboardUtils.hideKeyboard(id_signing_topview)
                id_signing_topmenuview.run {
                    visibility = View.GONE
                }
                // Returning false leaves the touch unconsumed, so the view's normal handling still
                // runs.
                return@setOnTouchListener false
            }
        }
        // The recursion skips a RecyclerView's children; the RecyclerView itself still gets the
        // listener.
        if (view is ViewGroup) {
            when (view) {
                !is RecyclerView -> {
                    for (i in 0 until view.childCount) {
                        val innerView = view.getChildAt(i)
                        bindHideKeyboardListener(innerView)
                    }
                }
            }
        }
    }

    @Suppress("LongMethod")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results of any request are ignored.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // The picked contact's URI is given to the signers view, which reads it through the
            // content resolver.
            1003 -> data?.data?.let {
                id_signing_addSignsView?.addSignersFromContacts(contentResolver, it)
            }
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.taskEvents.IMAGE_EDITED)
                data?.let {
                    // The crop result intent is passed on unchanged to the image editor.
                    ImageEditActivity.startEditActivity(this, it, 21846)
                }
            }
            1002 -> {
                data?.let { intent ->
                    getDocAdapter().run {
                        // Picked images are appended after the existing ones, with positions
                        // continuing from the current size. For example, 3 items plus 2 picks
                        // gives positions 3 and 4.
                        Matisse.obtainPathResult(intent).mapIndexed { index, pathAtIndex -> ImageItem(items.size + index, pathAtIndex) }
                            .let {
                                items.addAll(it)
                                notifyDataSetChanged()
                            }
                    }
                    setNextButtonStyle(true)
                }
            }
            SignTaskDocumentPresenter.REQUEST_PASSCODE_TASK -> {
                data?.getStringExtra("password")?.let {
                    openPdfFile(it)
                }
            }
        }
    }

    /**
     * Asks for confirmation before removing the item at `position`. The message names images for
     * image documents and PDF pages otherwise.
     */
    private fun openRemoveImageDialog(position: Int) {
        val title = ""
        val imagesMsg = getString(R.string.image_delete_alert)
        val pdfMsg = getString(R.string.pdf_page_delete_alert)
        val message = when (documentType) {
            IMAGE_DOCUMENT -> imagesMsg
            else -> pdfMsg
        }
        val cancel = getString(R.string.cancel)
        val deleteStr = ""
        TipDialogFragment(title, message, cancel, deleteStr) {
            if (it) {
                getDocAdapter().removeItem(position)
            }
        }.showTip(supportFragmentManager)
    }

    /**
     * Chosen by the caller of `start` and stored in the companion, it controls the title, step
     * flow, signer setup and which reader mode is opened.
     */
    enum class OpenType {
        SIGN_SELF_OPEN,
        CREATE_TEMPLATE_OPEN,
        SIGN_OTHER_OPEN,
        SIGN_TASK_TEMPLATE_OPEN,
    }

    enum class DocumentType {
        PDF_DOCUMENT,
        IMAGE_DOCUMENT
    }

    /**
     * Holds launch state for every instance: `openType` and `documentType` are set by `start` and
     * read later by the new activity, so the most recent `start` call wins.
     */
    @Suppress("unused")
    companion object SigningTaskLauncher {
        var openType: OpenType = OpenType.SIGN_SELF_OPEN

        var documentType: DocumentType = IMAGE_DOCUMENT

        /**
         * Matches the exact enum names; any other string, including an unknown one, becomes
         * SIGN_OTHER_OPEN.
         */
        fun parseOpenType(type: String): OpenType {
            return when {
                type == OpenType.SIGN_SELF_OPEN.name ->
                    OpenType.SIGN_SELF_OPEN
                type == OpenType.CREATE_TEMPLATE_OPEN.name ->
                    OpenType.CREATE_TEMPLATE_OPEN
                type == OpenType.SIGN_TASK_TEMPLATE_OPEN.name ->
                    OpenType.SIGN_TASK_TEMPLATE_OPEN
                else ->
                    OpenType.SIGN_OTHER_OPEN
            }
        }

        /**
         * Each `start` overload sets the shared types before launching. NEW_TASK lets the call
         * come from a context that is not an Activity.
         */
        fun start(context: Context, filePath: String?, open: OpenType) {
            documentType = PDF_DOCUMENT
            openType = open
            context.run {
                Intent(this, SigningTaskActivity::class.java).run {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("filePath", filePath)
                    startActivity(this)
                }
            }
        }

        fun start(context: Context, fileUri: Uri?, open: OpenType) {
            documentType = PDF_DOCUMENT
            openType = open
            context.run {
                Intent(this, SigningTaskActivity::class.java).run {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("fileUri", fileUri)
                    startActivity(this)
                }
            }
        }

        /**
         * The signers travel through `ActivityDataHolder` under "signers" instead of the intent,
         * and `onCreate` reads them back.
         */
        fun start(context: Context, filePath: String?, list: List<SigningTaskBean>?, open: OpenType, fileName: String) {
            documentType = PDF_DOCUMENT
            openType = open
            context.run {
                Intent(this, SigningTaskActivity::class.java).run {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("filePath", filePath)
                    putExtra("fileName", fileName)
                    ActivityDataHolder.instance.put("signers", list)
                    startActivity(this)
                }
            }
        }

        /**
         * The only overload that marks the document as images; the photo list is held under
         * "PhotosOverrideBeanList" and read when the adapter is first built.
         */
        fun start(context: Context, list: List<PhotosOverrideBean>?, open: OpenType) {
            documentType = IMAGE_DOCUMENT
            openType = open
            ActivityDataHolder.instance.run {
                put("PhotosOverrideBeanList", list)
            }
            context.run {
                Intent(this, SigningTaskActivity::class.java).run {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(this)
                }
            }
        }
    }

    /**
     * Switches to the signers step: the thumbnail area is hidden, the app bar is expanded and the
     * signers view is shown after layout. Next is styled by whether signers exist.
     */
    private fun showSignersPage() {
        taskMode = SigningTaskTopView.TaskMode.TASK_SIGNERS
        id_signing_topview.setTaskMode(taskMode)
        id_signing_topview_abl.setExpanded(true)
        id_signing_topview_cl.visibility = View.GONE
        id_signing_addSignsView.run {
            post {
                visibility = View.VISIBLE
                setNextButtonStyle(signers.isNotEmpty())
            }
        }
        val eventTask = PDFOpenManager.getInstance().getSignTask()
        // The order switch follows the sign task held by `PDFOpenManager` and is off when there is
        // none. It is set after layout and pushed to the signers view so both agree.
        val hasOrder = eventTask?.has_order ?: false
        id_signing_topview.findViewById<Switch>(R.id.id_sign_by_order_switch).run {
            post {
                isChecked = hasOrder
                id_signing_addSignsView.onOrderChanged(
                    hasOrder
                )
            }
        }
    }

    /**
     * Changes only the fill and text colours; the button stays clickable either way.
     */
    private fun setNextButtonStyle(isNextEnabled: Boolean) {
        id_signing_signer_next_btn.run {
            val fillDisabledColor = this.colorByResId(R.color.gray_cccccc_20_less)
            val fillEnabledColor = this.colorByResId(R.color.colorPrimary)
            val textDisabledColor = this.colorByResId(R.color.gray_cccccc_50_less)
            val textEnabledColor = Color.WHITE
            setFillColor(
                when {
                    isNextEnabled -> fillEnabledColor
                    else -> fillDisabledColor
                }
            )
            setTextColor(
                when {
                    isNextEnabled -> textEnabledColor
                    else -> textDisabledColor
                }
            )
            refresh()
        }
    }

    /**
     * Remembers which image is being cropped and filtered between the start and end events. Until
     * a start event arrives it is NO_POSITION, so an end event finds no item and does nothing.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    /**
     * Delivered on the main thread, so these handlers can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage<*>) {
        when (event.key) {
            "filter_image_task_start" -> {
                selectedPosition = event.data as Int
                getDocAdapter().items.getOrNull(selectedPosition)?.run {
                    FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.taskEvents.CROP_STARTED)
                    // Crops the item's file through a shareable URI. The result is written as PNG
                    // to the crop cache file and returns through `onActivityResult`.
                    CropImage.activity(
                        PathManager
                            .getInstance()
                            .getShareUriBySystem(applicationContext, File(filePath)))
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                        .setOutputUri(Uri.fromFile(PathManager.getInstance().getCropCacheFile()))
                        .setFixAspectRatio(false)
                        .start(this@SigningTaskActivity)
                }
            }
            "filter_image_task_end" -> {
                getDocAdapter().items.getOrNull(selectedPosition)?.run {
                    FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.taskEvents.FILTER_ENDED)
                    // The filtered image's path replaces the item's path, and only that row is
                    // rebound.
                    filePath = event.data as String
                    getDocAdapter().notifyItemChanged(selectedPosition)
                }
            }
            "selected_photos_or_camera_browse" -> {
                // Opens the add-picture menu, telling it whether this is self-signing.
                MainMenuDialogFragment.newSendModeInstance(getString(R.string.add_picture_task),
                    openType == OpenType.SIGN_SELF_OPEN,
                    true).show(supportFragmentManager)
            }
            "remove_task_image" -> {
                openRemoveImageDialog(event.data as Int)
            }
            "SignerDelete" -> {
                // Restyles Next from the Boolean carried by the signer-delete event.
                setNextButtonStyle(isNextEnabled = (event.data as Boolean))
            }
        }
    }

    /**
     * Reads and writes the flag that keeps the intro bubble to a single showing.
     */
    fun isIntroShown(): Boolean {
        return SpManagers.getInstance().getBoolean2(key = "mode_introduce_")
    }

    fun saveIntroShown(isShown: Boolean) {
        SpManagers.getInstance().put(key = "mode_introduce_", value = isShown)
    }

    /**
     * Back from the signers step returns to thumbnails with Next styled enabled. Back from
     * thumbnails releases the presenter first and then leaves.
     */
    override fun onBackPressed() {
        when (taskMode) {
            SigningTaskTopView.TaskMode.TASK_SIGNERS -> {
                taskMode = SigningTaskTopView.TaskMode.TASK_THUMBS
                id_signing_topview.setTaskMode(taskMode)
                id_signing_addSignsView.visibility = View.GONE
                id_signing_topview_cl.visibility = View.VISIBLE
                id_signing_topview_abl.setExpanded(true)
                setNextButtonStyle(isNextEnabled = true)
            }
            else -> {
                getPresenter().onDestroy()
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any failure while reading the extras or casting the held signers is swallowed. Fields
        // read before the failure keep their values, and the rest stay null.
        runCatching {
            intent?.run {
                filePath = getStringExtra("filePath")
                fileUri = getParcelableExtra("fileUri")
                fileName = getStringExtra("fileName")
            }
            ActivityDataHolder.instance.getData("signers")?.run {
                signers.clear()
                signers.addAll(this as MutableList<SigningTaskBean>)
            }
        }

        // For remote sign-task templates, each prefilled signer takes the detail entry at its own
        // index from the held sign task, or null when there is no task.
        if (SigningTaskTopMenuView.getSharedSigningType() == SigningTaskTopMenuView.SigningType.REMOTE_SIGNING &&
            openType == OpenType.SIGN_TASK_TEMPLATE_OPEN
        ) {
            signers.forEachIndexed { index, signTaskBean ->
                PDFOpenManager.getInstance().run {
                    val detail = getSignTask()?.detail
                    signTaskBean.signers = detail?.get(index)
                }
            }
        }

        // Template creation always starts from two fixed signers, manual and auto policy, using
        // the first two signer colours. Self and other signing discard any prefilled signers.
        when (openType) {
            OpenType.CREATE_TEMPLATE_OPEN -> {
                signers.clear()
                signers.add(SigningTaskBean(0, "", getString(R.string.Task_Permission_Sign_Policy_Manual), Utils.SignerColors[0]))
                signers.add(SigningTaskBean(1, "", getString(R.string.Task_Permission_Sign_Policy_Auto), Utils.SignerColors[1]))
            }
            OpenType.SIGN_SELF_OPEN, OpenType.SIGN_OTHER_OPEN -> {
                signers.clear()
            }
            else -> {
            }
        }
        // Opening starts without a password; the views are built only in its success callback.
        openPdfFile(null)
    }

    fun getFileName() = fileName

    /**
     * Created on first use. For PDFs the presenter supplies the pages. Otherwise the list comes
     * from the held photos, numbered from 0, or is empty if none were held.
     * Its JVM getter is renamed so that it does not clash with getDocAdapter().
     */
    @get:JvmName("lazyDocAdapter")
    private val docAdapter by lazy {
        // `documentType` is read once, on first access, so it must already be set by `start`. A
        // later change to it does not rebuild the adapter.
        when (documentType) {
            PDF_DOCUMENT -> SigningTaskDocAdapter(getPresenter())
            else -> ArrayList<ImageItem>(
                ActivityDataHolder.instance.getData("PhotosOverrideBeanList")
                    .let {
                        it as List<PhotosOverrideBean>?
                    }
                    ?.mapIndexed { index, photosOverrideBean -> ImageItem(index, photosOverrideBean.path) }
                    ?.toMutableList() ?: mutableListOf()
            ).let {
                SigningTaskDocAdapter(it, this)
            }
        }
    }

    /**
     * The first call creates the presenter lazily, bound to this activity.
     */
    private fun getPresenter(): SignTaskDocumentPresenter {
        return presenter
    }

    private fun getDocAdapter(): SigningTaskDocAdapter {
        return docAdapter
    }

    override fun onDestroy() {
        // The held photo list is dropped only when the activity is really finishing, so a
        // recreated instance can still read it.
        if (isFinishing) ActivityDataHolder.instance.remove("PhotosOverrideBeanList")
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    /**
     * Built on first use, which `onCreate` triggers through `openPdfFile`; the getter is renamed
     * to avoid clashing with `getPresenter()`.
     */
    @get:JvmName("lazyPresenter")
    private val presenter by lazy { SignTaskDocumentPresenter(this) }
}
