/*
 * Collects a one-time verification code on a custom number keyboard and passes it on through the
 * event bus. The code itself is not checked here: onConfirm posts the digits under the key
 * OTP_confirm_code, and a reply under OTP_confirm_error clears the input and shows the error line.
 * The companion start method passes the task's values as intent extras, and onCreate reads them
 * back before binding the views and starting the countdown. The subtitle comes from an OTP setting
 * that is either cached in SpUtils or fetched first. Clicking the countdown view asks the server
 * to resend the code. The activity registers with the event bus in onCreate and unregisters in
 * onDestroy.
 */
package com.briribex.android.signhere.screen.member

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator.ActivityManager
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.member.bean.OTPSettingBean
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.CountDownTimerTextView
import com.briribex.android.signhere.widget.numberkeyboard.ConFirmNumber
import com.briribex.android.signhere.widget.numberkeyboard.KeyboardAdapter
import com.briribex.android.signhere.widget.numberkeyboard.NumberKeyboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

/**
 * Title: OTP驗證頁
 * @see 繼承 [BaseActivity], [KeyboardAdapter.OnKeyClickListener]
 *
 * @see onCreate 畫面初始化
 * @see onConfirm 執行確認輸入動作
 * @see onNumberClick 選擇數字鍵
 * @see onDelete 刪除數字
 * @see onResendOTPVerification 重新發送驗證碼
 * @see updateSubtitle 更新顯示 OTP 文字
 * @see onDestroy 停止監聽事件,並移除註冊事件
 *
 * @see companion object 伴生物件
 * @see start 提供靜態方法, [Activity]進行跳轉
 *
 * @constant [keyboard] 自定義數字鍵盤
 * @constant [confirmNumber] 自定義確認碼數位
 * @constant [subtitleView] 顯示 OTP 文字控制項
 * @constant [errorView] 顯示 錯誤訊息 控制項
 * @constant [timerView] 顯示倒數秒數控制項
 *
 * @constant [errorCode] 錯誤代碼 Int
 * @constant [uuid], [taskId] 請求驗證碼用參數
 * @constant [phoneNumber] 手機號碼 String
 * @constant [otpEmail] 指定接收驗證碼信箱 String
 * @constant [subtitle] 顯示 OTP 文字內容 String
 * @constant [sendEmail] 資料正在哪 String
 *
 */
class OTPConfirmActivity : BaseActivity(), KeyboardAdapter.OnKeyClickListener {

    /**
     * These view references stay null until onCreate binds them, so every use goes through a safe
     * call.
     */
    private var keyboard : NumberKeyboard? = null
    private var confirmNumber: ConFirmNumber? = null
    private var subtitleView: AppCompatTextView? = null
    private var errorView: AppCompatTextView? = null
    private var timerView: CountDownTimerTextView? = null

    /**
     * Becomes -1 when the caller passed no error_code extra. Only 406031 makes the error line
     * visible when the screen opens.
     */
    private var errorCode: Int = 0
    private var uuid: String? = null
    /**
     * Becomes -1 when the extra is missing, and is sent unchanged when the code is resent.
     */
    private var taskId: Int = 0
    /**
     * These initial values are replaced in onCreate by the intent extras, which may be null.
     */
    private var phoneNumber: String? = "110"
    private var otpEmail: String? = ""
    private var subtitle: String = ""
    private var sendEmail: String? = ""

    /**
     * Shows a progress dialog that stays up until an OTP_confirm_error event arrives or the
     * activity stops while finishing. confirmNum is null if the ConFirmNumber view was not found.
     */
    override fun onConfirm() {
        showProgress(R.string.loading)
        val confirmNum = confirmNumber?.getNumbers()
        EventBusUtils.instance.postEvent("OTP_confirm_code", confirmNum)
    }

