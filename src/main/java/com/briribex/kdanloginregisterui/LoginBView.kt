/*
 * Builds the second login screen variant, in which the email login form lives in a dialog instead
 * of on the screen. The form view is inflated once and reused by every dialog, so typed email,
 * password and remember state stay in it between openings. Tapping the email button disables that
 * button and shows an AlertDialog hosting the form. Dismissing the dialog hides the keyboard,
 * detaches the form and re-enables the button. The social and close buttons only forward to hooks
 * from the base view, and the email, pwd and remember accessors all read or write the form
 * directly.
 */
package com.briribex.kdanloginregisterui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog

import com.briribex.kdanloginregisterui.widget.EmailLoginFormView
import com.briribex.kdanloginregisterui.widget.btn.EmailLoginBtn
import com.briribex.kdanloginregisterui.widget.btn.FacebookLoginBtn
import com.briribex.kdanloginregisterui.widget.btn.GoogleLoginBtn

class LoginBView @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : BaseLoginView(context, attrs, defStyleAttr) {
    /**
     * Inflated with no parent so each new dialog can attach it, and created only once so its field
     * values survive between dialogs.
     */
    private val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_email_login, null)
    private val formView: EmailLoginFormView = dialogView.findViewById(R.id.formView_emailLoginDialog)

    init {
        View.inflate(context, R.layout.activity_login_b, this)
        setupTosAndPpTextView(findViewById(R.id.tv_loginB_tosAndPp))
        setupSwitchTextView(findViewById(R.id.tv_loginB_switchToRegister))
        showEmailLoginDialog()
        findViewById<FacebookLoginBtn>(R.id.view_loginB_fbLogin).setOnClickListener {
            onClickFbLogin.run()
        }
        findViewById<GoogleLoginBtn>(R.id.view_loginB_googleLogin).setOnClickListener {
            onClickGoogleLogin.run()
        }
        findViewById<ImageButton>(R.id.btn_loginB_close).setOnClickListener {
            onClickClose.run()
        }
    }

    /**
     * Only installs the email button's click handler; no dialog appears until the button is
     * tapped.
     */
    private fun showEmailLoginDialog() {
        findViewById<EmailLoginBtn>(R.id.view_loginB_emailLogin).setOnClickListener {
            // Disabled while the dialog is open, because a second dialog would try to attach
            // dialogView while it still has a parent, which Android rejects.
            findViewById<EmailLoginBtn>(R.id.view_loginB_emailLogin).isEnabled = false
            val dialog = AlertDialog.Builder(context)
                .setView(dialogView)
                .setOnDismissListener {
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // HIDE_IMPLICIT_ONLY closes the keyboard only if it was not opened explicitly
                    // by the user.
                    if (imm.isActive) {
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0)
                    }
                    // Detach the reused form so the next dialog can host it again
                    (dialogView.parent as ViewGroup).removeAllViews()
                    findViewById<EmailLoginBtn>(R.id.view_loginB_emailLogin).isEnabled = true
                    // Posted so it runs once the dialog window has gone; focusing this view and
                    // using its window token hides any keyboard that is still up.
                    post {
                        requestFocus()
                        imm.hideSoftInputFromWindow(windowToken, 0)
                    }
                }
                .show()
            formView.isRemember = isRemember()
            formView.email = email
            formView.pwd = pwd

            // Both form listeners are set again on each opening, so they always capture the dialog
            // currently shown.
            formView.setOnSubmit {
                dialog.dismiss()
                onClickEmailLogin.run()
            }
            formView.setOnClickPwdHelp {
                onClickPwdHelp.run()
            }
        }
    }

    fun isRemember():Boolean {
        return formView.isRemember
    }

    /**
     * Backed by the form, so a value set here before the dialog opens appears in its field.
     */
    override var email: String
        get() = formView.email
        set(value) { formView.email = value }

    override var pwd: String
        get() = formView.pwd
        set(value) { formView.pwd = value }

    override fun setRemember(remember: Boolean) {
        formView.isRemember = remember
    }
}
