package com.briribex.android.signhere.net.responses

import com.google.gson.annotations.SerializedName

/**
 * One of the default avatars a member can pick.
 */
data class DefaultIconBean(
    var icon_id: String? = null,
    @SerializedName("100") var url100: String = ""
)
