/*
 * Builds the first registration screen variant, in which the email form sits inline in the layout
 * rather than in a dialog. Its init block inflates the layout, sets up the switch and terms texts
 * through base helpers, and forwards submit, social and close taps to base hooks. The email, name
 * and pwd getters look up the form by ID on every read, so they work only after init has inflated
 * the layout.
 */
package com.briribex.kdanloginregisterui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton

import com.briribex.kdanloginregisterui.widget.EmailRegisterFormView
import com.briribex.kdanloginregisterui.widget.btn.FacebookRegisterBtn
import com.briribex.kdanloginregisterui.widget.btn.GoogleRegisterBtn

class RegisterAView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
        : BaseRegisterView(context, attrs, defStyleAttr) {
    init {
        View.inflate(context, R.layout.activity_register_a, this)
        setupSwitchTextView(findViewById(R.id.tv_registerA_switchToLogin))
        setupTosAndPpTextView(findViewById(R.id.tv_registerA_tosAndPp))
        // Submitting the inline form goes straight to the register hook, with no dialog to close.
        findViewById<EmailRegisterFormView>(R.id.emailRegisterFromView_registerA).setOnSubmit {
            onClickEmailRegister.run()
        }
        findViewById<FacebookRegisterBtn>(R.id.view_registerA_fbRegister).setOnClickListener {
            onClickFbRegister.run()
        }
        findViewById<GoogleRegisterBtn>(R.id.view_registerA_googleRegister).setOnClickListener {
            onClickGoogleRegister.run()
        }
        findViewById<ImageButton>(R.id.btn_registerA_close).setOnClickListener {
            onClickClose.run()
        }
    }

    /**
     * A fresh view lookup on each read, so the value is always the field's current text.
     */
    override val email: String
        get() = findViewById<EmailRegisterFormView>(R.id.emailRegisterFromView_registerA).email

    override val name: String
        get() = findViewById<EmailRegisterFormView>(R.id.emailRegisterFromView_registerA).name

    override val pwd: String
        get() = findViewById<EmailRegisterFormView>(R.id.emailRegisterFromView_registerA).pwd
}
