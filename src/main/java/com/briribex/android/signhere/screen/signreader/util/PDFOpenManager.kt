package com.briribex.android.signhere.screen.signreader.util

import android.app.Activity
import android.content.Context
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.responses.ReceiveAttach
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.screen.main.DownloadActivity
import com.briribex.android.signhere.net.responses.SignerBean
import com.briribex.android.signhere.screen.signingtask.activity.SigningTaskActivity
import com.briribex.android.signhere.screen.signingtask.bean.SigningTaskBean
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity
import com.briribex.android.signhere.screen.signreader.activity.SignReaderActivity.TemplateType
import com.briribex.android.signhere.screen.template.bean.AttachBean
import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.android.signhere.sdkwrapper.saveAs
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.FileUtils
import com.briribex.android.signhere.utils.Utils
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.sdkwrapper.SignHereMode
import java.io.File

object PDFOpenManager {

    /** The single instance, for the callers that reach it as `getInstance()`. */
    @JvmStatic
    fun getInstance(): PDFOpenManager = this

    /** The file picked to open next; the home menus clear it before a new pick. */
    private var pendingFile: File? = null

    fun setPendingFile(file: File?) {
        pendingFile = file
    }

    /** The signing session that the reader opens: the document, its name, signers and order. */
    var filePath: String? = null
    var fileName: String? = null
    val signingTasks = mutableListOf<SigningTaskBean>()

    /** Whether the signers sign one after another, in the order of [signingTasks]. */
    var isSortAscending = false

    /** The task or template the session was opened from; null for a new document. */
    var currentSignTask: SignTaskBean? = null

    fun getSignTask(): SignTaskBean? = currentSignTask

    /** The file of a sign task made from a template, which a sent form uploads in place of the open document. */
    var signTaskFilePath: String? = null

    /** Whether signers must give a one-time password; a form or template sends it. */
    var isOtpEnabled = false

    /** The attachments the open task asks its signer for, and how many of them are required. */
    val attachList = mutableListOf<AttachBean>()
    var attachCount = 0

    /** The attachments added in this session (a file picked for them), which the plan's attachment limit counts. */
    val attachments: List<AttachBean> get() = (attachList + extAttachMap.values.flatten()).filter { it.hasContent() }

    /** In-person signing: each signer's requested attachments, their number, and the files each added. */
    val attachListMap = mutableMapOf<String, MutableList<AttachBean>>()
    val attachNumberMap = mutableMapOf<String, Int>()
    val extAttachMap = mutableMapOf<String, MutableList<AttachBean>>()
    val guestAttachmentMap = mutableMapOf<String, MutableList<AttachBean>>()

    /** The attachments a form being created asks its signers for. */
    val receiveAttachList = mutableListOf<ReceiveAttach>()

    fun setOpenOrder(isOpen: Boolean) {
        isSortAscending = isOpen
    }

    fun reset() {
        filePath = null
        fileName = null
        signingTasks.clear()
        isSortAscending = false
        signTaskFilePath = null
        isOtpEnabled = false
        attachList.clear()
        attachCount = 0
        attachListMap.clear()
        attachNumberMap.clear()
        extAttachMap.clear()
        guestAttachmentMap.clear()
        receiveAttachList.clear()
    }

    /** A signer removed from a template's task gives up its place in the template's detail. */
    fun applySignerDetail(signer: SignerBean) {
        currentSignTask?.run { detail = detail?.filter { it !== signer } }
    }

    fun openSelfSigning(act: Activity, path: String?, name: String?) {
        open(act, path, name, listOf(), false, SignHereMode.SELF_SIGN, TemplateType.NONE.name)
    }

    fun openRemoteSigning(
        act: Activity,
        path: String?,
        list: List<SigningTaskBean>,
        order: Boolean,
        templateTypeName: String,
        name: String?,
    ) {
        currentSignTask = null
        open(act, path, name, list, order, SignHereMode.CREATE_FORM, templateTypeName)
    }

    /** A task made from the template kept in [currentSignTask]: its file is the one the task is sent with. */
    fun openSignTaskTemplate(act: Activity, path: String, list: List<SigningTaskBean>, order: Boolean, name: String?) {
        signTaskFilePath = path
        open(act, path, name, list, order, SignHereMode.CREATE_FORM, TemplateType.SIGN_TASK.name)
    }

