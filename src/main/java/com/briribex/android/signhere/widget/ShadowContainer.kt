package com.briribex.android.signhere.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A frame that draws a soft shadow under each of its shown children (a rounded card look); give
 * the children margins so that the shadow has room.
 */
class ShadowContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val cornerRadius = 8 * density
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        setShadowLayer(4 * density, 0f, 1 * density, SHADOW_COLOR)
    }

    init {
        // The shadow layer is drawn only in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        setWillNotDraw(false)
    }

    override fun dispatchDraw(canvas: Canvas) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != View.VISIBLE) continue
            canvas.drawRoundRect(
                child.left.toFloat(), child.top.toFloat(), child.right.toFloat(), child.bottom.toFloat(),
                cornerRadius, cornerRadius, shadowPaint
            )
        }
        super.dispatchDraw(canvas)
    }

    private companion object {
        const val SHADOW_COLOR = 0x40000000
    }
}
