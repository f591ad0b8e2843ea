/*
 * Shows a modal dialog for entering a signer's name and email, either empty for adding or
 * prefilled for editing, and reports the result through the listener. The mode is fixed in the
 * initializer from the constructor values, and it drives prefilling, the title and the positive
 * button text. Each field checks itself when it loses focus, coloring its label and showing an
 * inline error. The positive button is wired only once the dialog is shown; it runs the full check
 * and only then hides the keyboard, calls the listener and dismisses.
 */
package com.briribex.android.signhere.screen.signingtask.widget

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.textfield.TextInputLayout
import com.briribex.android.signhere.R
import com.briribex.android.signhere.utils.KeyboardUtils
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.extension.colorByResId
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss
import org.apache.commons.validator.routines.EmailValidator

class SignerEditDialog(
    private val email: String? = "", private val name: String? = "",
    private val listener: ((type: Int, email: String, name: String) -> Unit)? = null
) : AppCompatDialogFragment() {
    /**
     * The context!! read happens lazily, so these colors must first be used while the fragment is
     * attached, as in the focus listeners and dialog creation.
     */
    private val focusColor by lazy {
        context!!.colorByResId(R.color.colorB0)
    }
    private val normalColor by lazy {
        context!!.colorByResId(R.color.color45)
    }

    // 16385: adding a new signer, 16386: editing an existing one
    private val type: Int
    /**
     * The add mode is chosen only when both email and name are null or empty. For example, email
     * "" with name "Bob" gives 16386.
     */
    init {
        type = if (email.isNullOrEmpty()) {
            if (name.isNullOrEmpty()) {
                16385
            } else {
                16386
            }
        } else {
            16386
        }
    }

    /**
     * The class simple name serves as the fragment tag.
     */
    fun showDialog(fm: FragmentManager) {
        showAllowingStateLoss(fm, SignerEditDialog::class.java.simpleName)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A copy that the system recreates has lost the signer and the listener, so it closes.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = View.inflate(context, R.layout.dialog_add_signer_name, null)
        view.findViewById<EditText>(R.id.id_dialog_setSigner_name).apply {
            // Fields stay blank in add mode even if one constructor value was non-empty.
            if (type == 16386) setText(name)

            // Gaining focus highlights the label and clears any error. Losing focus restores the
            // label color and flags an empty name as required.
            setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        view.findViewById<TextView>(R.id.id_dialog_setSigner_title_name_text)
                            .setTextColor(focusColor)
                        view.findViewById<TextInputLayout>(R.id.id_dialog_input_nameWrapper).apply {
                            isErrorEnabled = false
                        }
                    } else {
                        view.findViewById<TextView>(R.id.id_dialog_setSigner_title_name_text)
                            .setTextColor(normalColor)
                        if (text != null && text.toString().isEmpty()) {
                            view.findViewById<TextInputLayout>(R.id.id_dialog_input_nameWrapper)
                                .apply {
                                    error = view.context.getString(R.string.text_forSigners_name)
                                    isErrorEnabled = true
                                }
                        }
                    }
                }
            })
        }

        view.findViewById<EditText>(R.id.id_dialog_setSigner_email).apply {
            if (type == 16386) setText(email)
            isEnabled = true
            isFocusable = true
            isFocusableInTouchMode = true

            // Focus is requested before the listener is attached, so that listener never sees this
            // first focus.
            requestFocus()
            setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        view.findViewById<TextView>(R.id.id_dialog_setSigner_title_email_text)
                            .setTextColor(focusColor)
                        view.findViewById<TextInputLayout>(R.id.id_dialog_setSigner_emailWrapper)
                            .apply {
                                isErrorEnabled = false
                            }
                    } else {
                        view.findViewById<TextView>(R.id.id_dialog_setSigner_title_email_text)
                            .setTextColor(normalColor)
                        // An empty email gets the required message. Only a non-empty one is passed
                        // to EmailValidator, so one error shows at a time.
                        if (text != null && text.toString().isEmpty()) {
                            view.findViewById<TextInputLayout>(R.id.id_dialog_setSigner_emailWrapper)
                                .apply {
                                    error = view.context.getString(R.string.text_fragment_final_email)
                                    isErrorEnabled = true
                                }
                        } else if (!EmailValidator.getInstance().isValid(text.toString())) {
                            view.findViewById<TextInputLayout>(R.id.id_dialog_setSigner_emailWrapper)
                                .apply {
                                    error = view.context.getString(R.string.text_firstpage_enterValidEmail)
                                    isErrorEnabled = true
                                }
                        }
                    }
                }
            })
        }
        // The label is set to the focused color by hand, because the initial requestFocus above
        // happened before the focus listener existed.
        view.findViewById<TextView>(R.id.id_dialog_setSigner_title_email_text)
            .setTextColor(focusColor)

        val title = getString(if (16385 == type) R.string.title_page_fragment_setSigner_add else R.string.title_page_fragment_setSigner_edit)
        val positiveButtonText = getString(if (16385 == type) R.string.title_button_add else R.string.confirm_)
        val dialog = AlertDialog.Builder(view.context, R.style.AlertDialogTheme)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(positiveButtonText, null)
            .setNegativeButton(R.string.text_cancel, object : DialogInterface.OnClickListener {
                // Only hides the keyboard for both fields; the button's default handling then
                // closes the dialog.
                override fun onClick(dialog: DialogInterface, which: Int) {
                    KeyboardUtils.hideKeyboard(view.findViewById(R.id.id_dialog_setSigner_email))
                    KeyboardUtils.hideKeyboard(view.findViewById(R.id.id_dialog_setSigner_name))
                }
            })
            .create()

        dialog.setCanceledOnTouchOutside(false)
        // Dialog buttons can only be fetched after the dialog is shown, so the positive handler is
        // attached here.
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.withTrigger()?.clickWithTrigger {
                    val _name =
                        view.findViewById<EditText>(R.id.id_dialog_setSigner_name).text?.toString()
                            ?: ""
                    val _email =
                        view.findViewById<EditText>(R.id.id_dialog_setSigner_email).text?.toString()
                            ?: ""
                    // Both fields must be non-empty and the email must pass EmailValidator.
                    // Otherwise a toast is shown and the dialog stays open with the input kept.
                    if (_name.isNotEmpty() && _email.isNotEmpty() && EmailValidator.getInstance()
                            .isValid(_email)
                    ) {
                        try {
                            KeyboardUtils.hideKeyboard(view.findViewById(R.id.id_dialog_setSigner_email))
                            KeyboardUtils.hideKeyboard(view.findViewById(R.id.id_dialog_setSigner_name))
                            // The arguments go in the order type, email, name, which matches the
                            // listener's declared parameters.
                            listener?.invoke(type, _email, _name)

                            // Dismissal runs after the listener, so if the listener or keyboard
                            // hiding throws, the catch prints the trace and the dialog remains
                            // shown.
                            dismissAllowingStateLoss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        ToastUtil.showToast(R.string.toast_controlFrag_inputNotCorrect)
                    }
                } ?: apply {
                    ToastUtil.showToast("positionButton is null")
                }
            }
        })
        return dialog
    }
}
