/*
 * Styles text for a TextView. A color span or a non-underlined link span is placed over the first
 * occurrence of a phrase in a SpannableStringBuilder, and the result is set on the view with link
 * taps enabled. Spans are set in place on the caller's builder.
 */
package com.briribex.android.signhere.utils

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object SpannableStringBuilderUtils {

    fun setTextAndEnableLinks(stringBuilder: SpannableStringBuilder, view: TextView) {
        view.text = stringBuilder
        // Without LinkMovementMethod, URLSpans are drawn but taps on them are not handled.
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    fun createForegroundColorSpan(context: Context, @ColorRes color: Int): ForegroundColorSpan {
        // Resolves the color resource through the context, so theme-dependent colors follow that
        // context.
        return ForegroundColorSpan(ContextCompat.getColor(context, color))
    }

    fun applyColorSpan(
        stringBuilder: SpannableStringBuilder,
        foregroundColorSpan: ForegroundColorSpan,
        selectedText: String
    ) {
        val fullText = stringBuilder.toString()
        // Only the first match is styled, and selectedText must occur in the builder, since an
        // indexOf result of -1 is not a valid span start. For example, "Read terms" with "terms"
        // gives a span from 5 to 10.
        val startIndex = fullText.indexOf(selectedText)
        val endIndex = startIndex + selectedText.length
        stringBuilder.setSpan(foregroundColorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun applyUrlSpan(stringBuilder: SpannableStringBuilder, url: String, selectedText: String) {
        val fullText = stringBuilder.toString()
        val startIndex = fullText.indexOf(selectedText)
        val endIndex = startIndex + selectedText.length
        stringBuilder.setSpan(URLSpanNoUnderLine(url), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Keeps URLSpan's link color and click handling through super, then turns off the underline.
     */
    private class URLSpanNoUnderLine(url: String) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }
}
