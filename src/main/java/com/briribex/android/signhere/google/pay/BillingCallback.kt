package com.briribex.android.signhere.google.pay

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

/** What [GoogleBillingInApp] reports back to the purchase screens. */
interface BillingCallback {
    /** The prices of the two plans; a plan the store did not return is null. */
    fun onSkuDetailsLoaded(monthlySku: SkuDetails?, annualSku: SkuDetails?)

    /** The store cannot be reached, so nothing can be bought. */
    fun onBillingUnavailable()

    /** The bought or restored purchase, or null when the flow ended with none. */
    fun onResult(purchase: Purchase?)
}
