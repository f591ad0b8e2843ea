package com.briribex.android.signhere.net.responses

import com.google.gson.annotations.SerializedName

/**
 * The signed-in member, as the login and member-info calls answer.
 */
data class ResMemberInfo(
    var uid: String? = null,
    var email: String? = null,
    var name: String? = null,
    var account: String? = null,
    @SerializedName("is_confirmed") var isConfirmed: Boolean = false,
    @SerializedName("is_new_member") var isNewMember: Boolean? = null,
    var profile_data: ProfileData = ProfileData(),
    /** Only the login calls carry the token; it is stored apart, through SpUtils.setLoginRes. */
    var login: ResLogin? = null
) {
    data class ProfileData(var icon_info: IconInfo = IconInfo())
}
