package com.briribex.android.signhere.net.responses

import com.google.gson.annotations.SerializedName

/**
 * The member's preferences: OTP defaults, expiry reminders and the date format.
 */
data class UserRelatedInfoBean(
    @SerializedName("forget_remind") var isForget_remind: Boolean = false,
    var remind_days_before_expire: Int = 0,
    var phone_number: String? = null,
    var phone_code: String? = null,
    @SerializedName("otp_via_email") var isOtp_via_email: Boolean = false,
    @SerializedName("otp_via_phone") var isOtp_via_phone: Boolean = false,
    var date_format: String? = null
)
