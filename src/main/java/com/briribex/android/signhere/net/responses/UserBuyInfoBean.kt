package com.briribex.android.signhere.net.responses

/**
 * The member's purchases: credit orders and subscription receipts.
 */
data class UserBuyInfoBean(
    var credits: List<CreditsBean>? = null,
    var receipts: List<ReceiptsBean>? = null
) {
    /**
     * One credit order; callers read the credit count and the product id by position
     * (component6 and component8), so the order of these fields is kept.
     */
    data class CreditsBean(
        var id: Long = 0,
        var order_id: String? = null,
        var platform: String? = null,
        var created_at: String? = null,
        var updated_at: String? = null,
        var credit: Int = 0,
        var price: String? = null,
        var product_id: String? = null
    )

    /**
     * One subscription receipt; the `_s` dates are epoch seconds.
     */
    data class ReceiptsBean(
        var kdan_product_id: String? = null,
        var start_from_date: String? = null,
        var end_of_date: String? = null,
        var start_from_date_s: Long = 0,
        var end_of_date_s: Long = 0,
        var current_date_s: Long = 0
    )
}
