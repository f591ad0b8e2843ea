package com.briribex.android.signhere.widget

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs

/**
 * A list row with a menu behind it: the first child is the row's content, the other children are
 * the menu's buttons, laid out in a row right of the content. Swiping the content left opens the
 * menu; swiping it right, or [closeMenu], closes it. A swipe released past half the menu's width
 * opens it, otherwise it closes.
 */
class SwipeMenuLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var swipeEnabled = true
    private var menuWidth = 0
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var dragging = false
    private var animator: ValueAnimator? = null

    /** Whether swiping opens the menu; turning it off also closes the menu. */
    fun setSwipeEnable(enable: Boolean) {
        swipeEnabled = enable
        if (!enable) closeMenu()
    }

    /** Closes the menu at once. */
    /** Whether the menu is open, wholly or in part. */
    fun isOpen(): Boolean = scrollX > 0

    fun closeMenu() {
        animator?.cancel()
        scrollTo(0, 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val content = if (childCount > 0) getChildAt(0) else null
        if (content != null && content.visibility != View.GONE) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec)
        }
        val contentWidth = content?.takeIf { it.visibility != View.GONE }?.measuredWidth ?: 0
        val contentHeight = content?.takeIf { it.visibility != View.GONE }?.measuredHeight ?: 0
        val width = resolveSize(contentWidth + paddingLeft + paddingRight, widthMeasureSpec)
        val height = resolveSize(contentHeight + paddingTop + paddingBottom, heightMeasureSpec)
        // The content takes the row's width; the menu's buttons take the row's height.
        val innerHeightSpec = MeasureSpec.makeMeasureSpec(height - paddingTop - paddingBottom, MeasureSpec.EXACTLY)
        menuWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            if (i == 0) {
                child.measure(MeasureSpec.makeMeasureSpec(width - paddingLeft - paddingRight, MeasureSpec.EXACTLY), innerHeightSpec)
            } else {
                child.measure(getChildMeasureSpec(widthMeasureSpec, 0, child.layoutParams.width), innerHeightSpec)
                menuWidth += child.measuredWidth
            }
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left = paddingLeft
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            child.layout(left, paddingTop, left + child.measuredWidth, paddingTop + child.measuredHeight)
            left += child.measuredWidth
        }
        if (scrollX > menuWidth) scrollTo(menuWidth, 0)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                animator?.cancel()
                downX = ev.x
                downY = ev.y
                lastX = ev.x
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                if (swipeEnabled && menuWidth > 0 && abs(dx) > touchSlop && abs(dx) > abs(ev.y - downY)) {
                    dragging = true
                    lastX = ev.x
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_UP -> {
                // A tap on the content of an open row closes the menu instead of clicking the row.
                if (scrollX > 0 && ev.x < width - scrollX) {
                    smoothScrollTo(0)
                    return true
                }
            }
        }
        return dragging
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return swipeEnabled && menuWidth > 0
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    if (!swipeEnabled || abs(event.x - downX) <= touchSlop) return true
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                val target = (scrollX + (lastX - event.x)).toInt().coerceIn(0, menuWidth)
                scrollTo(target, 0)
                lastX = event.x
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) smoothScrollTo(if (scrollX > menuWidth / 2) menuWidth else 0)
                dragging = false
            }
        }
        return true
    }

    private fun smoothScrollTo(x: Int) {
        animator?.cancel()
        animator = ValueAnimator.ofInt(scrollX, x).apply {
            duration = ANIMATION_MILLIS
            addUpdateListener { scrollTo(it.animatedValue as Int, 0) }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val ANIMATION_MILLIS = 200L
    }
}
