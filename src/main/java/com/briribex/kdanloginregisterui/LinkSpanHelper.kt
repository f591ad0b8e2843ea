package com.briribex.kdanloginregisterui

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * Builds the coloured, clickable link texts of the login and register views.
 */
object LinkSpanHelper {

    /**
     * The whole [text] becomes one link in [color], underlined when [underline] is true; a tap
     * reaches [listener].
     */
    @JvmStatic
    fun createClickableSpan(text: CharSequence, color: Int, underline: Boolean, listener: View.OnClickListener): SpannableString {
        val spannable = SpannableString(text)
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = listener.onClick(widget)

            override fun updateDrawState(ds: TextPaint) {
                ds.color = color
                ds.isUnderlineText = underline
            }
        }, 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }
}
