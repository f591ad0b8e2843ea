/*
 * Fades, slides, scales, rotates and resizes views with ViewPropertyAnimator and ValueAnimator,
 * and every method returns at once for a null view. The short helpers call the general ones with a
 * 300 ms duration. Expand and collapse both go through animateHeight, which writes
 * layoutParams.height on each frame and then runs the caller's end steps.
 */
package com.briribex.android.signhere.utils

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import androidx.core.animation.doOnEnd

object ViewAnimUtils {
    private const val DEFAULT_DURATION = 300L

    /** Fades [view] in or out and leaves it VISIBLE or GONE. */
    @JvmStatic
    fun animateVisibility(view: View?, show: Boolean, duration: Long) {
        view ?: return
        // Cancelling first stops a running fade-out, whose end action would otherwise set GONE
        // after this fade-in began, since an end action runs only when its animation ends
        // normally.
        view.animate().cancel()
        if (show) {
            // Only a view that was not visible starts from transparent, so showing a view already
            // on screen does not flash.
            if (view.visibility != View.VISIBLE) view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(duration).start()
        } else {
            // GONE is set only when the fade ends, so the view keeps its place in layout while it
            // fades.
            view.animate().alpha(0f).setDuration(duration).withEndAction { view.visibility = View.GONE }.start()
        }
    }

    @JvmStatic
    fun animateAlpha(view: View?, show: Boolean, duration: Long) {
        view?.animate()?.alpha(if (show) 1f else 0f)?.setDuration(duration)?.start()
    }

    /** Slides [view] from below into place, or back down and out of sight. */
    @JvmStatic
    fun animateSlide(view: View?, show: Boolean, duration: Long) {
        view ?: return
        // Hiding moves it down by its own height; before layout the height is 0, so it only fades.
        view.animate().translationY(if (show) 0f else view.height.toFloat()).alpha(if (show) 1f else 0f)
            .setDuration(duration).start()
    }

    @JvmStatic
    fun animateScale(view: View?, show: Boolean, duration: Long, from: Float) {
        view ?: return
        // Showing resets scale to from and opacity to full first; hiding shrinks from the current
        // scale to from and leaves alpha as it is.
        if (show) {
            view.scaleX = from
            view.scaleY = from
            view.alpha = 1f
        }
        val to = if (show) 1f else from
        view.animate().scaleX(to).scaleY(to).setDuration(duration).start()
    }

    /** Turns the main button into a close cross while the menu is expanded. */
    @JvmStatic
    fun animateFab(view: View?, expanded: Boolean, duration: Long) {
        // Rotation is absolute, so repeated calls with the same flag stay at 45 or 0 degrees.
        view?.animate()?.rotation(if (expanded) 45f else 0f)?.setDuration(duration)?.start()
    }

    /** Floats an input's label above the field, or lets it back down onto it. */
    @JvmStatic
    fun animateLabel(view: View?, floating: Boolean, duration: Long) {
        view ?: return
        val scale = if (floating) 0.85f else 1f
        // A pivot at the left edge keeps the label's start in place as it shrinks; it rises by
        // half its height, e.g. 20 pixels for a 40-pixel label.
        view.pivotX = 0f
        view.animate().scaleX(scale).scaleY(scale).translationY(if (floating) -view.height / 2f else 0f)
            .setDuration(duration).start()
    }

    @JvmStatic
    fun hideView(view: View?) = animateVisibility(view, false, DEFAULT_DURATION)

    @JvmStatic
    fun fadeIn(view: View?) = animateVisibility(view, true, DEFAULT_DURATION)

    @JvmStatic
    fun fadeOut(view: View?) = animateVisibility(view, false, DEFAULT_DURATION)

    @JvmStatic
    fun slideIn(view: View?) {
        view ?: return
        // animateSlide never changes visibility, so it is set here, and slideOut leaves the view
        // VISIBLE but transparent and moved down.
        view.visibility = View.VISIBLE
        animateSlide(view, true, DEFAULT_DURATION)
    }

    @JvmStatic
    fun slideOut(view: View?) = animateSlide(view, false, DEFAULT_DURATION)

    /** Grows [view] from no height to its measured height. */
    @JvmStatic
    fun expand(view: View?, onStart: Runnable?, onEnd: Runnable?) {
        view ?: return
        // Measured at the parent's width exactly and unlimited height to get its wrapped height; a
        // null or non-View parent gives width 0.
        view.measure(
            View.MeasureSpec.makeMeasureSpec((view.parent as? View)?.width ?: 0, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        animateHeight(view, 0, view.measuredHeight, onStart) {
            // Returning to WRAP_CONTENT lets later content changes resize it, instead of keeping
            // the fixed pixel height the animator left.
            view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            view.requestLayout()
            onEnd?.run()
        }
        view.visibility = View.VISIBLE
    }

    /** Shrinks [view] to no height and hides it. */
    @JvmStatic
    fun collapse(view: View?, onStart: Runnable?, onEnd: Runnable?) {
        view ?: return
        // Starts from the current laid-out height; afterwards layoutParams.height stays 0 and the
        // view is GONE.
        animateHeight(view, view.height, 0, onStart) {
            view.visibility = View.GONE
            onEnd?.run()
        }
    }

    private fun animateHeight(view: View, from: Int, to: Int, onStart: Runnable?, onEnd: () -> Unit) {
        // onStart runs synchronously, before the animator is created or started.
        onStart?.run()
        ValueAnimator.ofInt(from, to).apply {
            duration = DEFAULT_DURATION
            addUpdateListener {
                view.layoutParams.height = it.animatedValue as Int
                view.requestLayout()
            }
            // onAnimationEnd is also called after a cancel, so the end steps run either way.
            doOnEnd { onEnd() }
            start()
        }
    }
}
