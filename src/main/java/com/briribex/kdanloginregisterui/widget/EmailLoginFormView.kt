/*
 * Builds an email login form by inflating its layout into this ConstraintLayout and wiring the
 * login button and the password help text. Pressing login reads email and password through the
 * properties below, sets or clears an error on each field, and calls onSubmit only when both pass.
 * Callers register onSubmit and onClickPwdHelp through their setters and may preset the fields
 * through email, pwd and isRemember.
 */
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
        // Inflation must come first, since the synthetic view references used below resolve to
        // children of this layout.
        ViewGroup.inflate(getContext(), R.layout.view_email_login_form, this)

        btn_emailLoginForm_login.setOnClickListener { validateLoginForm() }

        setupPwdHelpLink()
    }

    private fun validateLoginForm() {
        val noEmail = TextUtils.isEmpty(email)
        // The validator runs only on non-empty input, so an empty field is simply invalid and
        // still gets the email error.
        val validEmail = !noEmail && EmailValidator.getInstance().isValid(email)
        // Passwords need at least 8 characters
        val validPwd = !(TextUtils.isEmpty(pwd) || pwd.length < 8)

        // Both errors are set on every press, and a null clears a message left by an earlier
        // failed attempt; for example, a 7-character password shows the password error even when
        // the email is valid.
        et_emailLoginForm_email.error = if (validEmail) null else context.getString(R.string.kdanlrui_email_login_register_dialog_email_error)
        et_emailLoginForm_pwd.setError(if (validPwd) null else context.getString(R.string.kdanlrui_email_login_register_dialog_pwd_error))

        // With no callback registered, a valid form does nothing.
        if (validEmail && validPwd) onSubmit?.run()
    }

    private fun setupPwdHelpLink() {
        // The span itself does nothing on click; the whole TextView handles it below
        val linkSpan = LinkSpanHelper.createClickableSpan(tv_emailLogin_pwdHelp.text, resources.getColor(R.color.kdanlrui_email_login_pwd_helper), true, object : View.OnClickListener {
            override fun onClick(view: View?) {}
        })

        tv_emailLogin_pwdHelp.text = linkSpan
        // Clicks are forwarded with the TextView as the view, and a null listener makes the click
        // a no-op.
        tv_emailLogin_pwdHelp.setOnClickListener { onClickPwdHelp?.onClick(it) }
    }

    var isRemember: Boolean
        get() = cb_emailLogin_rememberMe.isChecked
        set(isRemember) {
            cb_emailLogin_rememberMe.isChecked = isRemember
        }

    var email: String
        get() = et_emailLoginForm_email.text.toString()
        set(email) {
            et_emailLoginForm_email.setText(email, TextView.BufferType.EDITABLE)
        }

    // Set through PwdEditText, which is a layout and not an EditText itself, so it cannot take
    // setText directly.
    var pwd: String
        get() = et_emailLoginForm_pwd.getText().toString()
        set(pwd) {
            et_emailLoginForm_pwd.setTextWithType(pwd, TextView.BufferType.EDITABLE)
        }

    private var onClickPwdHelp: View.OnClickListener? = null

    fun setOnClickPwdHelp(onClickPwdHelp: View.OnClickListener?) {
        this.onClickPwdHelp = onClickPwdHelp
    }

    private var onSubmit: Runnable? = null

    fun setOnSubmit(onSubmit: Runnable?) {
        this.onSubmit = onSubmit
    }
}
