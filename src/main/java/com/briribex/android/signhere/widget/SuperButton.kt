package com.briribex.android.signhere.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.R
import androidx.appcompat.widget.AppCompatButton

/**
 * The app's button (the signature editor's "clear", the signing task's "next"); styled by its
 * layout, or filled with a colour set by [setFillColor] and drawn by [refresh].
 */
class SuperButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    private var fillColor = 0

    fun setFillColor(color: Int) {
        fillColor = color
    }

    /** Draws the fill colour as a rounded background. */
    fun refresh() {
        background = GradientDrawable().apply {
            setColor(fillColor)
            cornerRadius = 4 * resources.displayMetrics.density
        }
    }
}
