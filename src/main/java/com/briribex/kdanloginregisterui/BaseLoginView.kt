package com.briribex.kdanloginregisterui

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Login Fragment layout.
 */
abstract class BaseLoginView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                       defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * When user clicks the login button in the email login form.
     */
    lateinit var onClickEmailLogin: Runnable
    /**
     * When user clicks Facebook login.
     */
    lateinit var onClickFbLogin: Runnable
    /**
     * when user clicks Google login.
     */
    lateinit var onClickGoogleLogin: Runnable
    /**
     * When user clicks terms of service.
     */
    lateinit var onClickTurnOfService: Runnable
    /**
     * When user clicks privacy policy.
     */
    lateinit var onClickPrivacyPolicy: Runnable
    /**
     * When user clicks `switch to register` button.
     */
    lateinit var onClickSwitchToRegister: Runnable
    /**
     * When user has forgot his password.
     */
    lateinit var onClickPwdHelp: Runnable
    /**
     * When user clicks close button.
     */
    lateinit var onClickClose: Runnable

    /**
     * Set `switch to register/login` TextView.
     * Using SpannableString to modify text color or be clickable.
     */
    protected fun setupSwitchTextView(textView: TextView) {
        // Reads whatever text the layout already gave this view, so the whole label becomes one
        // clickable span.
        val str = textView.text
        val color = resources.getColor(R.color.kdanlrui_switch_text)
        // The listener reads onClickSwitchToRegister only when clicked, so the Runnable may be
        // assigned after setup but must be set before the first tap.
        val spannableString = LinkSpanHelper.createClickableSpan(str, color, true, View.OnClickListener { onClickSwitchToRegister.run() })
        // Without LinkMovementMethod the clickable span draws but never receives the tap.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.text = spannableString
    }

    /**
     * Set `terms of service and privacy policy` text view.
     * Using SpannableString to modify text color or be clickable.
     */
    protected fun setupTosAndPpTextView(textView: TextView) {
        // Both link labels come from resources, so each translation supplies its own wording.
        val tos = context.getString(R.string.kdanlrui_terms_of_service)
        val pp = context.getString(R.string.kdanlrui_privacy_policy)
        val color = resources.getColor(R.color.kdanlrui_tos_pp_text)
        // The lateinit callbacks are read inside the listeners, so assigning them after this setup
        // still works; a tap before assignment throws.
        val spannableTos = LinkSpanHelper.createClickableSpan(tos, color, false, View.OnClickListener { onClickTurnOfService.run() })
        val spannablePp = LinkSpanHelper.createClickableSpan(pp, color, false, View.OnClickListener { onClickPrivacyPolicy.run() })

        textView.movementMethod = LinkMovementMethod.getInstance()
        // Appends after any text already in the view, so calling this twice shows the links twice.
        textView.append(spannableTos)
        // The joining " & " is fixed and not localized, unlike the two labels around it.
        textView.append(" & ")
        textView.append(spannablePp)
    }

    /**
     * The value of `email` in the email login form.
     */
    abstract var email: String
    
    /**
     * The value of `password` in the email login form.
     */
    abstract var pwd: String

    /**
     * Set remember checkbox checked.
     *
     * @param isRemember is let user remember this account
     */
    abstract fun setRemember(isRemember: Boolean)
}
