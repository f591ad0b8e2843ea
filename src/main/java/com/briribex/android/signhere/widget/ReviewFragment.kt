/*
 * Shows a full-screen dialog where the user reviews the settings of a one-time-password sign task
 * and then either creates it or changes an existing one. The caller sets a ReviewCallback and
 * calls show(mode, fm); the mode decides which layout section is visible, where the settings come
 * from and what the submit button does. All edits gather in one OTPTaskInfo held by the dialog:
 * the two switches, the date picker's onResult and, in CREATE mode, a server fetch all write into
 * it. Submit hands it to onSaveOtpTask in CREATE mode, or sends it to ApiService.updateOtpTask and
 * then to onChangeOtpTask in CHANGE mode, and logs an analytics event per interaction.
 */
package com.briribex.android.signhere.widget

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.signreader.bean.OTPTaskInfo
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.utils.DateUtils
import com.briribex.android.signhere.utils.KeyboardUtils
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.awaitFirst

/**
 * Implements DateExpirationListener so the date picker it opens can report the chosen deadline
 * back through onResult.
 */
class ReviewFragment : AppCompatDialogFragment(), DateUntilExpirationFragment.DateExpirationListener {

    /**
     * CREATE fetches defaults from the server, shows the message input and leaves the OTP switch
     * enabled; CHANGE fills the fields from the current sign task, disables the OTP switch and
     * submits an update request.
     */
    enum class ReviewMode {
        CREATE, CHANGE
    }

    /**
     * onSaveOtpTask is called on submit in CREATE mode; onChangeOtpTask is called only after the
     * server update succeeds in CHANGE mode. Both receive the dialog's own otpTaskInfo object.
     */
    interface ReviewCallback {
        fun onSaveOtpTask(otpTaskInfo: OTPTaskInfo)

        fun onChangeOtpTask(otpTaskInfo: OTPTaskInfo)
    }

    /**
     * When this is null, the submit button does nothing and the dialog stays open.
     */
    private var callback: ReviewCallback? = null
    /**
     * Working settings that every control writes into. initDate replaces it with a new object on
     * each refresh, and submit reads whatever object is current at that moment.
     */
    private var otpTaskInfo: OTPTaskInfo? = null
    /**
     * Zero means no deadline. The value is passed to the date picker as its starting point and is
     * updated from each picker result.
     */
    private var deadlineMillis: Long = 0
    /**
     * Set by any text change, even one that leaves the input empty, so the edited-message event
     * also requires non-empty text.
     */
    private var isMessageEdited = false

    /**
     * Stored in onAttach and used to inflate the layout; setupClickListeners installs nothing
     * while it is null.
     */
    private var context: Context? = null

    private var closeButton: ImageButton? = null
    private var optionsLayout: RelativeLayout? = null
    /**
     * A new picker is built on every open so it starts from the current deadlineMillis, whereas
     * the two help dialogs are created once and reused.
     */
    private var dateUntilExpirationFragment: DateUntilExpirationFragment? = null
    private var deadlineText: TextView? = null
    private var reminderHelpIcon: ImageView? = null
    private var otpHelpIcon: ImageView? = null
    private var otpVerificationHelpFragment: OTPVerificationHelpFragment? = null
    private var autoReminderHelpFragment: AutoReminderHelpFragment? = null
    private var submitButton: MaterialButton? = null
    private var createOnlyLayout: RelativeLayout? = null
    private var changeOnlyLayout: RelativeLayout? = null
    private var forgetRemindSwitch: Switch? = null
    private var needOtpSwitch: Switch? = null
    private var deadlineLabel: TextView? = null
    private var messageLabel: TextView? = null
    private var messageText: TextView? = null
    private var messageInput: EditText? = null
    private var refreshLayout: SmartRefreshLayout? = null

    private var message: String? = null
    private var deadlineString: String? = null
    /**
     * Stays -1 unless CHANGE mode finds a sign task in PDFOpenManager; this value is sent with the
     * update request.
     */
    private var taskId = -1

