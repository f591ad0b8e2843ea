package com.briribex.android.signhere.google.pay

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.briribex.android.signhere.base.DottedSignApplication

/**
 * Google Play Billing for the two subscription plans ([BillingType]): their prices, the purchase
 * flow and the restore of what the account already bought. Every call first connects to the store;
 * when it cannot be reached the callback hears [BillingCallback.onBillingUnavailable].
 */
class GoogleBillingInApp {
    private var callback: BillingCallback? = null

    private val client: BillingClient by lazy {
        BillingClient.newBuilder(DottedSignApplication.context)
            .setListener { result, purchases ->
                val ok = result.responseCode == BillingClient.BillingResponseCode.OK
                callback?.onResult(if (ok) purchases?.firstOrNull() else null)
            }
            .enablePendingPurchases()
            .build()
    }

    private fun connected(callback: BillingCallback, block: (BillingClient) -> Unit) {
        this.callback = callback
        if (client.isReady) return block(client)
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) block(client)
                else callback.onBillingUnavailable()
            }

            override fun onBillingServiceDisconnected() = Unit
        })
    }

    private fun queryPlans(callback: BillingCallback, block: (List<SkuDetails>) -> Unit) =
        connected(callback) { client ->
            val context = DottedSignApplication.context
            val params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(BillingType.values().map { context.getString(it.productId) })
                .build()
            client.querySkuDetailsAsync(params) { result, details ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) block(details ?: emptyList())
                else callback.onBillingUnavailable()
            }
        }

    private fun List<SkuDetails>.of(type: BillingType): SkuDetails? =
        firstOrNull { it.sku == DottedSignApplication.context.getString(type.productId) }

    fun querySkuDetails(callback: BillingCallback) = queryPlans(callback) { details ->
        callback.onSkuDetailsLoaded(details.of(BillingType.Month), details.of(BillingType.Year))
    }

    fun launchBillingFlow(activity: Activity, callback: BillingCallback, type: BillingType) =
        queryPlans(callback) { details ->
            val sku = details.of(type) ?: return@queryPlans callback.onResult(null)
            client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(sku).build())
        }

    /** Hands the account's current subscription, if any, to [BillingCallback.onResult]. */
    fun restore(callback: BillingCallback) = connected(callback) { client ->
        client.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, purchases: List<Purchase> ->
            callback.onResult(purchases.firstOrNull())
        }
    }
}