    fun openGuestSigning(
        act: Activity,
        path: String?,
        list: List<SigningTaskBean>,
        order: Boolean,
        isTemplate: Boolean,
        name: String?,
    ) {
        val templateType = if (isTemplate) TemplateType.SIGN_TASK else TemplateType.NONE
        // From a template, each signer (in the order of its roles) is asked for the attachments of that role.
        attachListMap.clear(); attachNumberMap.clear(); extAttachMap.clear(); guestAttachmentMap.clear()
        if (isTemplate) list.forEachIndexed { i, signer ->
            val name = signer.name ?: ""
            val asked = currentSignTask?.stages?.getOrNull(i)?.attachment_setting.orEmpty()
                .mapIndexed { j, it -> AttachBean(j, it.file_name ?: "", it.force, it.file_name ?: "", name) }.toMutableList()
            attachListMap[name] = asked
            extAttachMap[name] = asked
            attachNumberMap[name] = asked.size
        }
        open(act, path, name, list, order, SignHereMode.GUEST_SIGN, templateType.name)
    }

    private fun open(
        act: Activity,
        path: String?,
        name: String?,
        list: List<SigningTaskBean>,
        order: Boolean,
        mode: SignHereMode,
        templateTypeName: String,
    ) {
        filePath = path
        fileName = name
        signingTasks.clear()
        signingTasks.addAll(list)
        isSortAscending = order
        SignReaderActivity.start(act, path, mode, templateTypeName)
    }

    fun openSignTask(context: Context, filePath: String, widgetFields: List<WidgetField>): File {
        val file = File(filePath)
        val path = file.canonicalPath
        // Null means the document could not be opened, saved or have its settings imported.
        val importFieldFile = importTaskFieldSettings(context, path, widgetFields)
        if (importFieldFile != null && importFieldFile.exists()) {
            return importFieldFile
        } else {
            // On failure the source file is deleted before the error is thrown, so callers cannot
            // reopen a half-imported file.
            file.delete()
            throw Throwable(context.getString(R.string.error_tip))
        }
    }

    private fun importTaskFieldSettings(
        context: Context,
        filePath: String,
        widgetFields: List<WidgetField>,
    ): File? {
        return importFieldSettings(context, filePath) { document ->
            WidgetHelper.importFieldSettings(document, widgetFields)
            true
        }
    }

    /**
     * @return 成功時回傳檔案, 失敗時回傳 null
     */
    private fun importFieldSettings(
        context: Context,
        filePath: String,
        importFieldSettings: (document: KMPDFDocument) -> Boolean,
    ): File? {
        return runCatching {
            var isSuccess = false
            val file = File(filePath)
            val document = KMPDFDocument(context)
            // If open fails, isSuccess stays false, but the save or close below still runs.
            val error = document.open(file.canonicalPath)
            if (error == KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorSuccess) {
                isSuccess = importFieldSettings(document)
            }
            // If an in-place save throws, the document is written to a "_tmp" sibling. The
            // original is then deleted and the copy renamed over it, keeping the same path.
            try {
                document.save()
                document.close()
            } catch (throwable: Throwable) {
                val reNamePath = "${file.absolutePath}_tmp"
                document.saveAs(reNamePath)
                document.close()
                file.delete()
                File(reNamePath).renameTo(File(file.absolutePath))
            }
            isSuccess
        }.getOrNull()?.let { isSuccess ->
            when (isSuccess) {
                true -> File(filePath)
                false -> null
            }
        }
    }

    /** The task last asked to open, and whether it opens for signing (true) or read only. */
    var pendingTask: Pair<SignTaskBean, Boolean>? = null
        private set

    /**
     * Opens a task from the lists and the task page: DownloadActivity fetches its file, then
     * calls [openFile]. A template (no task id) is fetched the same way, then [openTemplate]
     * opens it to be edited (isEdit) or to send a task from it.
     */
    fun openTask(context: Context, signTask: SignTaskBean, isEdit: Boolean) {
        pendingTask = signTask to isEdit
        if (signTask.task_id != 0) DownloadActivity.openShared(context, signTask, false)
        else if (signTask.template_id != 0) DownloadActivity.openTemplate(context, isEdit, signTask)
    }

