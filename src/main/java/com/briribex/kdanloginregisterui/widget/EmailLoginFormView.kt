package com.briribex.kdanloginregisterui.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.briribex.kdanloginregisterui.LinkSpanHelper
import com.briribex.kdanloginregisterui.R

import kotlinx.android.synthetic.main.view_email_login_form.view.*

import org.apache.commons.validator.routines.EmailValidator

class EmailLoginFormView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    init {
        ViewGroup.inflate(getContext(), R.layout.view_email_login_form, this)

        btn_emailLoginForm_login.setOnClickListener { validateLoginForm() }

        setupPwdHelpLink()
    }

    private fun validateLoginForm() {
        val noEmail = TextUtils.isEmpty(getEmail())
        // An empty email is rejected before the validator is asked, so an empty field always gets
        // the email error.
        val validEmail = !noEmail && EmailValidator.getInstance().isValid(getEmail())
        // Passwords need at least 8 characters
        val validPwd = !(TextUtils.isEmpty(getPwd()) || getPwd().length < 8)

        // Both fields are checked and marked on every press, so every bad field shows its error at
        // once, and a null clears an error left by an earlier attempt.
        et_emailLoginForm_email.error = if (validEmail) null else context.getString(R.string.kdanlrui_email_login_register_dialog_email_error)
        et_emailLoginForm_pwd.setError(if (validPwd) null else context.getString(R.string.kdanlrui_email_login_register_dialog_pwd_error))

        // Submission runs only when both fields pass; with no onSubmit set, a valid form does
        // nothing.
        if (validEmail && validPwd) onSubmit?.run()
    }

    private fun setupPwdHelpLink() {
        // The span itself does nothing on click; the whole TextView handles it below
        val linkSpan = LinkSpanHelper.buildLinkSpan(tv_emailLogin_pwdHelp.text, resources.getColor(R.color.kdanlrui_email_login_pwd_helper), true, object : View.OnClickListener {
            // Left empty because the TextView click listener below is what reaches onClickPwdHelp.
            override fun onClick(view: View?) {}
        })

        tv_emailLogin_pwdHelp.text = linkSpan
        // Read at click time, so a listener assigned after construction still takes effect.
        tv_emailLogin_pwdHelp.setOnClickListener { onClickPwdHelp?.onClick(it) }
    }

    fun isRemember(): Boolean = cb_emailLogin_rememberMe.isChecked

    fun setRemember(isRemember: Boolean) {
        cb_emailLogin_rememberMe.isChecked = isRemember
    }

    fun getEmail(): String {
        return et_emailLoginForm_email.text.toString()
    }

    fun getPwd(): String {
        return et_emailLoginForm_pwd.getText().toString()
    }

    fun setEmail(email: String) {
        et_emailLoginForm_email.setText(email, TextView.BufferType.EDITABLE)
    }

    fun setPwd(pwd: String) {
        // Goes through PwdEditText, which is a layout and not an EditText itself, so it cannot
        // take setText directly.
        et_emailLoginForm_pwd.setTextWithType(pwd, TextView.BufferType.EDITABLE)
    }

    var onClickPwdHelp: View.OnClickListener? = null
        set(value) {
            field = value
        }

    var onSubmit: Runnable? = null
        set(value) {
            field = value
        }
}
