package com.briribex.android.signhere.utils.extension

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

/**
 * Get string from resource file with view
 */
fun <T : View> T.getString(@StringRes resId: Int): String =
    context.getString(resId)

/**
 * Get color create from color id with context
 */
fun <T : View> T.colorByResId(@ColorRes colorId: Int): Int =
    context.colorByResId(colorId)

fun Context.colorByResId(@ColorRes colorId: Int): Int =
    ContextCompat.getColor(this, colorId)

/**
 * Make the [callback] function to be executed after views are drawn.
 */
fun View.onGlobalLayout(callback: () -> Unit) {
    val treeObserver = viewTreeObserver
    treeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removed on the first layout pass so the callback runs once.
            treeObserver.removeOnGlobalLayoutListener(this)
            callback()
        }
    })
}

/**
 * View?.afterMeasured {
 * width
 * height
 * }
 */
fun View.afterMeasured(callback: (view: View) -> Unit) {
    // The observer is fetched again on each pass, so removal targets the current observer.
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Layout passes with zero size are ignored and the listener stays registered until the
            // view has a non-zero size.
            if (measuredWidth > 0 && measuredHeight > 0) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                callback(this@afterMeasured)
            }
        }
    })
}

/**
 * Convert dp to px with the view's display density
 */
fun View.dp2px(dp: Int): Int =
    (dp * resources.displayMetrics.density + 0.5f).toInt()

/**
 * Convert px to dp with the view's display density
 */
fun View.px2dp(px: Int): Int =
    (px / resources.displayMetrics.density + 0.5f).toInt()

/** Makes the view visible. */
fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Set click listener to view(s)
 */
fun Context.setViewsClick(
    listener: View.OnClickListener,
    vararg views: View,
) {
    for (view in views) view.setOnClickListener(listener)
}

/**
 * Set one click listener to view(s); null views are skipped.
 */
fun setOnClickListeners(context: Context?, listener: (View) -> Unit, vararg views: View?) {
    for (view in views) view?.clickWithTrigger(listener)
}

@JvmName("setContextOnClickListeners")
fun Context.setOnClickListeners(listener: (View) -> Unit, vararg views: View?) =
    setOnClickListeners(this, listener, *views)

/**
 * Set click listener to view(s) with trigger
 */
@Suppress("UNCHECKED_CAST")
fun <T : View> Context.setViewsClickWithTrigger(
    block: (T) -> Unit,
    vararg views: View,
) {
    for (view in views) view.clickWithTrigger { block(it as T) }
}

/**
 * Set click listener to view(s) with alpha trigger
 */
@Suppress("UNCHECKED_CAST")
fun <T : View> Context.setViewsClickAlphaWithTrigger(
    block: (T) -> Unit,
    vararg views: View,
) {
    for (view in views) view.clickAlphaWithTrigger { block(it as T) }
}

/**
 * Make the [block] function to be executed on click, ignoring clicks that come within the trigger delay.
 */
@Suppress("UNCHECKED_CAST")
fun <T : View> T.clickWithTrigger(block: (T) -> Unit) {
    setOnClickListener {
        if (clickEnable()) {
            block(it as T)
        }
    }
}

/**
 * Similar to [clickWithTrigger], we add view alpha effect when clicking.
 */
@Suppress("UNCHECKED_CAST")
@JvmOverloads
fun <T : View> T.clickAlphaWithTrigger(time: Long = 600, block: (T) -> Unit) {
    // Overwrites any delay set earlier with withTrigger; the default is 600 ms.
    triggerDelay = time
    setOnClickListener {
        if (clickEnable()) {
            it.alpha = 0.6f

            // Alpha stays at 0.6 for 150 ms and the block runs after it is restored, so the action
            // is delayed by that much.
            it.postDelayed({
                it.alpha = 1f
                block(it as T)
            }, 150L)
        }
    }
}

/**
 * Stored as a view tag keyed by a fixed id, so it survives per view instance without subclassing.
 */
private var <T : View> T.triggerLastTime: Long
    get() = if (getTag(1123460103) != null) getTag(1123460103) as Long else 0
    set(value) {
        setTag(1123460103, value)
    }

private var <T : View> T.triggerDelay: Long
    get() = if (getTag(1123461123) != null) getTag(1123461123) as Long else -1
    set(value) {
        setTag(1123461123, value)
    }

fun <T : View> T.withTrigger(delay: Long = 600): T {
    triggerDelay = delay
    return this
}

/**
 * The gap is measured from the previous click even when that click was rejected, so rapid repeated
 * taps keep extending the blocked window.
 */
private fun <T : View> T.clickEnable(): Boolean {
    val currentTime = System.currentTimeMillis()
    // With no delay set, triggerDelay is -1 and any non-negative gap passes, so clickWithTrigger
    // without withTrigger lets every click through.
    val flag = currentTime - triggerLastTime > triggerDelay
    triggerLastTime = currentTime
    return flag
}
