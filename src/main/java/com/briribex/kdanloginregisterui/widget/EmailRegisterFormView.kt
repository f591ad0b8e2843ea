/*
 * Builds an email registration form by inflating its layout and checking name, email and password
 * when the submit button is pressed. Each field gets an error message or has it cleared, and the
 * onSubmit callback runs only when all three pass. Field values are read and preset through the
 * name, email and pwd properties.
 */
package com.briribex.kdanloginregisterui.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.briribex.kdanloginregisterui.R

import kotlinx.android.synthetic.main.view_email_register_form.view.*

import org.apache.commons.validator.routines.EmailValidator

class EmailRegisterFormView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    init {
        ViewGroup.inflate(getContext(), R.layout.view_email_register_form, this)

        btn_emailRegisterForm_submit.setOnClickListener {
            validateRegisterForm()
        }
    }

    private fun validateRegisterForm() {
        // Only an empty name fails; a name of two spaces has length 2 and passes.
        val validName = !TextUtils.isEmpty(name)
        val validEmail = !TextUtils.isEmpty(email) && EmailValidator.getInstance().isValid(email)
        // Passwords need at least 8 characters
        val validPwd = !(TextUtils.isEmpty(pwd) || pwd.length < 8)

        // All three errors are set on each press, so every failing field is marked at once rather
        // than only the first.
        et_emailRegisterForm_name.error = if (validName) null else context.getString(R.string.kdanlrui_email_login_register_dialog_name_error)
        et_emailRegisterForm_email.error = if (validEmail) null else context.getString(R.string.kdanlrui_email_login_register_dialog_email_error)
        et_emailRegisterForm_pwd.setError(if (validPwd) null else context.getString(R.string.kdanlrui_email_login_register_dialog_pwd_error))

        if (validName && validEmail && validPwd) onSubmit?.run()
    }

    var email: String
        get() = et_emailRegisterForm_email.text.toString()
        set(email) {
            et_emailRegisterForm_email.setText(email, TextView.BufferType.EDITABLE)
        }

    var name: String
        get() = et_emailRegisterForm_name.text.toString()
        set(name) {
            et_emailRegisterForm_name.setText(name, TextView.BufferType.EDITABLE)
        }

    var pwd: String
        get() = et_emailRegisterForm_pwd.getText().toString()
        set(pwd) {
            et_emailRegisterForm_pwd.setTextWithType(pwd, TextView.BufferType.EDITABLE)
        }

    private var onSubmit: Runnable? = null

    /**
     * A later call replaces the earlier callback, and passing null stops a valid submission from
     * reaching the caller.
     */
    fun setOnSubmit(onSubmit: Runnable?) {
        this.onSubmit = onSubmit
    }
}
