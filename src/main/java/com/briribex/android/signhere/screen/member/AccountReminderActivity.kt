/*
 * Shows and edits the user's expiry reminder choice and forget-remind switch, then sends them to
 * the server. onCreate finds the views, fills the reminder options from a string array and starts
 * a pull-to-refresh, whose listener runs initDate. initDate loads cached settings and then server
 * settings into otpSettingBean, and bindSettings copies them to the views. The switch and the
 * options dialog edit that bean in place. Saving posts the bean and closes the screen, and an
 * event bus message with a matching key reloads the settings.
 */
package com.briribex.android.signhere.screen.member

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.UserRelatedInfoBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.member.bean.OTPSettingBean
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.radiobuttonlist.RadioButtonListDialog
import com.briribex.android.signhere.widget.radiobuttonlist.RadioButtonListItem
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.awaitFirst
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AccountReminderActivity : BaseActivity() {
    private var forgetRemindSwitch: Switch? = null
    private var expiryText: TextView? = null
    private var saveButton: TextView? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var backButton: ImageView? = null

    /**
     * Holds an index into reminderOptions, not a day count. It is read straight from
     * remind_days_before_expire and written back from the dialog's chosen index.
     */
    private var selectedRemindDays = 0
    /**
     * Holds the settings being edited. It stays null until the cache or the server supplies them,
     * and while it is null, edits are not kept and Save only closes the screen.
     */
    private var otpSettingBean: OTPSettingBean? = null
    /**
     * Must be filled before bindSettings runs, because bindSettings looks up the label by
     * position.
     */
    private val reminderOptions = mutableListOf<RadioButtonListItem>()

    companion object {
        fun start(activity: Activity) {
            val intent = Intent(activity, AccountReminderActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }

    private fun initDate() {
        lifecycleScope.launchWithLog(onExecute = {
            // Show the locally stored settings first, then replace them with the server's
            withContext(Dispatchers.Main) {
                // The cached value may be null, and then bindSettings leaves the views unchanged.
                otpSettingBean = SpUtils.instance.otpSettingInfo
                bindSettings()
            }
            val userRelatedInfoBean: UserRelatedInfoBean = ApiService.getUserRelatedInfo().awaitFirst()
            withContext(Dispatchers.Main) {
                // A new bean replaces the current one, so edits made while the request was running
                // are dropped.
                otpSettingBean = OTPSettingBean(
                        userRelatedInfoBean.isForget_remind,
                        userRelatedInfoBean.remind_days_before_expire,
                        userRelatedInfoBean.phone_number,
                        userRelatedInfoBean.isOtp_via_email,
                        userRelatedInfoBean.isOtp_via_phone,
                        userRelatedInfoBean.phone_code,
                )
                bindSettings()
            }
        }, onError = {
            AppNotSupportDialogFragment.showForError(this, it)
            ApiException.showError(it, getString(R.string.otp_setting_internet_fail))
        }, onFinally = {
            withContext(Dispatchers.Main) {
                // Runs in onFinally, so the refresh indicator stops whether the load succeeds or
                // fails.
                refreshLayout?.finishRefresh()
            }
        })
    }

    private fun bindSettings() {
        otpSettingBean?.let {
            selectedRemindDays = it.remind_days_before_expire
            forgetRemindSwitch?.isChecked = it.isForget_remind
            // The stored value is used directly as a position. For example, a value of 2 shows the
            // title of the third entry in expiry_reminder_array.
            expiryText?.text = reminderOptions[selectedRemindDays].title
        }
    }

    private fun showRemindDaysDialog() {
        val dialog = RadioButtonListDialog(getString(R.string.otp_setting_expiry_remind_title), reminderOptions, selectedRemindDays)

        dialog.setListener(object: RadioButtonListDialog.Listener {
            override fun onPositiveClick(index: Int, bean: RadioButtonListItem) {
                // Each of the first four positions logs its own analytics event. Any other
                // position logs nothing, but the choice is still applied below.
                when (index) {
                    0 -> {
                        FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.EXPIRY_REMINDER_OPTION_1)
                    }

                    1 -> {
                        FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.EXPIRY_REMINDER_OPTION_2)
                    }

                    2 -> {
                        FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.EXPIRY_REMINDER_OPTION_3)
                    }

                    3 -> {
                        FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.EXPIRY_REMINDER_OPTION_4)
                    }

                }
                expiryText?.text = bean.title
                selectedRemindDays = index
                // If no settings have loaded yet, only the label and the index change, and the
                // choice is not sent on save.
                otpSettingBean?.remind_days_before_expire = selectedRemindDays
            }

            override fun onCancel() {

            }

            override fun onNegativeClick() {

            }
        })

        dialog.show(supportFragmentManager, "RadioButtonListDialog")
    }

    private fun updateSettings() {
        // With no settings loaded, Save just closes the screen without a request.
        otpSettingBean?.let {
            // Shows the progress dialog for the length of the request and closes the screen only
            // after the update succeeds. On failure it hides the progress dialog, shows the error
            // and stays open so the user can retry.
            lifecycleScope.launchWithLog(onExecute = {
                showProgress(R.string.dialog_loading_msg)
                ApiService.updateOtpSettings(it).awaitFirst()
                stopProgress()
                withContext(Dispatchers.Main) {
                    finish()
                }
            }, onError = {
                stopProgress()
                AppNotSupportDialogFragment.showForError(this, it)
                ApiException.showError(it, getString(R.string.otp_setting_internet_fail))
            })
        } ?: finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Paired with unregister in onDestroy, so the activity receives onMessageEvent only while
        // it exists.
        EventBusUtils.instance.register(this)
        setContentView(R.layout.activity_account_reminder)

        backButton = findViewById(R.id.back_button)
        saveButton = findViewById(R.id.sava_button)
        forgetRemindSwitch = findViewById(R.id.forget_remind_switch)
        expiryText = findViewById(R.id.expiry_text)
        refreshLayout = findViewById(R.id.refresh_layout)

        // Logs the enable event only when the switch turns on while the bean is not already true.
        // bindSettings sets the bean before it sets the switch, so showing a loaded true value
        // does not log the event.
        forgetRemindSwitch?.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked && otpSettingBean?.isForget_remind != true) {
                FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.FORGET_REMIND_ENABLED)
            }
            otpSettingBean?.isForget_remind = isChecked
        }

        // Fills the options before autoRefresh below, which leads to bindSettings looking labels
        // up in this list.
        resources.getStringArray(R.array.expiry_reminder_array).forEach {
            RadioButtonListItem(it).also { item -> reminderOptions.add(item) }
        }

        refreshLayout?.setOnRefreshListener { initDate() }
        refreshLayout?.setEnableLoadMore(false)
        // Triggers the refresh listener, so the first settings load starts here.
        refreshLayout?.autoRefresh()

        // The click handlers are attached only when all three views were found.
        expiryText?.let { expiry ->
            backButton?.let { back ->
                saveButton?.let { save ->
                    setOnClickListeners(this, { v: View ->
                        when (v.id) {
                            R.id.expiry_text -> {
                                showRemindDaysDialog()
                            }

                            R.id.sava_button -> {
                                updateSettings()
                            }

                            R.id.back_button -> {
                                onBackPressed()
                            }
                        }
                    }, expiry, back, save)
                }
            }
        }
    }


    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    /**
     * Delivered on the main thread, so the refresh can be started from here directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: EventMessage<*>) {
        // Events with any other key are ignored.
        if ("socket_mes_preference" == messageEvent.key) {
            refreshLayout?.autoRefresh()
        }
    }
}
