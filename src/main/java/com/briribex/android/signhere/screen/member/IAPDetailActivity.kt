/*
 * Shows the detail screen for one subscription plan, monthly or annual, chosen by an intent extra,
 * and drives its Play billing purchase or restore. onCreate registers with the event bus, reads
 * the plan, fills eight feature rows and wires the links, then setPayStatus binds the pay button
 * from the stored VIP flag and asks GoogleBillingInApp for SKU details. Billing answers through
 * the BillingCallback methods, which enable or dim the button and write the price line. A finished
 * purchase reaches onResult, which verifies it with the server, reloads the user's buy info and,
 * two seconds later, closes this screen and IAPActivity.
 */
package com.briribex.android.signhere.screen.member

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator.ActivityManager
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.google.fcm.FcmRegistrar
import com.briribex.android.signhere.google.pay.BillingCallback
import com.briribex.android.signhere.google.pay.BillingType
import com.briribex.android.signhere.google.pay.GoogleBillingInApp
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.UserLimitInfoUtil
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.firebase.IAPFirebaseManager
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitSingle
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class IAPDetailActivity : BaseActivity(), BillingCallback {

    /**
     * Built on first use from the launching intent; it logs the enter event on each pay tap and
     * the exit event after a verified purchase.
     */
    private val iapFirebaseManager: IAPFirebaseManager by lazy {
        IAPFirebaseManager(intent)
    }

    private val googleBillingPay: GoogleBillingInApp by lazy { GoogleBillingInApp() }

    /**
     * Compared by enum name string everywhere, so any value other than "ANNUAL" read from the
     * extra takes the monthly branch, both for the price text and for the billing type.
     */
    private var buyType: String = BuyType.ANNUAL.name

    /**
     * Enables the pay button and shows only the selected plan's price; a null SkuDetails for that
     * plan shows a load-fail string instead. For example, 12990000 micros in USD becomes "USD
     * 12.99".
     */
    override fun onSkuDetailsLoaded(monthlyPriceResult: SkuDetails?, yearPriceResult: SkuDetails?) {
        setPayButtonEnabled(true)
        val message =
            if (buyType == BuyType.ANNUAL.name) {
                val priceString =
                    if (yearPriceResult == null) {
                        getString(R.string.v3_dot_7_6_all_nav_load_fail)
                    } else {
                        // Price amount is given in micros
                        val price = String.format(Locale.ENGLISH, "%.2f", yearPriceResult.priceAmountMicros / 1000000f)
                        // The currency code or symbol goes before the amount, for example
                        // "USD 12.99".
                        String.format("%s %s", yearPriceResult.priceCurrencyCode, price)
                    }
                String.format(getString(R.string.iap_detail_pay_annual_mes), priceString)
            } else {
                val priceString =
                    if (monthlyPriceResult == null) {
                        getString(R.string.v3_dot_7_6_month_all_nav_load_fail)
                    } else {
                        // Price amount is given in micros
                        val price = String.format(Locale.ENGLISH, "%.2f", monthlyPriceResult.priceAmountMicros / 1000000f)
                        String.format("%s %s", monthlyPriceResult.priceCurrencyCode, price)
                    }
                String.format(getString(R.string.iap_detail_pay_monthly_mes), priceString)
            }
        findViewById<TextView>(R.id.id_iap_detail_pay_mes).text = message
    }

    /**
     * Called when billing cannot be used; the button is dimmed and stops taking clicks.
     */
    override fun onBillingUnavailable() {
        setPayButtonEnabled(false)
    }

    /**
     * Dims the pay button to 40% opacity and turns off clicks when disabled, or restores full
     * opacity and clicks when enabled.
     */
    private fun setPayButtonEnabled(enabled: Boolean) {
        val payButton = findViewById<ConstraintLayout>(R.id.id_iap_detail_pay)
        payButton.apply {
            alpha = if (enabled) {
                1.0f
            } else {
                0.4f
            }
            isClickable = enabled
        }
    }

    enum class BuyType {
        MONTHLY,
        ANNUAL
    }

    /**
     * The event bus is registered before anything else and unregistered in onDestroy. getBuyType
     * must run before setPayStatus so that the first price line uses the chosen plan.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        EventBusUtils.instance.register(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iap_detail)

        getBuyType()

        initDetail()

        initClickListener()

        setPayStatus(true)
    }

    /**
     * Reads the same extra key that launch writes; a missing extra leaves the annual default.
     */
    private fun getBuyType() {
        intent?.let {
            it.getStringExtra("iap detail buy type")?.let { buyTypeInfo ->
                buyType = buyTypeInfo
            }
        }
    }

    /**
     * The first argument only decides whether SKU details are queried; the label and listener
     * follow the VIP flag that SpUtils reports to the callback. Passing isRestore as true makes
     * later taps on the pay button call restore instead of launching the billing flow.
     */
    private fun setPayStatus(isVip: Boolean, isRestore: Boolean? = false) {
        SpUtils.instance.isDottedSignVip(this) {
            val payLayout = findViewById<ConstraintLayout>(R.id.id_iap_detail_pay)
            if (payLayout != null) {
                val payTextView = findViewById<TextView>(R.id.id_iap_detail_pay_title)
                payTextView?.text =
                    if (it) {
                        getString(R.string.v1_github_purchase_sub_once_tips)
                    } else {
                        getString(R.string.v3_dot_7_6_page0_buy)
                    }

                // VIP users get no listener on the pay button; others get a throttled click via
                // withTrigger.
                if (it) {
                    payLayout.setOnClickListener(null)
                } else {
                    payLayout.withTrigger().clickWithTrigger {
                        // Evaluated at tap time, so it uses whatever buyType holds then.
                        val isAnnual = buyType == BuyType.ANNUAL.name
                        iapFirebaseManager.logEnterEvent(isAnnual)
                        if (isRestore == true) {
                            googleBillingPay.restore(this)
                        } else {
                            googleBillingPay.launchBillingFlow(this, this, if (isAnnual) BillingType.Year else BillingType.Month)
                        }
                    }
                }
            }
        }

        // Skipped on the restore path, so the price line stays as it was.
        if (isVip) {
            googleBillingPay.querySkuDetails(this)
        }
    }

    /**
     * Each pair is a title and subtitle string for one row, eight rows in all.
     */
    private fun initDetail() {
        val stringId = listOf(
            Pair(R.string.v3_dot_7_6_member_iap_detail_item_1_1, R.string.v3_dot_7_6_member_iap_detail_item_1_2),
            Pair(R.string.v3_dot_7_6_member_iap_detail_item_2_1, R.string.v3_dot_7_6_member_iap_detail_item_2_2),
            Pair(R.string.v3_dot_7_6_member_iap_detail_item_3_1, R.string.v3_dot_7_6_member_iap_detail_item_3_2),
            Pair(R.string.v3_dot_7_6_member_iap_detail_item_4_1, R.string.v3_dot_7_6_member_iap_detail_item_4_2),
            Pair(R.string.v3_dot_7_6_member_iap_detail_item_5_1, R.string.v3_dot_7_6_member_iap_detail_item_5_2),
            Pair(R.string.v3_dot_7_6_member_iap_detail_item_6_1, R.string.v3_dot_7_6_member_iap_detail_item_6_2),
            Pair(R.string.v3_dot_7_6_member_iap_detail_item_7_1, R.string.v3_dot_7_6_member_iap_detail_item_7_2),
            Pair(R.string.v3_dot_7_6_member_iap_detail_item_8_1, R.string.v3_dot_7_6_member_iap_detail_item_8_2)
        )

        val detailItemContainer = findViewById<LinearLayout>(R.id.id_iap_detail_content)

        // Clearing first keeps a repeat call from adding duplicate rows.
        if (detailItemContainer.childCount > 0) {
            detailItemContainer.removeAllViews()
        }
        repeat(stringId.count()) {
            val info = stringId[it]
            // Inflated with attachToRoot false so the row gets the container's layout params, then
            // added by hand below.
            val detailContainer = LayoutInflater.from(this).inflate(
                R.layout.item_iap_detail_layout,
                detailItemContainer, false
            )

            detailContainer.findViewById<TextView>(R.id.id_detail_item_title).run {
                text = getString(info.first)
            }

            detailContainer.findViewById<TextView>(R.id.id_detail_item_subTitle).run {
                text = getString(info.second)
            }

            detailItemContainer.addView(detailContainer)
        }
    }

    private fun initClickListener() {
        val views = listOf(
            findViewById<ImageView>(R.id.id_iap_detail_back),
            findViewById<TextView>(R.id.id_iap_detail_restore),
            findViewById<TextView>(R.id.id_iap_detail_service),
            findViewById<TextView>(R.id.id_iap_detail_privacy)
        )

        // The when matches by view identity, looking the same ids up again, so only these four
        // views react.
        setOnClickListeners(this, { view ->
            when (view) {
                findViewById<ImageView>(R.id.id_iap_detail_back) -> finish()

                findViewById<TextView>(R.id.id_iap_detail_restore) -> {
                    // The spinner is hidden after a fixed 2000 ms. It does not wait on any billing
                    // result, since this tap only rebinds the pay button to restore.
                    showProgress()
                    setPayStatus(false, true)
                    messageHandler.postDelayed({
                        stopProgress()
                    }, 2000)
                }

                findViewById<TextView>(R.id.id_iap_detail_service) -> BrowserUtils.openUrl(this, "https://www.vendor.example/terms_of_service")

                findViewById<TextView>(R.id.id_iap_detail_privacy) -> BrowserUtils.openUrl(this, "https://www.vendor.example/privacy_policy")
            }
        }, *views.toTypedArray())
    }

    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    /**
     * Runs on the main thread so it can touch views. Only "socket_mes_valid" is handled: it
     * rebinds the pay button from the current VIP flag and queries prices again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: EventMessage<*>) {
        when (messageEvent.key) {
            "socket_mes_valid" -> {
                setPayStatus(true)
            }
        }
    }

    /**
     * A null purchase shows a failure toast and does nothing else.
     */
    override fun onResult(purchaseData: Purchase?) {
        if (purchaseData == null) {
            ToastUtil.showToast(R.string.v1_github_purchase_keypress3)
            return
        } else {
            // The server verifies the purchase first. An unsuccessful response stops the spinner,
            // shows a verify-failed toast and ends the coroutine. Any exception from either
            // request goes to onError.
            lifecycleScope.launchWithLog(
                onExecute = {
                    this@IAPDetailActivity.showProgress()

                    val buyInfoResp = ApiClient.buyInfoRequest(purchaseData).awaitSingle()
                    if (!buyInfoResp.isSuccessful) {
                        this@IAPDetailActivity.stopProgress()
                        ToastUtil.showToast(R.string.subscribe_purchase_verify_failed)
                        return@launchWithLog
                    }

                    ApiClient.userBuyInfo().awaitSingle().also {
                        this@IAPDetailActivity.stopProgress()
                    }

                    withContext(Dispatchers.Main) {
                        // Logged as annual only if the first SKU equals the year product string;
                        // an empty SKU list gives null and is logged as not annual.
                        iapFirebaseManager.logExitEvent(getString(R.string.v3_member_iap_purchase_year) == purchaseData.skus.firstOrNull())
                        ToastUtil.showToast(R.string.v3_mdp_lessthan10files_012)
                        // Clears the usage limit flag locally so other screens treat the user as
                        // unlimited.
                        UserLimitInfoUtil.instance.setHasLimitation(false)

                        // The 2000 ms delay leaves the success toast visible. Then the account
                        // refresh event is posted, and both this screen and IAPActivity are
                        // closed.
                        messageHandler?.postDelayed({
                            EventBusUtils.instance.postEvent("account_refresh", true)
                            this@IAPDetailActivity.finish()
                            ActivityManager.finishActivity(IAPActivity::class.java)
                        }, 2000)

                        FcmRegistrar(baseContext, true).register()
                    }
                },
                onError = { error ->
                    this@IAPDetailActivity.stopProgress()
                    AppNotSupportDialogFragment.showForError(this@IAPDetailActivity, error)
                    ApiException.showError(error, getString(R.string.subscribe_purchase_verify_failed))
                }
            )
        }
    }

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start from any Activity. The extra key must match the
         * one getBuyType reads.
         */
        fun launch(activity: Activity, buyType: BuyType) {
            val intent = Intent(activity, IAPDetailActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("iap detail buy type", buyType.name)
            }
            activity.startActivity(intent)
        }
    }
}
