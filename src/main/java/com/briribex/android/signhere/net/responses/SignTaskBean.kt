package com.briribex.android.signhere.net.responses

import com.briribex.android.signhere.screen.signreader.bean.UserWidgetsInfo
import com.google.gson.annotations.SerializedName

/**
 * A signing task or template. `category` is where it stands for this member: "waiting_for_me",
 * "waiting_for_others", "draft" or "completed"; `expires_in_days` is null when no expiry is set
 * and negative once expired.
 */
data class SignTaskBean(
    var task_id: Int = 0,
    var template_id: Int = 0,
    var file_name: String? = null,
    var category: String? = null,
    var after_sign_category: String? = null,
    var expires_in_days: Int? = null,
    var is_sign_and_send: Boolean = false,
    @SerializedName("is_guest_task") var isGuestTask: Boolean = false,
    var own_by_me: Boolean = false,
    var has_order: Boolean = false,
    var created_at: Long = 0,
    var modified_at: Long = 0,
    var detail: List<SignerBean>? = null,
    var thumbnail: Cover? = null,
    var download_link: String? = null,
    var download_infos: DownloadInfoBean? = null,
    var upload_info: UploadInfoBean? = null,
    var upload_infos: UploadInfos? = null,
    /** Per signer name, per attachment key. */
    var attachment_upload_info: Map<String, Map<String, UploadInfoBean>>? = null,
    var access_info: AccessInfo? = null,
    /** The task's attachments that this member may fetch: each with the task's id, its file's name and download_infos.attachment. */
    var attachments: List<SignTaskBean>? = null,
    /** A template's tags: each of the member's tags, true where the template has it. */
    var tags: Map<String, Boolean>? = null,
    /** The sender's message, the deadline (ms, 0 for none) and its reminder switches. */
    var message: String? = null,
    var deadline: Long = 0,
    var forget_remind: Boolean = false,
    var expire_remind: Boolean = false,
    /** Each signer's fields, as the form was sent: which the signer fills, and on which page. */
    var stages: List<UserWidgetsInfo>? = null
) {
    /** Whether the template is selected in a list; not sent. */
    @Transient
    var isSelected: Boolean = false

    val isWaitingForMe: Boolean get() = category == "waiting_for_me"
    val isWaitingForOthers: Boolean get() = category == "waiting_for_others"
    val isPending: Boolean get() = isWaitingForMe || isWaitingForOthers
    val isDraft: Boolean get() = category == "draft"
    val isCompleted: Boolean get() = category == "completed"
    val isNotSetExpired: Boolean get() = expires_in_days == null
    val isExpired: Boolean get() = (expires_in_days ?: 0) < 0

    data class Cover(var cover_275: String? = null)

    data class UploadInfos(var original: UploadInfoBean = UploadInfoBean())

    /**
     * What this member may do with the task; each field is "allowed" or "denied".
     */
    data class AccessInfo(
        var download_task: String? = null,
        var delete_task: String? = null,
        var download_attachment: String? = null
    ) {
        fun isAccessible(access: String?): Boolean = access == "allowed"
    }
}
