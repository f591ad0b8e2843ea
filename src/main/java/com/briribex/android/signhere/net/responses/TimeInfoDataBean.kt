package com.briribex.android.signhere.net.responses

/**
 * One entry of the activity timeline. `file_status` is the task's category at that time
 * ("waiting_for_me", "waiting_for_others", "draft", "completed").
 */
data class TimeInfoDataBean(
    var sign_task_id: Long = 0,
    var action_name: String? = null,
    var file_name: String? = null,
    var file_status: String? = null,
    var role: String? = null,
    var task_deleted: Boolean = false,
    var task_expired: Boolean = false,
    var created_at: Long = 0,
    var thumbnail: Thumbnail? = null
) {
    val isDraft: Boolean get() = file_status == "draft"
    val isCompleted: Boolean get() = file_status == "completed"
    val isWaitingForMe: Boolean get() = file_status == "waiting_for_me"

    data class Thumbnail(var original: SignTaskBean.Cover? = null, var completed: SignTaskBean.Cover? = null)
}
