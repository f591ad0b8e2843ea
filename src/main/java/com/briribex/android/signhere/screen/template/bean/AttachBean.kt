package com.briribex.android.signhere.screen.template.bean

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import androidx.documentfile.provider.DocumentFile
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.net.responses.UploadInfoBean
import com.briribex.android.signhere.utils.FileUtils
import com.briribex.android.signhere.utils.UriFileCopier
import java.io.File

/**
 * 必填附件
 */
class AttachBean : Comparable<AttachBean> {

    /**
     * -1 means no place in the form yet.
     */
    var position: Int = -1 //附件在 form 中的位置
    var name: String = "" // 附件名称
    var mandatory: Boolean = true // 是否是必填附件
    var text: String = ""
    var available = true // 是否可用

    /** 本地文件路径 */
    var filePath = ""
    var attachmentId: String = ""
    var signerName: String = ""
    var uri: Uri? = null // 本地选择的源文件
    var uploadInfo: UploadInfoBean? = null // 服务器上传后返回的 uploadInfo
    var isUploaded = false
    var isDeleted = false

    /** The picked file's display name, and whether it was picked as a content URI. */
    var fileName = ""
    var isUri = false
    val isPdf: Boolean get() = FileUtils.getFileFormat(fileName) == "pdf"
    val isRequired: Boolean get() = mandatory

    /** The kind of an in-person signer's attachment, as the guest-sign request names it: its request's id. */
    val attachmentType: String get() = attachmentId

    /** A file was added and is still waiting for its upload. */
    val isPending: Boolean get() = hasContent() && !isUploaded && !isDeleted

    constructor(position: Int, attach_name: String, mandatory: Boolean) {
        this.position = position
        this.name = attach_name
        this.mandatory = mandatory
    }

    constructor(
        position: Int,
        attach_name: String,
        mandatory: Boolean,
        attachmentId: String
    ) {
        this.position = position
        this.name = attach_name
        this.mandatory = mandatory
        this.attachmentId = attachmentId
    }

    constructor(
        position: Int,
        attach_name: String,
        mandatory: Boolean,
        attachmentId: String,
        signer_name: String
    ) {
        this.position = position
        this.name = attach_name
        this.mandatory = mandatory
        this.attachmentId = attachmentId
        this.signerName = signer_name
    }

    /**
     * 清空附件数据
     */
    fun clear() {
        text = ""
        // Clearing also marks the attachment unavailable, so after clear() isAvailable() is false
        // until available is set again.
        available = false
        uri = null
        filePath = ""
        fileName = ""
    }

    /**
     * Orders only by position, so two attachments at the same position compare equal even with
     * different names or files.
     */
    override fun compareTo(other: AttachBean): Int {
        return when {
            this.position < other.position -> -1
            this.position > other.position -> 1
            else -> 0
        }
    }

    /**
     * 获取文件
     */
    fun getFile(context: Context, callBack: ((File?) -> Unit)?) {
        // A stored local path wins over the URI, so a stale path hides a newer pick; clear()
        // resets both.
        if (!TextUtils.isEmpty(filePath)) {
            callBack?.invoke(File(filePath))
            return
        }
        // With no local path, the picked URI is copied to a file named after its display name; if
        // that name can't be resolved the callback receives null.
        uri?.apply {
            val displayName = DocumentFile.fromSingleUri(context, this)?.name
            if (displayName == null) {
                callBack?.invoke(null)
                return
            }
            displayName.let { name ->
                UriFileCopier.copyToFile(context, this, name) {
                    callBack?.invoke(it)
                }
            }
            return
        }
        callBack?.invoke(null)
    }

    /** [getFile] with the application as its context. */
    fun loadFile(callBack: (File?) -> Unit) = getFile(DottedSignApplication.getInstance(), callBack)

    /**
     * 返回文件格式
     */
    fun getFileFormat(context: Context): String {
        if (!TextUtils.isEmpty(filePath)) {
            return FileUtils.getFileFormat(File(this.filePath).name)
        }
        uri?.apply {
            // An unresolvable display name is passed on as null, so the result depends on how
            // FileUtils treats null.
            return FileUtils.getFileFormat(DocumentFile.fromSingleUri(context, this)?.name)
        }
        // Empty string when neither a path nor a URI is set.
        return ""
    }

    /**
     * 是否是必填附件
     */
    fun isMandatory(): Boolean {
        return mandatory
    }

    /**
     * 是否可用
     */
    fun isAvailable(): Boolean {
        return available
    }

    /**
     * 是否已满足此项附件要求
     * 必填项且 filePath、uri都为空时为false，非必填项或者 filePath、uri不为空时为 true
     */
    fun isSatisfied(): Boolean {
        // 非必填,或者已经有附件文件，返回 true
        return !mandatory || !TextUtils.isEmpty(filePath) || uri != null
    }

    /**
     * 是否是空的
     * filePath、uri 都为空时，返回true
     */
    fun isEmpty(): Boolean {
        // Exact negation of hasContent(); keep the two in step.
        return TextUtils.isEmpty(filePath) && uri == null
    }

    /**
     * 是否有内容
     * filePath、uri 非空时，返回true
     */
    fun hasContent(): Boolean {
        return !TextUtils.isEmpty(filePath) || uri != null
    }

}