    /**
     * Must be set before onCreateDialog runs, which is why show(mode, fm) assigns it before
     * calling super.show. A plain show(fm, tag) leaves CHANGE in place.
     */
    private var reviewMode: ReviewMode = ReviewMode.CHANGE

    private fun showAutoReminderHelp() {
        if (autoReminderHelpFragment == null)
            autoReminderHelpFragment = AutoReminderHelpFragment(reviewMode)

        autoReminderHelpFragment?.show(childFragmentManager, "AutoReminderHelpFragment")
    }

    private fun showDateUntilExpiration() {
        dateUntilExpirationFragment = DateUntilExpirationFragment(deadlineMillis).apply {
            setListener(this@ReviewFragment)
        }
        dateUntilExpirationFragment?.show(childFragmentManager, "DateUntilExpirationFragment")
    }

    private fun showOtpVerificationHelp() {
        if (otpVerificationHelpFragment == null)
            otpVerificationHelpFragment = OTPVerificationHelpFragment()

        otpVerificationHelpFragment?.show(childFragmentManager, "OTPVerificationHelpFragment")
    }

    /**
     * Wired only in CREATE mode, as the pull-to-refresh handler that onStart triggers through
     * autoRefresh. On failure it still ends the refresh animation on the main thread and then
     * shows the error.
     */
    private fun initDate() {
        lifecycleScope.launchWithLog(
            onError = {
                withContext(Dispatchers.Main) { refreshLayout?.finishRefresh() }
                AppNotSupportDialogFragment.showForError(activity, it)
                ApiException.showError(it, getString(R.string.otp_setting_internet_fail))
            },
            onExecute =  {
                val userRelatedInfo = ApiService.getUserRelatedInfo().awaitFirst()
                withContext(Dispatchers.Main) {
                    refreshLayout?.finishRefresh()
                    // Rebuilt from scratch with the server's forget-remind flag, the deadline
                    // picked so far and an empty message. Switch changes made before the fetch are
                    // therefore replaced.
                    otpTaskInfo = OTPTaskInfo(
                        userRelatedInfo.isForget_remind,
                        deadlineMillis > 0L,
                        deadlineMillis,
                        false,
                        ""
                    )
                    // OTP verification is turned on if either channel is enabled; for example,
                    // email off and phone on still gives true.
                    if (userRelatedInfo.isOtp_via_email || userRelatedInfo.isOtp_via_phone) {
                        otpTaskInfo?.isNeed_otp_verify = true
                    }

                    // Setting isChecked fires the listeners installed in onCreateDialog whenever
                    // the state actually changes, so these lines can log switch events and write
                    // the same value back into the new otpTaskInfo.
                    otpTaskInfo?.let { forgetRemindSwitch?.isChecked = it.isForget_remind }
                    otpTaskInfo?.let { needOtpSwitch?.isChecked = it.isNeed_otp_verify }
                }
            }
        )
    }

    fun show(reviewMode: ReviewMode, fm: FragmentManager) {
        this.reviewMode = reviewMode
        super.show(fm, "ReviewFragment")
    }