    /**
     * After each digit, the confirm key is enabled whenever getNumbers returns a non-empty value.
     * What counts as non-empty is up to ConFirmNumber.
     */
    override fun onNumberClick(number: Int) {
        if (confirmNumber != null) {
            confirmNumber?.setNumber(number)
            val confirmNum = confirmNumber?.getNumbers()
            keyboard?.setConfirmKeyStatus(!(confirmNum == null || confirmNum.isEmpty()))
        }
    }

    /**
     * Any deletion disables the confirm key, even when digits remain. The next onNumberClick
     * enables it again.
     */
    override fun onDelete() {
        confirmNumber?.deleteLast()
        keyboard?.setConfirmKeyStatus(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusUtils.instance.register(this)

        setContentView(R.layout.activity_otp_confirm)

        // The extra keys read here must match the ones written in start.
        errorCode = intent.getIntExtra("error_code", -1)
        uuid = intent.getStringExtra("uuid")
        taskId = intent.getIntExtra("task_id", -1)
        phoneNumber = intent.getStringExtra("phone_number")
        otpEmail = intent.getStringExtra("otp_email")
        sendEmail = intent.getStringExtra("send_email")

        keyboard = findViewById(R.id.vNumKeyboard)
        keyboard?.show()
        keyboard?.setOnKeyBoardClickListener(this)

        confirmNumber = findViewById(R.id.vConFirmNum)
        subtitleView = findViewById(R.id.tvPinTitle)
        errorView = findViewById(R.id.tvCheckErrorTitle)
        timerView = findViewById(R.id.vCountDownTimer)
        timerView?.startCountDown()
        // Uses INVISIBLE rather than GONE, so the error line keeps its layout space and the layout
        // does not shift when onMessageEvent later shows it.
        errorView?.visibility =
            if (errorCode == 406031) View.VISIBLE else View.INVISIBLE

        // A cached setting is used directly. Otherwise the subtitle is read back from SpUtils
        // after the fetch, not taken from the call's result. If nothing was stored, updateSubtitle
        // gets null and uses the account-based fallback text.
        val otpSetting = SpUtils.instance.otpSettingInfo
        if (otpSetting != null) {
            updateSubtitle(otpSetting)
        } else {
            lifecycleScope.launchWithLog(onExecute = {
                showProgress(R.string.loading)
                ApiService.fetchOtpSetting().awaitFirst()
                stopProgress()
                withContext(Dispatchers.Main) {
                    updateSubtitle(SpUtils.instance.otpSettingInfo)
                }
            }, onError = {
                stopProgress()
                AppNotSupportDialogFragment.showForError(this@OTPConfirmActivity, it)
                ApiException.showError(it)
                withContext(Dispatchers.Main) {
                    // When the fetch fails, the subtitle falls back to the text used when no
                    // setting exists, built from the member account.
                    updateSubtitle(null)
                }
            })
        }

        // Resends to the cached member's email, or to an empty string when no member info exists.
        // Any exception from logging the analytics event or launching the request is only printed.
        timerView?.withTrigger()?.clickWithTrigger {
            try {
                FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.V2)
                onResendOTPVerification(taskId, SpUtils.instance.memberInfo?.email ?: "")
            }catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Progress is shown for the request and dismissed on both success and failure.
     */
    private fun onResendOTPVerification(signTaskId: Int, signerEmail: String?) {
        lifecycleScope.launchWithLog(onExecute = {
            showProgress(R.string.loading)
            ApiService.sendOtpVerification(uuid, signTaskId, signerEmail).awaitFirst()
            stopProgress()
            withContext(Dispatchers.Main) {
                // A successful resend restarts the countdown and confirms with a toast.
                timerView?.startCountDown()
                ToastUtil.showToast(R.string.send_success)
            }
        }, onError = {
            stopProgress()
            AppNotSupportDialogFragment.showForError(this@OTPConfirmActivity, it)
            withContext(Dispatchers.Main) {
                // showForError runs for every failure, and only an ApiException is checked for a
                // code. 400039 shows not_support and leaves the screen through onBackPressed.
                // 400041 shows the same toast but stays. 406032 shows ip_restriction. Any other
                // failure goes to the generic error display.
                if (it is ApiException) {
                    when (it.getErrorCode()) {
                        400039 -> {
                            ToastUtil.showToast(R.string.not_support)
                            onBackPressed()
                        }
                        400041 -> {
                            ToastUtil.showToast(R.string.not_support)
                        }
                        406032 -> {
                            ToastUtil.showToast(R.string.ip_restriction)
                        }
                        else -> {
                            ApiException.showError(it)
                        }
                    }
                } else {
                    ApiException.showError(it)
                }
            }
        })
    }

    /**
     * Chooses the text from the two delivery flags. Phone only formats with phoneNumber, and email
     * only with otpEmail. Both uses the combined template, phone first. Neither uses the none
     * template with sendEmail. With no setting at all, the same none template gets the member
     * account instead. For example, isOtp_via_phone true and isOtp_via_email false formats
     * otp_confirm_subtitle with phoneNumber. Locale.US keeps the formatting the same whatever the
     * device language. A formatting exception is printed and leaves the view's text unchanged.
     */
    private fun updateSubtitle(otpSetting: OTPSettingBean?) {
        try {
            subtitle = if (otpSetting == null) {
                String.format(Locale.US, getString(R.string.otp_confirm_none_subtitle),
                    SpUtils.instance.memberInfo?.account ?: ""
                )
            } else {
                when {
                    otpSetting.isOtp_via_phone && !otpSetting.isOtp_via_email -> {
                        String.format(Locale.US, getString(R.string.otp_confirm_subtitle), phoneNumber)
                    }
                    !otpSetting.isOtp_via_phone && otpSetting.isOtp_via_email -> {
                        String.format(Locale.US, getString(R.string.otp_confirm_subtitle), otpEmail)
                    }
                    otpSetting.isOtp_via_phone && otpSetting.isOtp_via_email -> {
                        String.format(Locale.US, getString(R.string.otp_confirm_email_phone_subtitle),
                            phoneNumber, otpEmail
                        )
                    }
                    else -> {
                        String.format(Locale.US, getString(R.string.otp_confirm_none_subtitle), sendEmail)
                    }
                }
            }

            subtitleView?.text = subtitle
        }catch (e :Exception){
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy, which pairs with the register call in onCreate.
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    /**
     * Delivered on the main thread, and every other event key is ignored. A rejected code clears
     * the digits, disables the confirm key, shows the error line and dismisses the progress dialog
     * started by onConfirm.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage<*>) {
        if ("OTP_confirm_error" == event.key) {
            confirmNumber?.clear()
            keyboard?.setConfirmKeyStatus(false)
            errorView?.visibility = View.VISIBLE
            stopProgress()
        }
    }

    override fun onStop() {
        // Progress is dismissed only when the activity is finishing, so a dialog from onConfirm or
        // a pending request survives an ordinary stop.
        if (isFinishing) {
            stopProgress()
        }
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Runs again each time the window regains focus, always with an empty title and false
            // as the second argument.
            initToolbar("", false)
        }
    }

    companion object {

        /**
         * 跳轉顯示 [OTPConfirmActivity]
         */
        fun start(
            activity: Activity,
            errorCode: Int,
            uuid: String?,
            taskId: Int,
            phoneNumber: String?,
            otpEmail: String?,
            sendEmail: String?
        ) {
            // Calls ActivityManager.finishActivity for this class before starting a fresh instance
            // with the new extras. FLAG_ACTIVITY_NEW_TASK lets the start proceed from whatever
            // Activity the caller passes.
            ActivityManager.finishActivity(OTPConfirmActivity::class.java)
            val intent = Intent(activity, OTPConfirmActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("error_code", errorCode)
            intent.putExtra("uuid", uuid)
            intent.putExtra("task_id", taskId)
            intent.putExtra("phone_number", phoneNumber)
            intent.putExtra("otp_email", otpEmail)
            intent.putExtra("send_email", sendEmail)
            activity.startActivity(intent)
        }
    }
}
