/*
 * Draws a stroked rectangle just inside an image view's edges while setSelect has it switched on.
 * setSelect stores the state and requests a redraw, and onDraw paints the frame over the image.
 */
package com.briribex.android.signhere.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.briribex.android.signhere.R

/** An image (a page thumbnail) framed in the accent colour while it is the selected one. */
class SelectableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.colorAccent)
        // Two density-independent pixels, for example 2 px at density 1 or 6 px at density 3.
        strokeWidth = 2 * resources.displayMetrics.density
    }

    private var framed = false

    /** Draws the frame when [select] is true. */
    fun setSelect(select: Boolean) {
        // Skips the redraw when the state has not changed.
        if (framed == select) return
        framed = select
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (framed) {
            // A stroke is centred on the rectangle's edge, so insetting by half its width keeps
            // the whole line inside the view. At 6 px the frame runs from 3 to width minus 3.
            val inset = framePaint.strokeWidth / 2
            canvas.drawRect(inset, inset, width - inset, height - inset, framePaint)
        }
    }
}
