package com.briribex.android.signhere.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.ceil
import kotlin.math.floor

/**
 * The signature pad: records the strokes drawn with a finger, each with the pen set by [setPen]
 * when it began. The signature's bitmap is the view's drawing cropped to [signViewRect].
 */
class SignatureEditView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private class Stroke(val path: Path, val paint: Paint)

    private val strokes = mutableListOf<Stroke>()
    private var current: Stroke? = null
    private var lastX = 0f
    private var lastY = 0f
    /** Where the strokes' points lie, without the pen's width. */
    private val pointBounds = RectF()
    private var widestPen = 0f

    private var penWidth = 10f
    private var penColor = Color.BLACK
    private var penAlpha = 255

    /** True while nothing has been drawn since the view was made or [clear]ed. */
    val isEmpty: Boolean
        get() = strokes.isEmpty()

    /**
     * The area the strokes cover, pen width included, within the view's bounds: the part of the
     * view's drawing that holds the signature. The whole view while nothing is drawn.
     */
    val signViewRect: Rect
        get() {
            if (isEmpty) return Rect(0, 0, width, height)
            val margin = widestPen / 2 + 1
            return Rect(
                maxOf(0, floor(pointBounds.left - margin).toInt()),
                maxOf(0, floor(pointBounds.top - margin).toInt()),
                minOf(width, ceil(pointBounds.right + margin).toInt()),
                minOf(height, ceil(pointBounds.bottom + margin).toInt())
            )
        }

    /**
     * Sets the pen for the strokes drawn from now on: [size] is the line width in pixels, [color]
     * its colour and [alpha] its opacity (0 to 255, replacing the colour's own).
     */
    fun setPen(size: Int, color: Int, alpha: Int) {
        penWidth = size.toFloat()
        penColor = color
        penAlpha = alpha
    }

    /** Removes every stroke. */
    fun clear() {
        strokes.clear()
        current = null
        pointBounds.setEmpty()
        widestPen = 0f
        invalidate()
    }

    private fun newPaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = penWidth
        color = penColor
        alpha = penAlpha
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                val stroke = Stroke(Path().apply { moveTo(x, y) }, newPaint())
                if (strokes.isEmpty()) pointBounds.set(x, y, x, y) else pointBounds.union(x, y)
                strokes.add(stroke)
                current = stroke
                widestPen = maxOf(widestPen, penWidth)
                lastX = x
                lastY = y
                // A tap leaves a dot.
                stroke.path.lineTo(x + 0.1f, y)
            }
            MotionEvent.ACTION_MOVE -> {
                val stroke = current ?: return false
                for (i in 0 until event.historySize) {
                    lineTo(stroke, event.getHistoricalX(i), event.getHistoricalY(i))
                }
                lineTo(stroke, x, y)
            }
            MotionEvent.ACTION_UP -> {
                current?.path?.lineTo(x, y)
                current?.let { pointBounds.union(x, y) }
                current = null
            }
            MotionEvent.ACTION_CANCEL -> current = null
            else -> return false
        }
        invalidate()
        return true
    }

    /** Continues [stroke] to (x, y), smoothed through the midpoint of the last two points. */
    private fun lineTo(stroke: Stroke, x: Float, y: Float) {
        stroke.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2)
        pointBounds.union(x, y)
        lastX = x
        lastY = y
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        strokes.forEach { canvas.drawPath(it.path, it.paint) }
    }
}
