package com.briribex.android.signhere.net.responses

import com.google.gson.annotations.SerializedName

/**
 * One signer of a task. `action_type` is "initial" (pending), "processing", "send" (received) or
 * "done" (signed). `role` is a template signer's place, which its task's signer fills.
 */
data class SignerBean(
    var id: Int = 0,
    var name: String? = null,
    var email: String? = null,
    var action_type: String? = null,
    @SerializedName("is_me") var isMe: Boolean = false,
    var icon_info: IconInfo? = null,
    var role: String? = null
) {
    val isSendOrDone: Boolean get() = action_type == "send" || action_type == "done"

    fun getNameOrEmail(): String? = if (name.isNullOrEmpty()) email else name
}
