package com.briribex.android.signhere.net.responses

import com.google.gson.annotations.SerializedName

/**
 * One entry of a task's `detail`: the first is its sender, with `action_type` "send"; each signer
 * after it is "initial" (pending, not yet their turn), "processing" (their turn) or "done" (signed).
 * `role` is a template signer's place, which its task's signer fills.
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
