/*
 * Shows and edits the user's one-time-password delivery settings (email and phone, with a country
 * calling code and number) and saves them to the server. Pulling the refresh layout, which also
 * runs once automatically at creation and again on a "socket_mes_preference" event, calls
 * loadData: it first shows the locally cached setting, then replaces it with the server copy and a
 * sorted country list. The dialogs and switches change the shared otpSetting and countryIndex in
 * place. Saving validates that object and posts it, finishing the activity on success.
 */
package com.briribex.android.signhere.screen.member

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.CountryInfoBean
import com.briribex.android.signhere.net.responses.IpInfoBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.member.bean.OTPSettingBean
import com.briribex.android.signhere.utils.BrowserUtils
import com.briribex.android.signhere.utils.ScreenUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.extension.show
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.firebase.IAPFirebaseManager
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.EnterTextDialog
import com.briribex.android.signhere.widget.OTPVerificationHelpFragment
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import com.briribex.android.signhere.widget.radiobuttonlist.RadioButtonListDialog
import com.briribex.android.signhere.widget.radiobuttonlist.RadioButtonListItem
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class AccountOTPSettingsActivity : BaseActivity() {
    companion object Starter {

        /**
         * Sets FLAG_ACTIVITY_NEW_TASK and starts the screen from the given activity; a null
         * activity means nothing is started.
         */
        fun start(activity: Activity?) {
            val intent = Intent(activity, AccountOTPSettingsActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity?.startActivity(intent)
        }
    }

    /**
     * Working copy of the setting. The switches and dialogs change it in place, and
     * saveOtpSettings sends it as is; null until a cached or server setting exists.
     */
    private var otpSetting: OTPSettingBean? = null
    /**
     * Position in the sorted countries list to preselect in the country dialog; it keeps its last
     * value when loadData finds no match.
     */
    private var countryIndex: Int = 0
    private var helpFragment: OTPVerificationHelpFragment? = null
    /**
     * Country list sorted by alpha2; it is cleared and refilled on every load, so indexes into it
     * are only valid after the latest load.
     */
    private val countries: MutableList<CountryInfoBean> = mutableListOf()
    // The first email switch change comes from filling in the loaded setting, so it shows no warning
    private var ignoreSwitchChange = true

    /**
     * Radio list dialog that widens its window to 95% of the screen width in onStart, for example
     * 1026 px on a 1080 px screen.
     */
    class CountryCodeListDialog(title: String = "", list: List<RadioButtonListItem> = emptyList(), selectedIndex: Int = 0) : RadioButtonListDialog(title, list, selectedIndex) {
        override fun onStart() {
            super.onStart()
            dialog?.window?.let { window ->
                val lp = window.attributes
                lp.width = (ScreenUtils.getScreenWidth(context) * 0.95).toInt()
                window.attributes = lp
            }
        }
    }

    /**
     * Builds the "+code" form used to match and store phone codes, for example calling_code 81
     * gives "+81".
     */
    private fun formatCallingCode(info: CountryInfoBean): String {
        return "+${info.calling_code}"
    }

    private fun loadData() {
        // launchWithLog runs onExecute and then onFinally, or onError on failure, so the refresh
        // spinner is stopped in every case.
        lifecycleScope.launchWithLog(onExecute = {
            withContext(Dispatchers.Main) {
                // Cached value is shown first so the screen isn't empty while the network calls
                // run; the country rows stay hidden until the real phone switch state is known.
                otpSetting = SpUtils.instance.otpSettingInfo
                showCurrentOtpInfo()
                setCountryRowsVisible(false)
            }

            val userRelatedInfo = ApiService.getUserRelatedInfo().awaitFirst()
            userRelatedInfo?.let {
                // A null response keeps the cached setting, which then drives the phone code
                // lookup below.
                otpSetting = OTPSettingBean(
                    it.isForget_remind,
                    it.remind_days_before_expire,
                    it.phone_number,
                    it.isOtp_via_email,
                    it.isOtp_via_phone,
                    it.phone_code
                )
            }

            var ipInfo: IpInfoBean? = null
            val phoneCode = otpSetting?.phone_code
            if (phoneCode == null) {
                // IP lookup happens only when no phone code is saved; its country_code is used to
                // preselect a country.
                ipInfo = ApiClient.getIpInfo().awaitFirst()
            }
            val lang = BrowserUtils.getLanguage(DottedSignApplication.getInstance())
            val countryList = ApiClient.getCountryList(lang).awaitFirst()

            withContext(Dispatchers.Main) {
                countries.clear()
                countries.addAll(countryList)
                if (countries.size > 1) {
                    // Sorting happens before the index search, so countryIndex refers to sorted
                    // order.
                    countries.sortBy { it.alpha2 }
                }
                val phoneSwitch = otpSetting?.isOtp_via_phone == true
                setCountryRowsVisible(phoneSwitch)

                if (countries.isNotEmpty()) {
                    // Without a saved phone code, preselect the country of the current IP
                    var index = -1
                    for (i in countries.indices) {
                        val matchCountry = if (phoneCode == null) {
                            (countries[i].alpha2 == ipInfo?.country_code)
                        } else {
                            // With a saved code, a country matches when its formatted code equals
                            // the string, for example saved "+81" matches calling_code 81; the
                            // first match in sorted order wins when several countries share a
                            // code.
                            formatCallingCode(countries[i]) == phoneCode
                        }
                        if (matchCountry) {
                            index = i
                            break
                        }
                    }
                    // With no match, the setting keeps its old code and name and countryIndex
                    // keeps its old value.
                    if (index >= 0) {
                        val info = countries[index]
                        otpSetting?.phone_code = formatCallingCode(info)
                        otpSetting?.country_name = info.name
                        countryIndex = index
                    }
                    showCurrentOtpInfo()
                }
            }
        }, onError = {
            AppNotSupportDialogFragment.showForError(this@AccountOTPSettingsActivity, it)
            withContext(Dispatchers.Main) {
                // On failure the country rows are hidden whatever the phone switch shows.
                ApiException.showError(it, getString(R.string.otp_setting_internet_fail))
                setCountryRowsVisible(false)
            }
        }, onFinally = {
            withContext(Dispatchers.Main) {
                findViewById<SmartRefreshLayout>(R.id.id_otp_setting_smart_refresh)?.finishRefresh()
            }
        })
    }

    private fun showCurrentOtpInfo() {
        // Defaults: the number row shows the input prompt, and with no setting the first country
        // fills the country row, or empty strings if the list is empty.
        var numberMes: String? = getString(R.string.km_setting_input_number)
        var phoneCode: String? = ""
        var countryName: String? = ""
        if (otpSetting == null) {
            countries.firstOrNull()?.let {
                phoneCode = formatCallingCode(it)
                countryName = it.name
            }
        } else {
            val otpSettingInfo = otpSetting!!
            countryName = otpSettingInfo.country_name
            phoneCode = otpSettingInfo.phone_code
            if (!TextUtils.isEmpty(otpSettingInfo.phone_number)) {
                numberMes = otpSettingInfo.phone_number
            }
            // Setting isChecked here fires the switch listeners in onCreate, which changes
            // ignoreSwitchChange and runs the VIP check for the phone switch.
            findViewById<Switch>(R.id.id_otp_setting_email_switch).isChecked = otpSettingInfo.isOtp_via_email
            findViewById<Switch>(R.id.id_otp_setting_phone_switch).isChecked = otpSettingInfo.isOtp_via_phone
        }
        // Renders as code then name, for example "+81 (Japan)".
        findViewById<TextView>(R.id.id_otp_setting_country_mes).text = String.format(Locale.US, "%s (%s)", phoneCode, countryName)
        findViewById<TextView>(R.id.id_otp_setting_number_mes).text = numberMes
    }

    private fun showPhoneNumberDialog() {
        val dialog = EnterTextDialog(getString(R.string.km_setting_otp_enter_number_title), getString(R.string.km_setting_otp_enter_number_content),
                otpSetting?.phone_number, 17186)
        // Only confirm writes the typed text into the label and the setting; negative and cancel
        // leave both unchanged.
        dialog.setListener(object : EnterTextDialog.EnterTextListener {
            override fun onConfirm(s: String) {
                findViewById<TextView>(R.id.id_otp_setting_number_mes).text = s
                otpSetting?.phone_number = s
            }

            override fun onNegative() {
            }

            override fun onCancel() {
            }
        })
        dialog.show(supportFragmentManager, "EnterTextDialog")
    }

    private fun showCountryDialog() {
        val list = mutableListOf<RadioButtonListItem>()
        countries.forEach {
            // The title carries the alpha2 prefix, for example "(JP) Japan", and the subtitle is
            // the calling code "+81".
            list.add(RadioButtonListItem("(${it.alpha2}) ${it.name}", formatCallingCode(it)))
        }
        val dialog = CountryCodeListDialog(getString(R.string.security_opt_country_selected), list, countryIndex)
        dialog.setListener(object : RadioButtonListDialog.Listener {
            override fun onPositiveClick(position: Int, item: RadioButtonListItem?) {
                item ?: return
                // The label then reads "+81 ((JP) Japan)", and country_name stores the prefixed
                // title, unlike loadData, which stores the bare name.
                val codeStr = String.format(Locale.US, "%s (%s)", item.subtitle, item.title)
                findViewById<TextView>(R.id.id_otp_setting_country_mes).text = codeStr
                countryIndex = position
                otpSetting?.phone_code = item.subtitle
                otpSetting?.country_name = item.title
            }

            override fun onNegativeClick() {
            }

            override fun onCancel() {
            }
        })
        dialog.show(supportFragmentManager, "RadioButtonListDialog")
    }

    /**
     * The country and number label and value rows are shown or hidden together to follow the phone
     * switch.
     */
    private fun setCountryRowsVisible(show: Boolean) {
        if (show) {
            findViewById<TextView>(R.id.id_otp_setting_country_title).show()
            findViewById<TextView>(R.id.id_otp_setting_country_mes).show()
            findViewById<TextView>(R.id.id_otp_setting_number_title).show()
            findViewById<TextView>(R.id.id_otp_setting_number_mes).show()
        } else {
            findViewById<TextView>(R.id.id_otp_setting_country_title).visibility = View.GONE
            findViewById<TextView>(R.id.id_otp_setting_country_mes).visibility = View.GONE
            findViewById<TextView>(R.id.id_otp_setting_number_title).visibility = View.GONE
            findViewById<TextView>(R.id.id_otp_setting_number_mes).visibility = View.GONE
        }
    }

    private fun saveOtpSettings() {
        // With no setting loaded, the activity closes without saving.
        val otpSetting = this.otpSetting ?: finish().run { return }
        // Phone delivery requires a code and then a number, checked in that order with one toast
        // each; email-only settings are saved without checks.
        if (otpSetting.isOtp_via_phone) {
            when {
                TextUtils.isEmpty(otpSetting.phone_code) -> {
                    ToastUtil.showToast(R.string.km_account_sign_up_code_cannot_empty)
                    return
                }
                TextUtils.isEmpty(otpSetting.phone_number) -> {
                    ToastUtil.showToast(R.string.otp_setting_phone_number_empty)
                    return
                }
                else -> updateData(otpSetting)
            }
        } else {
            updateData(otpSetting)
        }
    }

    private fun updateData(otpSetting: OTPSettingBean) {
        // The progress indicator covers the network save and is stopped on both success and error;
        // the activity closes only after the server accepts the setting.
        lifecycleScope.launchWithLog(onExecute = {
            this@AccountOTPSettingsActivity.showProgress(R.string.km_aio_progress_hint_saving_setting)

            ApiService.saveOtpSetting(otpSetting).awaitFirst()

            this@AccountOTPSettingsActivity.stopProgress()
            withContext(Dispatchers.Main) {
                ToastUtil.showToast(getString(R.string.km_aio_saved))
                finish()
            }
        }, onError = {
            this@AccountOTPSettingsActivity.stopProgress()
            AppNotSupportDialogFragment.showForError(this@AccountOTPSettingsActivity, it)
            ApiException.showError(it, getString(R.string.otp_setting_internet_fail))
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the layout exists and unregistered in onDestroy; onMessageEvent looks
        // up views, so the layout must be set before events arrive.
        EventBusUtils.instance.register(this)

        setContentView(R.layout.account_otp_setting_layout)

        // The phone "pro" badge is hidden for VIP users and shown otherwise.
        SpUtils.instance.isDottedSignVip(this) { isDsVip: Boolean ->
            findViewById<TextView>(R.id.id_otp_setting_phone_pro).visibility = if (isDsVip) View.GONE else View.VISIBLE
        }
        // Clicks are routed by comparing the clicked view with fresh lookups of the same ids.
        setOnClickListeners(this, listener = {
            when (it) {
                findViewById<ImageView>(R.id.id_otp_setting_back) -> {
                    onBackPressed()
                }
                findViewById<TextView>(R.id.id_otp_setting_country_mes) -> {
                    showCountryDialog()
                }
                findViewById<TextView>(R.id.id_otp_setting_number_mes) -> {
                    showPhoneNumberDialog()
                }
                findViewById<TextView>(R.id.id_otp_setting_save) -> {
                    saveOtpSettings()
                }
                findViewById<ImageView>(R.id.id_otp_setting_help_iv) -> {
                    // One help fragment instance is created on first tap and reused after that.
                    if (helpFragment == null) {
                        helpFragment = OTPVerificationHelpFragment()
                    }
                    helpFragment?.show(supportFragmentManager, "OTPVerificationHelpFragment")
                }
            }
        }, views = *arrayOf<View>(findViewById<TextView>(R.id.id_otp_setting_country_mes), findViewById<TextView>(R.id.id_otp_setting_number_mes),
                findViewById<ImageView>(R.id.id_otp_setting_back), findViewById<TextView>(R.id.id_otp_setting_save), findViewById<ImageView>(R.id.id_otp_setting_help_iv)))
        // The warning dialog and analytics event appear only when email is switched on after the
        // first change; every change is written to the setting, and the flag clears after the
        // first change.
        findViewById<Switch>(R.id.id_otp_setting_email_switch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !ignoreSwitchChange) {
                WarnDialogFragment.showWarning(getString(R.string.otp_setting_email_checked_title),
                        supportFragmentManager, getString(R.string.otp_setting_email_checked_mes),
                        getString(R.string.confirm_), "", null)
                FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.otpViaEmailEnabled)
            }
            otpSetting?.isOtp_via_email = isChecked
            ignoreSwitchChange = false
        }

        // The enable event is logged before the VIP check, so non-VIP taps are logged too.
        findViewById<Switch>(R.id.id_otp_setting_phone_switch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.otpViaPhoneEnabled)
            }
            // Only VIP users can turn on phone delivery; for others the switch is forced off and
            // the purchase screen opens in OTP_SMS mode. Setting it off fires this listener again
            // with isChecked false.
            SpUtils.instance.isDottedSignVip(this) { isDsVip: Boolean ->
                if (isDsVip) {
                    otpSetting?.isOtp_via_phone = isChecked
                    setCountryRowsVisible(isChecked)
                } else {
                    findViewById<Switch>(R.id.id_otp_setting_phone_switch).isChecked = false
                    IAPActivity.launch(this, IAPFirebaseManager.IapOpenMode.OTP_SMS)
                }
            }
        }
        // autoRefresh triggers the refresh listener, so the first loadData runs through the same
        // path as a manual pull.
        findViewById<SmartRefreshLayout>(R.id.id_otp_setting_smart_refresh).apply {
            setOnRefreshListener {
                loadData()
            }
            autoRefresh()
        }
    }

    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    /**
     * Runs on the main thread; only the "socket_mes_preference" key reloads the settings, and
     * other keys are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: EventMessage<*>) {
        when (messageEvent.key) {
            "socket_mes_preference" -> {
                findViewById<SmartRefreshLayout>(R.id.id_otp_setting_smart_refresh)?.autoRefresh()
            }
        }
    }
}