    /**
     * Opens the task's file that DownloadActivity fetched, for signing if the task was asked so; a
     * draft opens to be edited and sent, with its signers.
     */
    fun openFile(act: Activity, signTask: SignTaskBean, isEdit: Boolean) {
        val edit = isEdit || pendingTask?.let { it.first.task_id == signTask.task_id && it.second } == true
        currentSignTask = signTask
        val file = downloadedFile(act, signTask.task_id.toString(), FileUtils.getFileNameTemp(signTask.file_name))
        if (edit && signTask.isDraft) {
            open(act, file?.canonicalPath, signTask.file_name, stageSigners(signTask), signTask.has_order, SignHereMode.CREATE_FORM, TemplateType.NONE.name)
            return
        }
        // Only a task waiting for this member's signature is filled; a finished one opens read only.
        val mode = if (edit && signTask.isWaitingForMe) SignHereMode.FILL_FORM else SignHereMode.READ_ONLY
        // The attachments that the member's stage asks for, each named by its request; the reader asks for them (ADD_SIGN).
        val email = SpUtils.instance.memberInfo?.email
        val asked = signTask.stages.orEmpty().firstOrNull { mode == SignHereMode.FILL_FORM && it.email.equals(email, true) }?.attachment_setting.orEmpty()
        attachList.clear()
        asked.forEachIndexed { i, it -> attachList += AttachBean(i, it.file_name ?: "", it.force, it.file_name ?: "") }
        attachCount = attachList.size
        open(act, file?.canonicalPath, signTask.file_name, listOf(), false, mode, TemplateType.NONE.name)
    }

    /**
     * Opens the template that DownloadActivity fetched: in the reader to update it, or on the
     * signers page with its roles to send a task from it.
     */
    fun openTemplate(act: Activity, template: SignTaskBean, isUpdate: Boolean) {
        currentSignTask = template
        // The attachments that the template asks its signers for, as the reader's request list shows them.
        receiveAttachList.clear()
        template.stages?.firstOrNull()?.attachment_setting.orEmpty().forEach { receiveAttachList += ReceiveAttach("", it.file_name, it.force) }
        val file = downloadedFile(act, template.template_id.toString(), FileUtils.getFileNameTemp(template.file_name))
        if (isUpdate) {
            open(act, file?.canonicalPath, template.file_name, stageSigners(template), template.has_order, SignHereMode.CREATE_FORM, TemplateType.UPDATE.name)
        } else {
            SigningTaskActivity.start(act, file?.canonicalPath, stageSigners(template), SigningTaskActivity.OpenType.SIGN_TASK_TEMPLATE_OPEN, template.file_name ?: "")
        }
    }

    /** The signers of a draft's or template's stages, in order, each in the colour of their place. */
    private fun stageSigners(task: SignTaskBean): List<SigningTaskBean> = task.stages.orEmpty().mapIndexed { i, stage ->
        SigningTaskBean(i, stage.email ?: "", stage.name, Utils.SignerColors[i % Utils.SignerColors.size])
    }

    /** Shows the attachment that DownloadActivity fetched: a PDF in the reader, read only; another file in the system's viewer. */
    fun openDocument(act: Activity, attachmentTask: SignTaskBean) {
        val file = downloadedFile(act, attachmentTask.task_id.toString(), FileUtils.getFileName(attachmentTask.file_name)) ?: return
        if (FileUtils.getFileFormat(file.name) == "pdf") SignReaderActivity.start(act, file.canonicalPath, SignHereMode.READ_ONLY, TemplateType.ATTACH.name)
        else BrowserUtils.openFile(act, file)
    }

    /** The newest file [name] that PathManager's download folders hold for [root] (a task or template id). */
    private fun downloadedFile(context: Context, root: String, name: String): File? =
        File(context.filesDir, "Download").walkTopDown()
            .filter { f -> f.isFile && f.name == name && generateSequence(f.parentFile) { it.parentFile }.take(2).any { it.name == root } }
            .maxByOrNull { it.lastModified() }

    /** Opens the task again, from the task page's menu. */
    fun reopenTask(context: Context, signTask: SignTaskBean, isEdit: Boolean) = openTask(context, signTask, isEdit)
}
