/*
 * Shows the subscription upgrade screen, lets the user pick a monthly or annual plan, and runs
 * purchase or restore through GoogleBillingInApp, with this activity as its BillingCallback.
 * onCreate wires the views and ends with setPayStatus(isVip = true). That call binds the pay
 * button from the stored subscription flag and asks the billing helper for SKU details, which come
 * back in onSkuDetailsLoaded to fill the prices or in onBillingUnavailable to dim the button. A
 * completed purchase arrives in onResult, which verifies it with the server, refetches the user,
 * posts an account refresh and closes the screen. isAnnualSelected is the state shared by these
 * paths, read at tap time by the pay button, the details link and the analytics calls.
 */
package com.briribex.android.signhere.screen.member

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.briribex.android.signhere.R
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
import com.briribex.android.signhere.widget.ShadowContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class IAPActivity : BaseActivity(), BillingCallback {

    /**
     * Built in onCreate from the launch intent; every use goes through ?. so nothing is logged
     * before that.
     */
    private var firebaseManager: IAPFirebaseManager? = null
    /**
     * true means the annual plan. Only selectPlan changes it, and it is read when the pay button
     * or details link is tapped, so the choice in force at tap time decides the billing type.
     */
    private var isAnnualSelected = true
    /**
     * Created on first access, which is the SKU query at the end of onCreate.
     */
    private val googleBillingPay: GoogleBillingInApp by lazy { GoogleBillingInApp() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registration happens before super.onCreate and is undone in onDestroy; without the
        // unregister the bus would keep delivering events to a destroyed activity.
        EventBusUtils.instance.register(this)
        super.onCreate(savedInstanceState)
        setContentView(2131492942)
        // The intent carries the iapOpenMode extra set by launch, as an enum name or null.
        firebaseManager = IAPFirebaseManager(intent)

        with(findViewById<TextView>(R.id.id_update_title_iv)) {
            val locale = Locale.getDefault()
            val lang = locale.language
            // The title shows for every language except Chinese, Japanese and Korean. For example,
            // a device set to fr shows it and one set to ja hides it, and GONE also removes its
            // layout space.
            val isOtherLang = !(TextUtils.equals(lang, Locale.CHINESE.language) ||
                                        TextUtils.equals(lang, Locale.JAPANESE.language) ||
                                        TextUtils.equals(lang, Locale.KOREAN.language))
            visibility = if (isOtherLang) View.VISIBLE else View.GONE
        }

        // Only the unselected tiles are listed, so tapping a plan's normal tile selects it.
        setOnClickListeners(
            listener = {
                when (it) {
                    findViewById<ConstraintLayout>(R.id.id_upgrade_monthly_normal) -> selectPlan(monthly = true)
                    findViewById<ConstraintLayout>(R.id.id_upgrade_annual_normal) -> selectPlan(monthly = false)
                }
            },
            views = *arrayOf(
                findViewById<ConstraintLayout>(R.id.id_upgrade_monthly_normal),
                findViewById<ConstraintLayout>(R.id.id_upgrade_annual_normal),
            )
        )

        setOnClickListeners(
            listener = {
                when (it) {
                    findViewById<TextView>(R.id.id_update_done) -> finish()
                    // Opens the detail screen for whichever plan is selected at tap time.
                    findViewById<TextView>(R.id.id_update_detail_all) -> IAPDetailActivity.launch(
                        this,
                        if (isAnnualSelected) IAPDetailActivity.BuyType.ANNUAL else IAPDetailActivity.BuyType.MONTHLY
                    )
                    // Restore does not call the billing helper directly. It rebinds the pay button
                    // so that its next tap restores instead of purchasing, and the spinner is
                    // cleared after 2000 ms whatever happens.
                    findViewById<TextView>(R.id.id_upgrade_restore) -> {
                        showProgress()
                        setPayStatus(isVip = false, isRestore = true)
                        messageHandler.postDelayed({ stopProgress() }, 2000L)
                    }
                    findViewById<TextView>(R.id.id_upgrade_service) -> BrowserUtils.openUrl(
                        this,
                        "https://www.docs-app.example/terms_of_service"
                    )
                    findViewById<TextView>(R.id.id_upgrade_privacy) -> BrowserUtils.openUrl(
                        this,
                        "https://www.docs-app.example/privacy_policy"
                    )
                }
            },
            views = *arrayOf(
                findViewById<TextView>(R.id.id_update_done),
                findViewById<TextView>(R.id.id_update_detail_all),
                findViewById<TextView>(R.id.id_upgrade_restore),
                findViewById<TextView>(R.id.id_upgrade_service),
                findViewById<TextView>(R.id.id_upgrade_privacy),
            )
        )

        // Binds the pay button and queries SKU details; the prices are filled in later by the
        // billing callbacks.
        setPayStatus(isVip = true)
    }

    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    /**
     * Runs on the main thread because it touches views. socket_mes_valid rebinds the pay button to
     * purchasing, since isRestore defaults to false, and queries the prices again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: EventMessage<*>) {
        when (messageEvent.key) {
            "socket_mes_valid" -> setPayStatus(true)
        }
    }

    /**
     * Re-enables the pay button, then fills the annual and monthly price labels; a null SKU falls
     * back to a string resource for that label.
     */
    override fun onSkuDetailsLoaded(monthlySku: SkuDetails?, annualSku: SkuDetails?) {
        setPayButtonEnabled(true)

        // unit starts as the string resource and is overwritten with the currency code by each
        // non-null SKU. It is shared, so if monthlySku is null, the monthly unit labels show
        // whatever the annual block left.
        var unit: String = getString(R.string.upgrade_pirce_unit)
        // Annual price per month: dividing micros by 12,000,000 spreads the yearly price over 12
        // months, so 23,880,000 micros gives 1.99. Locale.ENGLISH keeps a dot as the decimal
        // separator.
        annualSku
            .run {
                if (this == null) {
                    getString(2131821766)
                } else {
                    unit = priceCurrencyCode
                    String.format(Locale.ENGLISH, "%.2f", priceAmountMicros / 12000000f) //每月攤平，sku.price_amount_micros 平均
                }
            }
            .also {
                findViewById<TextView>(R.id.id_upgrade_annual_select_price).text = it
                findViewById<TextView>(R.id.id_upgrade_annual_price).text = it
                findViewById<TextView>(R.id.id_upgrade_annual_select_price_unit).text = unit
                findViewById<TextView>(R.id.id_upgrade_annual_price_unit).text = unit
            }

        // Full annual price with its currency code, so USD with 23,880,000 micros gives USD 23.88.
        annualSku
            .run {
                if (this == null) {
                    getString(2131821767)
                } else {
                    String.format(
                        "%s %s",
                        priceCurrencyCode,
                        String.format(Locale.ENGLISH, "%.2f", priceAmountMicros / 1000000f)
                    )
                }
            }
            .also {
                findViewById<TextView>(R.id.id_upgrade_annual_select_price_introduce).text = it
                findViewById<TextView>(R.id.id_upgrade_annual_price_introduce).text = it
            }

        // Monthly price is micros divided by 1,000,000, so 4,990,000 gives 4.99.
        monthlySku
            .run {
                if (this == null) {
                    getString(2131821778)
                } else {
                    unit = priceCurrencyCode
                    String.format(Locale.ENGLISH, "%.2f", priceAmountMicros / 1000000f)
                }
            }
            .also {
                findViewById<TextView>(R.id.id_upgrade_monthly_price).text = it
                findViewById<TextView>(R.id.id_upgrade_monthly_select_price).text = it
                findViewById<TextView>(R.id.id_upgrade_monthly_price_unit).text = unit
                findViewById<TextView>(R.id.id_upgrade_monthly_select_price_unit).text = unit
            }
    }

    /**
     * Dimmed to 40% alpha and made unclickable while billing is unavailable.
     */
    private fun setPayButtonEnabled(isEnabled: Boolean) {
        with(findViewById<TextView>(R.id.id_upgrade_pay)) {
            alpha = if (isEnabled) 1f else 0.4f
            isClickable = isEnabled
        }
    }

    /**
     * isVip only decides whether SKU details are queried again; the button text and listener come
     * from the subscription flag passed to the callback. When subscribed, the listener is removed.
     * Otherwise a tap logs the plan choice and then either restores or starts the billing flow for
     * Year or Month.
     */
    private fun setPayStatus(isVip: Boolean, isRestore: Boolean? = false) {
        SpUtils.instance.isDottedSignVip(this) { isSubscribed ->
            findViewById<TextView>(R.id.id_upgrade_pay)?.apply {
                text =
                    getString(if (isSubscribed) 2131821318 else 2131821777)

                if (isSubscribed) setOnClickListener(null)
                else withTrigger().clickWithTrigger {
                    firebaseManager?.logEnterEvent(isAnnualSelected)
                    if (isRestore == true) {
                        googleBillingPay.restore(this@IAPActivity)
                    } else {
                        googleBillingPay.launchBillingFlow(
                            this@IAPActivity,
                            this@IAPActivity,
                            if (isAnnualSelected) BillingType.Year else BillingType.Month
                        )
                    }
                }
            }
        }

        if (isVip) googleBillingPay.querySkuDetails(this)
    }

    /**
     * Billing callback for when billing cannot be used; the button stays dimmed until
     * onSkuDetailsLoaded re-enables it.
     */
    override fun onBillingUnavailable() {
        setPayButtonEnabled(false)
    }

    /**
     * Swaps which tile of each pair shows. The chosen plan's select view becomes visible and its
     * normal tile becomes INVISIBLE, which keeps its space so the layout does not shift; the other
     * plan gets the reverse.
     */
    private fun selectPlan(monthly: Boolean) {
        isAnnualSelected = !monthly
        if (monthly) {
            findViewById<ShadowContainer>(R.id.id_upgrade_monthly_select).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.id_upgrade_annual_normal).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.id_upgrade_monthly_normal).visibility =
                View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.id_upgrade_annual_select).visibility =
                View.INVISIBLE
        } else {
            findViewById<ShadowContainer>(R.id.id_upgrade_monthly_select).visibility =
                View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.id_upgrade_annual_normal).visibility =
                View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.id_upgrade_monthly_normal).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.id_upgrade_annual_select).visibility = View.VISIBLE
        }
    }

    /**
     * A null purchase only shows a toast. Otherwise the purchase is verified with the server, and
     * only on success is the user info refetched before the UI steps run on the main thread.
     */
    override fun onResult(purchase: Purchase?) {
        if (purchase == null) ToastUtil.showToast(2131821728)
        else lifecycleScope.launchWithLog(
            onExecute = {
                showProgress()

                if (!ApiClient.verifyPurchase(purchase).awaitFirst().isSuccessful) return@launchWithLog
                ApiClient.fetchUserInfo().awaitFirst()

                stopProgress()

                withContext(Dispatchers.Main) {
                    // The exit event records whether the purchased product matches the string
                    // resource. That comparison is made from purchase.skus.firstOrNull().
                    firebaseManager?.logExitEvent(getString(2131820871) == purchase.skus.firstOrNull())

                    ToastUtil.showToast(2131821729)
                    // Marks the user as having no limitation, then after 2000 ms posts
                    // account_refresh and finishes the screen.
                    UserLimitInfoUtil.instance.setHasLimitation(false)

                    messageHandler?.postDelayed(
                        {
                            EventBusUtils.instance
                                .postEvent("account_refresh", true)
                            finish()
                        },
                        2000L
                    )

                    // Push registration runs only after a successful verification, passing true as
                    // the second argument.
                    FcmRegistrar(this@IAPActivity, true).register()
                }
            },
            onError = { error ->
                stopProgress()
                AppNotSupportDialogFragment.showForError(this@IAPActivity, error)
                ApiException.showError(error, getString(2131821730))
            }
        )
    }

    /**
     * launch adds FLAG_ACTIVITY_NEW_TASK and stores the open mode's enum name under iapOpenMode,
     * or a null extra when openMode is null.
     */
    companion object Launcher {
        fun launch(
            activity: Activity,
            openMode: IAPFirebaseManager.IapOpenMode?,
        ) {
            activity.startActivity(
                Intent(activity, IAPActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("iapOpenMode", openMode?.name)
                }
            )
        }
    }
}
