package com.briribex.android.signhere.net.responses

/**
 * What the member's plan allows. A plan the app does not know counts as free.
 */
data class LimitBean(
    var user_type: String? = null,
    var limitation: Limitation? = null
) {
    val isBusiness: Boolean get() = user_type == "business"
    val isEnterprise: Boolean get() = user_type == "enterprise"
    val isFree: Boolean get() = user_type != "pro" && !isBusiness && !isEnterprise

    /**
     * The counts the plan allows; -1 means no limit.
     */
    data class Limitation(var sign_stage: Int = 0, var attachment: Int = 0)
}
