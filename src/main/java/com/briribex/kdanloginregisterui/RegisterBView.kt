/*
 * Builds the second registration screen variant, where tapping the email button opens an
 * AlertDialog that hosts a reused registration form. The form is inflated once, so what the user
 * typed stays in it after the dialog closes and is still readable through email, name and pwd. The
 * button is disabled while the dialog is open and enabled again when it is dismissed. Social and
 * close taps only forward to base hooks.
 */
package com.briribex.kdanloginregisterui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog

import com.briribex.kdanloginregisterui.widget.EmailRegisterFormView
import com.briribex.kdanloginregisterui.widget.btn.EmailRegisterBtn
import com.briribex.kdanloginregisterui.widget.btn.FacebookRegisterBtn
import com.briribex.kdanloginregisterui.widget.btn.GoogleRegisterBtn

class RegisterBView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
        : BaseRegisterView(context, attrs, defStyleAttr) {
    /**
     * Inflated once with no parent so each dialog can attach it again.
     */
    private val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_email_register, null)
    private val formView: EmailRegisterFormView = dialogView.findViewById(R.id.formView_emailRegisterDialog)
    init {
        View.inflate(context, R.layout.activity_register_b, this)
        setupSwitchTextView(findViewById(R.id.tv_registerB_switchToLogin))
        setupTosAndPpTextView(findViewById(R.id.tv_registerB_tosAndPp))
        setupEmailRegisterButton()
        findViewById<FacebookRegisterBtn>(R.id.view_registerB_fbRegister).setOnClickListener {
            onClickFbRegister.run()
        }
        findViewById<GoogleRegisterBtn>(R.id.view_registerB_googleRegister).setOnClickListener {
            onClickGoogleRegister.run()
        }
        findViewById<ImageButton>(R.id.btn_registerB_close).setOnClickListener {
            onClickClose.run()
        }
    }

    private fun setupEmailRegisterButton() {
        findViewById<EmailRegisterBtn>(R.id.view_registerB_emailRegister).setOnClickListener {
            // Blocks a second dialog while dialogView is still attached to the first one.
            findViewById<EmailRegisterBtn>(R.id.view_registerB_emailRegister).isEnabled = false
            val dialog = AlertDialog.Builder(context)
                .setView(dialogView)
                .setOnDismissListener {
                    // Detach the reused form so the next dialog can host it again
                    (dialogView.parent as ViewGroup).removeAllViews()
                    findViewById<EmailRegisterBtn>(R.id.view_registerB_emailRegister).isEnabled = true
                }
                .show()
            // The register hook runs before dismiss, so the form is still showing when the hook
            // reads email, name and pwd.
            formView.setOnSubmit {
                onClickEmailRegister.run()
                dialog.dismiss()
            }
        }
    }

    /**
     * Reads from the reused form, so the values from the last opening stay readable after the
     * dialog closes.
     */
    override val email: String
        get() = formView.email

    override val name: String
        get() = formView.name

    override val pwd: String
        get() = formView.pwd
}
