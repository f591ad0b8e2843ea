package com.briribex.android.signhere.screen.member

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.TextWatcherAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import org.apache.commons.validator.routines.EmailValidator

class ChangeEmailActivity : BaseActivity() {
    companion object Launcher {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, ChangeEmailActivity::class.java))
        }
    }

    private var emailLayout: TextInputLayout? = null
    private var submitButton: MaterialButton? = null
    private var emailInput: EditText? = null

    private fun changeEmail(){
        // The address is read when submit is pressed, so it reflects the text the validator last
        // accepted.
        val email = emailInput?.text?.toString()

        // Any failure in the request closes the progress dialog, then shows both the
        // unsupported-app check and an error message with the change-email fallback text.
        lifecycleScope.launchWithLog(onExecute = {
            showProgress()
            ApiClient.changeEmail(email).await()
            stopProgress()
            withContext(Dispatchers.Main) {
                ToastUtil.showToast(R.string.member_change_email_success)
                // Posts a refresh event so other listening screens can reload the member data
                // after the email change.
                EventBusUtils.instance.postEvent("icon_refresh", true)
                finish()
            }
        }, onError = { e ->
            stopProgress()
            AppNotSupportDialogFragment.showForError(this@ChangeEmailActivity, e)
            ApiException.showError(e, getString(R.string.change_email_fail))
        })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_change_email)
        emailLayout = findViewById(R.id.EmailTextInputLayout)
        submitButton = findViewById(R.id.submitButton)
        emailInput = findViewById(R.id.emailInput)
        submitButton?.withTrigger()?.clickWithTrigger {
            changeEmail()
        }
        // Submit stays unclickable until the text watcher sees an address that passes validation.
        submitButton?.isClickable = false


        emailInput?.addTextChangedListener(object : TextWatcherAdapter() {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(charSequence, start, before, count)
                // An empty or malformed address shows the format error and blocks submit; a valid
                // one clears the error and allows it again.
                if (charSequence.isEmpty() || !EmailValidator.getInstance().isValid(charSequence.toString())) {
                    emailLayout?.error = getString(R.string.signature_emailoption_email_format_error)
                    emailLayout?.isErrorEnabled = true

                    submitButton?.isClickable = false
                } else {
                    emailLayout?.isErrorEnabled = false

                    submitButton?.isClickable = true
                }
            }
        })


    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if(hasFocus){
            // The toolbar is set each time the window regains focus, not only once in onCreate.
            initToolbar(getString(R.string.member_account_item_change_email), false)
        }
    }

}
