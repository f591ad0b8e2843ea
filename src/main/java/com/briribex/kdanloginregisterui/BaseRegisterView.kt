package com.briribex.kdanloginregisterui

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Register Fragment layout.
 */
abstract class BaseRegisterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                          defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr){

    /**
     * When user clicks the `register` button in the email register form.
     */
    lateinit var onClickEmailRegister: Runnable
    /**
     * When user clicks Facebook register.
     */
    lateinit var onClickFbRegister: Runnable
    /**
     * When user clicks Google register.
     */
    lateinit var onClickGoogleRegister: Runnable
    /**
     * When user clicks terms of service.
     */
    lateinit var onClickTurnOfService: Runnable
    /**
     * When user clicks privacy policy.
     */
    lateinit var onClickPrivacyPolicy: Runnable
    /**
     * When user clicks `switch to login` button.
     */
    lateinit var onClickSwitchToLogin: Runnable
    /**
     * When user clicks close button.
     */
    lateinit var onClickClose: Runnable

    /**
     * Set `switch to register/login` TextView.
     * Using SpannableString to modify text color or be clickable.
     */
    protected fun setupSwitchTextView(textView: TextView) {
        // Reads the label the layout already holds and turns all of it into one clickable span.
        val str = textView.text
        val color = resources.getColor(R.color.kdanlrui_switch_text)
        // onClickSwitchToLogin is resolved at click time, so it only has to be assigned before the
        // user taps.
        val spannableString = LinkSpanHelper.createClickableSpan(str, color, true, View.OnClickListener { onClickSwitchToLogin.run() })
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.text = spannableString
    }

    /**
     * Set `terms of service and privacy policy` text view.
     * Using SpannableString to modify text color or be clickable.
     */
    protected fun setupTosAndPpTextView(textView: TextView) {
        // Any failure, such as a pattern with fewer than two markers, leaves the text view
        // unchanged instead of crashing the screen.
        try {
            val tos = context.getString(R.string.kdanlrui_terms_of_service)
            val pp = context.getString(R.string.kdanlrui_privacy_policy)
            // The marker is passed as both format arguments so the localized sentence can be split
            // around the two link positions.
            val pattern = context.getString(R.string.kdanlrui_register_tos_and_pp_pattern, "[d*_*b]", "[d*_*b]")

            // With both markers present this gives exactly three pieces, e.g. "By signing up you
            // agree to [d*_*b] and [d*_*b]." splits into "By signing up you agree to ", " and "
            // and ".".
            val splits = pattern.split("[d*_*b]")
            val color = resources.getColor(R.color.kdanlrui_tos_pp_text)
            val spannableTos = LinkSpanHelper.createClickableSpan(tos, color, false, View.OnClickListener { onClickTurnOfService.run() })
            val spannablePp = LinkSpanHelper.createClickableSpan(pp, color, false, View.OnClickListener { onClickPrivacyPolicy.run() })

            textView.movementMethod = LinkMovementMethod.getInstance()
            // The order of the appends must follow the pattern: text, terms link, text, privacy
            // link, text.
            textView.append(splits[0])
            textView.append(spannableTos)
            textView.append(splits[1])
            textView.append(spannablePp)
            // A pattern with only one marker throws here, after some pieces have already been
            // appended, and the catch keeps that partial text.
            textView.append(splits[2])
        } catch (ignored: Exception) {
        }
    }
    
    /**
     * The value of `name` in the email register form.
     */
    abstract val name: String
    
    /**
     * The value of `email` in the email register form.
     */
    abstract val email: String
    
    /**
     * The value of `password` in the email register form.
     */
    abstract val pwd: String
}
