/*
 * Shows the account page: storage use as text and a percentage ring, a credit total, and cards for
 * active subscriptions, plus buttons for purchase, terms, privacy, help and contact. On start it
 * paints cached space and purchase data from SpUtils, with the ring animated. onHttpDatas then
 * fetches member, space and purchase info in parallel and repaints with the replies, turning the
 * host activity's refresh indicator on and off around the fetch. Event-bus messages can refresh
 * the header or rerun the whole fetch, and the host must be an AccountCenterActivity because
 * onAttach casts to it.
 */
package com.briribex.android.signhere.screen.member.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.animation.ValueAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseFragment
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.responses.UserBuyInfoBean
import com.briribex.android.signhere.net.responses.UserSpaceBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.member.AccountCenterActivity
import com.briribex.android.signhere.screen.member.ChangeEmailActivity
import com.briribex.android.signhere.screen.member.IAPActivity
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.IapLimitMode
import com.briribex.android.signhere.utils.UserLimitInfoUtil
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.firebase.IAPFirebaseManager
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.ProductPurchaseInformationView
import com.briribex.android.signhere.widget.ProgressCircleView
import com.briribex.android.signhere.widget.UserHeaderView
import com.briribex.android.signhere.widget.commondialog.TipDialogFragment
import com.zendesk.sdk.requests.RequestActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class AccountInfoFragment : BaseFragment() {

    private var userHeaderView: UserHeaderView? = null

    private var spaceUsedText: TextView? = null

    private var progressCircle: ProgressCircleView? = null

    private var percentText: TextView? = null

    private var creditsText: TextView? = null

    private var container: LinearLayout? = null

    private var iapButton: MaterialButton? = null

    private var termsText: TextView? = null

    private var privacyText: TextView? = null

    private var helpText: TextView? = null

    private var contactText: TextView? = null

    /**
     * Set by the cast in onAttach and used only to switch the host's refreshing state.
     */
    private var accountCenterActivity: AccountCenterActivity? = null

    private var proPurchaseView: ProductPurchaseInformationView? = null

    private var allAccessPurchaseView: ProductPurchaseInformationView? = null

    /**
     * Kept so that a second animated paint can see an animation that is still running and skip
     * itself.
     */
    private var percentAnimator: ValueAnimator? = null

    /**
     * Held as a string so it can be assigned straight to creditsText.
     */
    private var creditsCount: String? = null

    /**
     * Set in onSetBuyDatas when a matching receipt is found, and never set back to null in this
     * class.
     */
    private var allAccessReceipt: UserBuyInfoBean.ReceiptsBean? = null

    /**
     * Follows the same rule as allAccessReceipt, for the pro-type receipts.
     */
    private var proReceipt: UserBuyInfoBean.ReceiptsBean? = null

    private fun onHttpDatas() {
        // The three requests start together with async, and each is wrapped in runCatching so that
        // one failure becomes a Result instead of cancelling the others. Results are awaited in a
        // fixed order (member, space, purchases), and each is applied on Main. The error variable
        // keeps the last failure and is thrown only at the end, so successful parts are shown
        // first. For example, if space fails but purchases succeed, the cards still update and
        // then the space error is reported.
        lifecycleScope.launchWithLog(onExecute = {
            var error: Throwable? = null

            // ui logic
            withContext(Dispatchers.Main) {
                accountCenterActivity?.setRefreshing(true)
            }

            // network logic
            val getMemberInfo = async { runCatching { ApiClient.getMemberInfo().awaitFirst() } }
            val userSpaceInfo = async { runCatching { ApiClient.getUserSpaceInfo().awaitFirst() } }
            val userBuyInfoBean = async { runCatching { ApiClient.getUserBuyInfo().awaitFirst() } }
            val memberResult = getMemberInfo.await()

            withContext(Dispatchers.Main) {
                // The member reply's body is not used here. On success, the posted "icon_refresh"
                // event comes back to onMessageEvent and refreshes the header.
                if (memberResult.getOrNull() == null) {
                    error = memberResult.exceptionOrNull()
                } else {
                    EventBusUtils.instance.postEvent("icon_refresh", true)
                }
            }

            val spaceResult = userSpaceInfo.await()
            withContext(Dispatchers.Main) {
                spaceResult.getOrNull()?.let {
                    // false skips the animation, so the ring jumps straight to the fresh value.
                    setSpaceDatas(it, false)
                } ?: let {
                    error = spaceResult.exceptionOrNull()
                }
            }

            val buyInfoResult = userBuyInfoBean.await()
            withContext(Dispatchers.Main) {
                buyInfoResult.getOrNull()?.let {
                    onSetBuyDatas(it)
                } ?: let {
                    error = buyInfoResult.exceptionOrNull()
                }
            }

            if (error != null) throw error!!
        }, onError = { throwable ->
            AppNotSupportDialogFragment.showForError(activity, throwable)
            ApiException.showError(throwable, getString(R.string.loading_information_fail))
        }, onFinally = {
            withContext(Dispatchers.Main){
                // Clears the indicator that was turned on before the requests started.
                accountCenterActivity?.setRefreshing(false)
            }
        })
    }

    @Synchronized
    private fun onSetBuyDatas(userBuyInfoBean: UserBuyInfoBean?) {
        // A null input, such as when nothing is cached, leaves the credit text and cards
        // unchanged.
        if (userBuyInfoBean == null) return

        // The work runs in its own coroutine, so callers return at once. Both the cached paint and
        // the network reply come through here.
        lifecycleScope.launchWithLog(onExecute = {

            // build data
            val creditsList = userBuyInfoBean.credits ?: emptyList()
            var creditsNumber = 0
            creditsList.forEach { item ->
                val orderCreditNumber = item.component6()
                // Lowercasing with Locale.US keeps the match independent of the device language.
                val productId = item.component8()?.toLowerCase(Locale.US)
                // credit購買單
                if (productId == "com.briribex.credit") {
                    // For example, two matching orders of 10 and 5 give creditsCount "15", and
                    // orders for other products add nothing.
                    creditsNumber += orderCreditNumber
                }
            }
            creditsCount = creditsNumber.toString()

            val receiptList = userBuyInfoBean.receipts ?: emptyList()
            receiptList.forEach { item ->
                // 僅需要有效訂閱單
                if (item.current_date_s > item.end_of_date_s) return@forEach

                // Receipts whose current date is past their end date were skipped just above; a
                // receipt where the two dates are equal still counts. A receipt with no product id
                // is skipped too.
                val productId = item.kdan_product_id?.toLowerCase(Locale.US) ?: return@forEach
                // This is a substring match, so any id containing this text counts as all-access.
                // The early return keeps such a receipt out of the when. If several receipts
                // match, the last one in the list wins.
                if (productId.contains("kdanmember.all_access_pack")) {
                    allAccessReceipt = item
                    return@forEach
                }

                when (productId) {

                    "com.briribex.kdanmember.creativity365" -> {
                        allAccessReceipt = item
                    }

                    "com.briribex.signhere.kdanmember.signhere_pro",
                    "com.briribex.kdanmember.dottedsign.business.assignment",
                    "com.briribex.kdanmember.dottedsign.enterprise.assignment" -> {
                        // These three ids all feed the same pro card. As with all-access, a later
                        // match overwrites an earlier one.
                        proReceipt = item
                    }
                }
            }

            // refresh UI
            withContext(Dispatchers.Main) {
                // View updates are switched to Main because the data was built in the launched
                // coroutine.
                creditsText?.text = creditsCount
                if (proReceipt != null) {
                    proPurchaseView?.visibility = View.VISIBLE
                    // The card's label comes from the limit info: business is checked before
                    // enterprise, and anything else falls back to the pro label.
                    UserLimitInfoUtil.instance.checkUserLimit(
                        this@AccountInfoFragment,
                        IapLimitMode.SHOW_FREE
                    ) { userLimit ->
                        val type: String = when {
                            userLimit?.isBusiness == true -> getString(R.string.signhere_kdan_member_business)
                            userLimit?.isEnterprise == true -> getString(R.string.signhere_kdan_member_enterprise)
                            else -> getString(R.string.signhere_kdan_member_pro)
                        }
                        // The card is bound inside the callback, so it becomes visible before its
                        // contents arrive.
                        proPurchaseView?.bind(type, proReceipt)
                        true
                    }
                } else {
                    proPurchaseView?.visibility = View.GONE
                }

                if (allAccessReceipt != null) {
                    allAccessPurchaseView?.visibility = View.VISIBLE
                    allAccessPurchaseView?.bind(
                        getString(R.string.purchase_information_all_access),
                        allAccessReceipt
                    )
                } else {
                    allAccessPurchaseView?.visibility = View.GONE
                }
            }
        }, onError = {
            AppNotSupportDialogFragment.showForError(activity, it)
            ApiException.showError(it)
        })
    }

    @Synchronized
    private fun setSpaceDatas(
        userSpaceInfo: UserSpaceBean?,
        isDefault: Boolean
    ) {
        if (userSpaceInfo == null) return
        // Both values are shown through formatFileSize, and the raw numbers are used for the
        // percentage.
        val usedStorage = userSpaceInfo.used_storage
        val fullStorage = userSpaceInfo.full_storage
        spaceUsedText?.text = String.format(
            getString(R.string.account_space_used_condition),
            BrowserUtils.formatFileSize(usedStorage),
            BrowserUtils.formatFileSize(fullStorage)
        )
        // A full size of 0 gives 0% instead of dividing by zero. For example, 250 used of 1000
        // gives 25.0.
        val percent =
            if (0L == fullStorage) 0f else usedStorage * 100f / fullStorage
        if (isDefault) {
            // While an animation runs, the text above is still updated but the ring is left alone.
            if (percentAnimator != null && percentAnimator!!.isRunning) {
                return
            }
            // ofInt truncates the percent, so 37.8% animates to 37, and the label ends at "37.0%".
            val animator: ValueAnimator = ValueAnimator.ofInt(
                0, percent.toInt()
            )
            animator.duration = 400 // set duration.
            animator.startDelay = 400 // set start delay.
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.addUpdateListener { animation ->
                val value: Any = animation.animatedValue
                // animatedValue is typed Any, so it is turned into a Float through its string
                // form, and negatives are clamped to 0.
                val percent1 =
                    (value.toString().toFloat()).coerceAtLeast(0f)
                // The ring gets a fraction: 37 becomes 0.37.
                progressCircle?.setPercent(percent1 / 100)
                // Locale.US keeps the decimal point fixed whatever the device language.
                percentText?.text = String.format(Locale.US, "%.1f%%", percent1)
            }
            animator.start()
            percentAnimator = animator
        } else {
            // Unlike the animated path, this keeps the fraction: 37.8 shows "37.8%".
            var percent1 = percent
            if (percent1 < 0) {
                percent1 = 0f
            }
            progressCircle?.setPercent(percent1 / 100)
            percentText?.text = String.format(Locale.US, "%.1f%%", percent1)
        }
    }

    private fun openHelpDialog() {
        // The dialog has an empty title. On confirm, it starts ChangeEmailActivity from the host,
        // but only while an activity is still attached.
        val fragment = TipDialogFragment(
            "",
            getString(R.string.help_description),
            getString(R.string.help_get_started_guide),
            getString(R.string.web_page_link)
        ) { confirm ->
            if (confirm) {
                activity?.let { activity ->
                    ChangeEmailActivity.start(activity)
                }
            }
        }
        // Using childFragmentManager ties the dialog to this fragment's lifecycle.
        fragment.showTip(childFragmentManager)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The ring is reset so the cached paint starts from zero.
        progressCircle?.setPercent(0f)
        // Cached values are painted first, with animation, and the network fetch then repaints
        // them. Stored values show until the replies arrive.
        setSpaceDatas(SpUtils.instance.cloudSpacesInfo, true)
        onSetBuyDatas(SpUtils.instance.cloudSubscribeInfo)
        onHttpDatas()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any other host type throws a ClassCastException here.
        accountCenterActivity = context as AccountCenterActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration lasts from onCreate to onDestroy, longer than the view, so handlers reach
        // views only through nullable fields.
        EventBusUtils.instance.register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_account_info, container, false)

    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage<*>) {
        // "icon_refresh" only redraws the header, while "account_refresh" also reruns the full
        // fetch. Other keys are ignored.
        when (event.key) {
            "icon_refresh" -> userHeaderView?.refresh()
            "account_refresh" -> {
                userHeaderView?.refresh()
                onHttpDatas()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        userHeaderView = view.findViewById(R.id.user_header_view)
        // The lookup's result is discarded.
        view.findViewById<TextView>(R.id.account_center_space_used_title)
        spaceUsedText = view.findViewById(R.id.account_center_space_used)
        progressCircle = view.findViewById(R.id.account_center_progress)
        percentText = view.findViewById(R.id.account_center_progress_used)
        view.findViewById<TextView>(R.id.account_center_credits_title)
        creditsText = view.findViewById(R.id.account_center_credits)
        container = view.findViewById(R.id.container)
        iapButton = view.findViewById(R.id.button_iap)
        view.findViewById<View>(R.id.support_list)
        termsText = view.findViewById(R.id.terms_text)
        privacyText = view.findViewById(R.id.privacy_text)
        helpText = view.findViewById(R.id.help_text)
        contactText = view.findViewById(R.id.contact_text)
        // The cards are built in code and appended to container, all-access above pro. Both stay
        // hidden until a receipt is found.
        proPurchaseView = ProductPurchaseInformationView(mContext)
        allAccessPurchaseView = ProductPurchaseInformationView(mContext)
        container?.addView(allAccessPurchaseView)
        container?.addView(proPurchaseView)
        proPurchaseView?.visibility = View.GONE
        allAccessPurchaseView?.visibility = View.GONE
        val button = iapButton
        val terms = termsText
        val privacy = privacyText
        val help = helpText
        val contact = contactText
        // Click handling is wired only when every target view exists.
        if (button != null && terms != null && privacy != null && help != null && contact != null) {
            context?.let { ctx ->
                setOnClickListeners(ctx, { clicked ->
                    when (clicked.id) {
                        R.id.button_iap -> {
                            // The ACCOUNT mode records that the purchase screen was opened from
                            // this page.
                            IAPActivity.launch(mActivity, IAPFirebaseManager.IapOpenMode.ACCOUNT)
                        }
                        R.id.terms_text -> {
                            BrowserUtils.openUrl(
                                mActivity,
                                "https://www.vendor.example/terms_of_service"
                            )
                        }
                        R.id.privacy_text -> {
                            BrowserUtils.openUrl(
                                mActivity,
                                "https://www.vendor.example/privacy_policy"
                            )
                        }
                        R.id.help_text -> {
                            openHelpDialog()
                        }
                        R.id.contact_text -> {
                            // Uses the fragment's current context to open the contact request
                            // screen.
                            RequestActivity.startActivity(
                                context,
                                null
                            )
                        }
                    }
                }, button, terms, privacy, help, contact)
            }
        }
    }

}
