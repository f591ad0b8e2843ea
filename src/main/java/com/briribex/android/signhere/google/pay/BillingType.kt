package com.briribex.android.signhere.google.pay

import androidx.annotation.StringRes
import com.briribex.android.signhere.R

/** The two plans on sale; [productId] is the string resource that holds the store's product id. */
enum class BillingType(@StringRes val productId: Int) {
    Month(R.string.v3_member_iap_purchase_month),
    Year(R.string.v3_member_iap_purchase_year)
}
