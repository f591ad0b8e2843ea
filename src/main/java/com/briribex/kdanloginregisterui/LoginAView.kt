/*
 * Builds login screen style A by inflating its layout and turning the terms/privacy and
 * switch-to-register TextViews into links through the base class helpers. Clicks from the email
 * form and from the Facebook, Google and close buttons are forwarded to the base class Runnables.
 * The email, password and remember values are read and written on the embedded EmailLoginFormView,
 * which is looked up by id on each access.
 */
package com.briribex.kdanloginregisterui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.briribex.kdanloginregisterui.widget.EmailLoginFormView
import com.briribex.kdanloginregisterui.widget.btn.FacebookLoginBtn
import com.briribex.kdanloginregisterui.widget.btn.GoogleLoginBtn

/**
 * The Login Style A Fragment layout.
 * It contains an Email Login Form.
 */
class LoginAView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                           defStyleAttr: Int = 0)
    : BaseLoginView(context, attrs, defStyleAttr) {

    init {
        // This must come first, since every lookup below finds views inside this inflated layout.
        View.inflate(context, R.layout.activity_login_a, this)

        val tosAndPpTextView: TextView = this.findViewById(R.id.tv_loginA_tosAndPp)
        setupTosAndPpTextView(tosAndPpTextView)

        val switchTextView: TextView = this.findViewById(R.id.tv_loginA_switchToRegister)
        // The whole existing text of this view becomes one link that runs onClickSwitchToRegister.
        setupSwitchTextView(switchTextView)

        bindListeners()

        this.findViewById<FacebookLoginBtn>(R.id.view_loginA_fbLogin).setOnClickListener { onClickFbLogin.run() }

        this.findViewById<GoogleLoginBtn>(R.id.view_loginA_googleLogin).setOnClickListener { onClickGoogleLogin.run() }

        this.findViewById<ImageButton>(R.id.btn_loginA_close).setOnClickListener { onClickClose.run() }
    }

    private fun bindListeners() {
        val emailView = this.findViewById<EmailLoginFormView>(R.id.emailLoginFromView_loginA)
        emailView.setOnClickPwdHelp(View.OnClickListener { onClickPwdHelp.run() })
        // These lambdas read the lateinit fields only when invoked, so callers can set them after
        // construction as long as they do so before any click.
        emailView.setOnSubmit(Runnable { onClickEmailLogin.run() })
    }

    /**
     * No value is cached here, and the form view is the only place the input is stored.
     */
    override var email: String
        get() = this.findViewById<EmailLoginFormView>(R.id.emailLoginFromView_loginA).email
        set(email) {
            this.findViewById<EmailLoginFormView>(R.id.emailLoginFromView_loginA).email = email
        }

    override var pwd: String
        get() = this.findViewById<EmailLoginFormView>(R.id.emailLoginFromView_loginA).pwd
        set(pwd) {
            this.findViewById<EmailLoginFormView>(R.id.emailLoginFromView_loginA).pwd = pwd
        }

    override fun setRemember(isRemember: Boolean) {
        this.findViewById<EmailLoginFormView>(R.id.emailLoginFromView_loginA).isRemember = isRemember
    }

    /**
     * Returns the remember state of the email login form.
     */
    fun isFormValid(): Boolean {
        return findViewById<EmailLoginFormView>(R.id.emailLoginFromView_loginA).isRemember
    }
}