    /**
     * checkedId values 0 to 3 each log their own event, named for the current mode; any other id
     * logs nothing but still applies the date.
     */
    override fun onResult(checkedId: Int, dateStr: String, timeMillis: Long) {
        val isCreate = reviewMode == ReviewMode.CREATE

        when (checkedId) {
            0 -> {
                FirebaseEventUtils.instance.logAnalyticsEvent(
                    if (isCreate) FirebaseEventNames.CREATE_EXPIRATION_FIRST_OPTION else FirebaseEventNames.CHANGE_EXPIRATION_FIRST_OPTION
                )
            }
            1 -> {
                FirebaseEventUtils.instance.logAnalyticsEvent(
                    if (isCreate) FirebaseEventNames.CREATE_EXPIRATION_SECOND_OPTION else FirebaseEventNames.CHANGE_EXPIRATION_SECOND_OPTION
                )
            }
            2 -> {
                FirebaseEventUtils.instance.logAnalyticsEvent(
                    if (isCreate) FirebaseEventNames.CREATE_EXPIRATION_THIRD_OPTION else FirebaseEventNames.CHANGE_EXPIRATION_THIRD_OPTION
                )
            }
            3 -> {
                FirebaseEventUtils.instance.logAnalyticsEvent(
                    if (isCreate) FirebaseEventNames.CREATE_EXPIRATION_FOURTH_OPTION else FirebaseEventNames.CHANGE_EXPIRATION_FOURTH_OPTION
                )
            }
        }

        deadlineText?.text = dateStr
        otpTaskInfo?.deadline = timeMillis
        // The expiry reminder follows the deadline: timeMillis 0 turns it off, and any positive
        // value turns it on.
        otpTaskInfo?.isExpire_remind = timeMillis > 0
        // Kept so the next time the picker opens it starts from this choice.
        deadlineMillis = timeMillis
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A copy that the system recreates has lost its mode and callback, so it closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses the context stored in onAttach, because the dialog is built before any fragment
        // view exists.
        val root = View.inflate(context, R.layout.dialog_review, null)

        closeButton = root.findViewById(R.id.closeButton)
        optionsLayout = root.findViewById(R.id.optionsLayout)
        deadlineText = root.findViewById(R.id.deadlineText)
        reminderHelpIcon = root.findViewById(R.id.reminderHelpIcon)
        otpHelpIcon = root.findViewById(R.id.otpHelpIcon)
        submitButton = root.findViewById(R.id.submitButton)
        createOnlyLayout = root.findViewById(R.id.createOnlyLayout)
        changeOnlyLayout = root.findViewById(R.id.changeOnlyLayout)
        forgetRemindSwitch = root.findViewById(R.id.forgetRemindSwitch)
        needOtpSwitch = root.findViewById(R.id.needOtpSwitch)
        deadlineLabel = root.findViewById(R.id.deadlineLabel)
        messageLabel = root.findViewById(R.id.messageLabel)
        messageInput = root.findViewById(R.id.messageInput)
        refreshLayout = root.findViewById(R.id.refreshLayout)
        messageText = root.findViewById(R.id.messageText)

        // Defaults that CHANGE mode overwrites from the sign task just below, and that CREATE mode
        // replaces when initDate completes.
        otpTaskInfo = OTPTaskInfo(false, deadlineMillis > 0, deadlineMillis, false, "")

        if (ReviewMode.CREATE == reviewMode) {
            submitButton?.setText(R.string.sign_page_submit_btn)
            createOnlyLayout?.visibility = View.VISIBLE
            changeOnlyLayout?.visibility = View.GONE

            // CREATE shows grey labels; CHANGE uses black at half opacity and disables the OTP
            // switch, so the OTP requirement of an existing task cannot be changed here.
            deadlineLabel?.setTextColor(ContextCompat.getColor(root.context, R.color.md_grey_700))
            messageLabel?.setTextColor(ContextCompat.getColor(root.context, R.color.md_grey_700))
            needOtpSwitch?.isEnabled = true

            refreshLayout?.setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshlayout: RefreshLayout) {
                    initDate()
                }
            })
        } else {
            submitButton?.setText(R.string.otp_change_confirm)
            createOnlyLayout?.visibility = View.GONE
            changeOnlyLayout?.visibility = View.VISIBLE

            deadlineLabel?.setTextColor(Color.BLACK)
            deadlineLabel?.alpha = 0.5f
            messageLabel?.setTextColor(Color.BLACK)
            messageLabel?.alpha = 0.5f
            needOtpSwitch?.isEnabled = false

            // When no sign task is available, the fields keep their layout defaults, otpTaskInfo
            // keeps its defaults and taskId stays -1.
            val signTaskBean = PDFOpenManager.getInstance().getSignTask()
            if (signTaskBean != null) {
                taskId = signTaskBean.task_id
                message = signTaskBean.message

                if (!message.isNullOrEmpty()) messageText?.text = message
                deadlineMillis = signTaskBean.deadline
                // A deadline of zero shows the empty-deadline text; any other value is formatted
                // as year/month/day and shown only if the formatter returns a non-empty string.
                if (deadlineMillis == 0L) {
                    deadlineText?.text = getString(R.string.sign_message_empty_deadline)
                } else {
                    deadlineString = DateUtils.getFormatDateString(deadlineMillis, "yyyy/MM/dd");
                    if (!deadlineString.isNullOrEmpty()) deadlineText?.text = deadlineString
                }
                // Runs before the change listener is attached below, so prefilling the switch logs
                // no analytics event; the model fields are therefore set directly in the block
                // that follows.
                forgetRemindSwitch?.isChecked = signTaskBean.forget_remind

                otpTaskInfo?.let {
                    it.deadline = deadlineMillis
                    it.isForget_remind = signTaskBean.forget_remind
                    it.isExpire_remind = signTaskBean.expire_remind
                }
            }
        }

        // Attached after the CHANGE prefill but before any refresh, so only user toggles and
        // initDate's later updates reach these handlers.
        forgetRemindSwitch?.setOnCheckedChangeListener { _, isChecked: Boolean ->
            FirebaseEventUtils.instance.logAnalyticsEvent(
                if (ReviewMode.CREATE == reviewMode) FirebaseEventNames.CREATE_FORGET_REMIND_SWITCH else FirebaseEventNames.CHANGE_FORGET_REMIND_SWITCH
            )
            otpTaskInfo?.isForget_remind = isChecked }
        needOtpSwitch?.setOnCheckedChangeListener { _, isChecked: Boolean ->
            FirebaseEventUtils.instance.logAnalyticsEvent(
                if (ReviewMode.CREATE == reviewMode) FirebaseEventNames.CREATE_OTP_VERIFY_SWITCH else FirebaseEventNames.CHANGE_OTP_VERIFY_SWITCH
            )
            otpTaskInfo?.isNeed_otp_verify = isChecked
        }
        // Needs context and the bound views, so it must run after the findViewById calls above.
        setupClickListeners()

        messageInput?.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                isMessageEdited = true
            }
        })
        // Only pull-to-refresh is used; loading more at the bottom is disabled.
        refreshLayout?.setEnableLoadMore(false)
        // Walks the whole inflated tree from this root so that touching anywhere outside the
        // message input hides the keyboard.
        bindTouchToHideKeyboard(root.findViewById(R.id.id_otp_review_root))

        val builder = AlertDialog.Builder(root.context)
        builder.setView(root)

        val dialog: Dialog = builder.create()
        // Requested before the dialog is shown, since a window feature cannot be added once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Makes the window full-screen with a transparent background, so the layout itself draws
        // the visible sheet anchored to the bottom.
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(MATCH_PARENT, MATCH_PARENT)

            if (ReviewMode.CREATE == reviewMode) {
                // Runs on every onStart, so a CREATE dialog that comes back to the foreground
                // fetches again and rebuilds otpTaskInfo.
                refreshLayout?.autoRefresh()
            }

            // Hides the navigation bar; the listener below re-applies the flags whenever the
            // system changes UI visibility, so the bar hides again after the user reveals it.
            // KitKat and later use sticky immersive mode, while older versions fall back to
            // low-profile mode.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            decorView.setOnSystemUiVisibilityChangeListener {
                val flag = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> (
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            )
                    else -> (
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_LOW_PROFILE
                            )
                }
                decorView.systemUiVisibility = flag
            }
        }
    }

    override fun onStop() {
        // The try/finally makes sure super.onStop always runs, even if hiding the soft keyboard
        // throws.
        try {
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            super.onStop()
        }
    }

    /**
     * The nested lets install listeners only when context and all five views are non-null; if any
     * one is missing, none of them gets a click listener. A single handler dispatches on the
     * clicked view's id.
     */
    fun setupClickListeners() {
        context?.let { c ->
            closeButton?.let { cb ->
                optionsLayout?.let { ol ->
                    submitButton?.let { sb ->
                        reminderHelpIcon?.let { rh ->
                            otpHelpIcon?.let { oh ->
                                setOnClickListeners(c, { view ->
                                    when (view.id) {
                                        R.id.closeButton -> dismiss()
                                        R.id.optionsLayout -> {
                                            FirebaseEventUtils.instance.logAnalyticsEvent(
                                                if (ReviewMode.CREATE == reviewMode) FirebaseEventNames.CREATE_EXPIRATION_DATE_CLICK else FirebaseEventNames.CHANGE_EXPIRATION_DATE_CLICK
                                            )
                                            showDateUntilExpiration()
                                        }
                                        R.id.reminderHelpIcon -> showAutoReminderHelp()
                                        R.id.otpHelpIcon -> showOtpVerificationHelp()
                                        R.id.submitButton -> {
                                            // Without a callback the tap is ignored in both modes.
                                            if (callback != null) {
                                                if (ReviewMode.CREATE == reviewMode) {
                                                    // An absent input counts as an empty message, which
                                                    // also suppresses the edited-message event.
                                                    val otpMsg = messageInput?.text?.toString() ?: ""
                                                    if (isMessageEdited && otpMsg.isNotEmpty()) {
                                                        FirebaseEventUtils.instance
                                                            .logAnalyticsEvent(FirebaseEventNames.CREATE_MESSAGE_EDITED)
                                                    }
                                                    // The typed message is copied into the settings
                                                    // before they are handed over; this branch does not
                                                    // dismiss the dialog.
                                                    otpTaskInfo?.let {
                                                        it.message = otpMsg
                                                        callback?.onSaveOtpTask(it)
                                                    }
                                                } else {
                                                    loadChangeInfo()
                                                }
                                            }
                                        }
                                    }
                                }, cb, ol, sb, rh, oh)
                            }
                        }
                    }
                }
            }
        }
    }

    fun setReviewCallback(callback: ReviewCallback?) {
        this.callback = callback
    }

    /**
     * Recursive: every non-EditText view gets a touch listener that hides the keyboard and returns
     * false, so the touch still reaches its normal handling. ViewGroups receive both a listener
     * and recursion into their children. Any touch listener a view already had is replaced.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun bindTouchToHideKeyboard(view: View) {
        if (view !is EditText) {
            view.setOnTouchListener { v, event ->
                messageInput?.let { KeyboardUtils.hideKeyboard(it) }
                false
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                bindTouchToHideKeyboard(innerView)
            }
        }
    }

    /**
     * Does nothing if otpTaskInfo is null. A progress indicator covers the request; on success the
     * callback runs and the dialog closes on the main thread, and on error the progress stops, the
     * error is shown and the dialog stays open.
     */
    private fun loadChangeInfo() {
        otpTaskInfo?.let { ot ->
            lifecycleScope.launchWithLog(
                onError = {
                    this@ReviewFragment.stopProgress()
                    AppNotSupportDialogFragment.showForError(activity, it)

                    ApiException.showError(it, getString(R.string.otp_setting_internet_fail))
                }, onExecute = {
                    this@ReviewFragment.showProgress(R.string.otp_changing_msg)

                    ApiService.updateOtpTask(taskId, ot).awaitFirst()

                    this@ReviewFragment.stopProgress()

                    withContext(Dispatchers.Main) {
                        callback?.onChangeOtpTask(ot)
                        dismiss()
                    }
                }
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
