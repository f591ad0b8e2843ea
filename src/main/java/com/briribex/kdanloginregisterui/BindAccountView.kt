/*
 * Shows a form for linking a third-party sign-in to an account, either with an existing email and
 * password or with a new email. The init block inflates the layout, fills the explanatory texts
 * and routes the three buttons. The create and connect buttons go through local validation, which
 * marks bad fields with an error and runs the matching Runnable only when every checked field
 * passes. Field values are read from the EditTexts on each access, so the view keeps no copy of
 * the input.
 */
package com.briribex.kdanloginregisterui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.apache.commons.validator.routines.EmailValidator

class BindAccountView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Each callback must be assigned before its button is tapped, because reading an unset
     * lateinit property throws.
     */
    lateinit var onClickConnect: Runnable
    lateinit var onClickCreate: Runnable
    lateinit var onClickBack: Runnable

    init {
        // Inflating must come first, since every findViewById below looks up children of this
        // layout.
        View.inflate(context, R.layout.activity_bind_account, this)

        // This is the default name for both texts until a caller passes another one to
        // setThirdPtyName.
        setThirdPtyName("Google")

        this.findViewById<ImageButton>(R.id.btn_bindAccount_back)
                .setOnClickListener { onClickBack.run() }
        this.findViewById<Button>(R.id.btn_bindAccount_create)
                .setOnClickListener{ validateAndCreate() }
        this.findViewById<Button>(R.id.btn_bindAccount_bind)
                .setOnClickListener{ validateAndConnect() }
    }

    private fun validateAndConnect() {
        var isValid = true

        // The emptiness check runs first, so an empty field fails without reaching EmailValidator.
        val isEmailValid = !TextUtils.isEmpty(existingEmail) && EmailValidator.getInstance().isValid(existingEmail)
        val isPwdValid = !TextUtils.isEmpty(existingPwd)

        val email = this.findViewById<EditText>(R.id.et_bindAccount_existingEmail)
        // Both error messages are set before the result is decided, so one tap shows every bad
        // field, and a valid field gets null, which clears an earlier error.
        email.error = if (isEmailValid) null else context.getString(R.string.kdanlrui_email_login_register_dialog_email_error)
        val pwd = this.findViewById<EditText>(R.id.et_bindAccount_existingPwd)
        pwd.error = if (isPwdValid) null else context.getString(R.string.kdanlrui_email_login_register_dialog_pwd_error)

        isValid = isValid && isEmailValid && isPwdValid

        // For example, a valid email with an empty password marks only the password field and
        // skips onClickConnect.
        if (isValid) onClickConnect.run()
    }

    private fun validateAndCreate() {
        var isValid = true

        // Only the new email is checked on this path, because no password is involved.
        val isEmailValid = !TextUtils.isEmpty(newEmail) && EmailValidator.getInstance().isValid(newEmail)

        val email = this.findViewById<EditText>(R.id.et_bindAccount_newEmail)
        email.error = if (isEmailValid) null else context.getString(R.string.kdanlrui_email_login_register_dialog_email_error)

        isValid = isValid && isEmailValid

        if (isValid) onClickCreate.run()
    }

    /**
     * The existing email
     */
    var existingEmail: String
        get() = this.findViewById<EditText>(R.id.et_bindAccount_existingEmail).text.toString()
        set(email) { }

    /**
     * The existing password
     */
    var existingPwd: String
        get() = this.findViewById<EditText>(R.id.et_bindAccount_existingPwd).text.toString()
        set(pwd) { }

    /**
     * The new email
     */
    val newEmail: String
        get() = this.findViewById<EditText>(R.id.et_bindAccount_newEmail).text.toString()

    /**
     * Both strings are formatted with the given name and replace whatever text an earlier call
     * set.
     */
    fun setThirdPtyName(name: String) {
        this.findViewById<TextView>(R.id.tv_bindAccount_bind).text = context.getString(R.string.kdanlrui_bind_account_bind_text, name)
        this.findViewById<TextView>(R.id.tv_bindAccount_bindExplanation).text = context.getString(R.string.kdanlrui_bind_account_bind_explanation, name)
    }
}
