/*
 * Shows a dialog asking for an email address for a password reset, checks it, and hands a valid
 * address to the host. The host is captured in onAttach only if it implements ResetPwdListener. If
 * it does not, a valid submit just closes the dialog. Both buttons are wired in onViewCreated.
 */
package com.briribex.kdanloginregisterui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import org.apache.commons.validator.routines.EmailValidator

class ResetPwdDialogFragment: DialogFragment() {
    private var listener: ResetPwdListener? = null

    fun showDialog(fragmentManager: FragmentManager) {
        // Uses the class's simple name as the fragment tag.
        this.show(fragmentManager, ResetPwdDialogFragment::class.java.simpleName)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The context passed here is the host activity; any other host leaves listener null.
        if(context is ResetPwdListener) {
            listener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_reset_pwd, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btn_resetPwd_positive).setOnClickListener { view ->
            val email = requireView().findViewById<EditText>(R.id.et_resetPwd_email).text.toString()
            // An invalid address, such as "abc", keeps the dialog open and puts an error on the
            // field.
            if (email.isEmpty() || !EmailValidator.getInstance().isValid(email)) {
                val errorTxt =
                    view.context.getString(R.string.kdanlrui_email_login_register_dialog_email_error)
                requireView().findViewById<EditText>(R.id.et_resetPwd_email).error = errorTxt
            } else {
                // With no listener the address is dropped, but the dialog still closes.
                listener?.onEmailSubmitted(email)
                dismiss()
            }
        }
        requireView().findViewById<Button>(R.id.btn_resetPwd_negative).setOnClickListener {
            dismiss()
        }
    }

    interface ResetPwdListener {
        fun onEmailSubmitted(email: String)
    }
}
