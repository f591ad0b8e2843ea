package com.briribex.android.signhere.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A signer's badge: a disc in the signer's colour ([bgColor]) showing a short text ([content],
 * the signer's number) or, once set, an image ([setBitmap]) in its place.
 */
class SymbolView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val discPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var bitmap: Bitmap? = null

    /** The text in the disc. */
    var content: String = ""
        set(value) {
            field = value
            invalidate()
        }

    /** The disc's colour. */
    var bgColor: Int = Color.GRAY
        set(value) {
            field = value
            invalidate()
        }

    /** Shows [bitmap] in the disc instead of the text; null shows the text again. */
    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (size <= 0) return
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val radius = size / 2
        discPaint.color = bgColor
        canvas.drawCircle(cx, cy, radius, discPaint)
        val image = bitmap
        if (image != null && !image.isRecycled) {
            canvas.drawBitmap(image, null, RectF(cx - radius, cy - radius, cx + radius, cy + radius), bitmapPaint)
        } else if (content.isNotEmpty()) {
            textPaint.textSize = size / 2
            val baseline = cy - (textPaint.ascent() + textPaint.descent()) / 2
            canvas.drawText(content, cx, baseline, textPaint)
        }
    }
}
