package com.briribex.android.signhere.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * A page that loads its data only when it is shown (a page of a ViewPager, or a fragment that is
 * hidden and shown). Its view is inflated from [getLayoutId] and set up by [initView]; each time
 * the page becomes visible [onLazyLoad] runs unless [lazyLoaded] is set, and each time it stops
 * being visible [onInvisible] runs. Subclasses set [lazyLoaded] to load once, and clear it to load
 * again on the next show.
 */
abstract class BaseLazyFragment : BaseFragment() {

    /** When true, showing the page again does not call [onLazyLoad]. */
    protected var lazyLoaded = false

    private var shown = false
    private var resumedNow = false

    /** Whether the page is visible now: resumed, the pager's current page and not hidden. */
    protected val isUserVisible: Boolean
        get() = shown

    protected abstract fun getLayoutId(): Int

    /** Sets up the inflated [view], before any [onLazyLoad]. */
    protected abstract fun initView(view: View)

    /** The page became visible and [lazyLoaded] is not set. */
    protected abstract fun onLazyLoad()

    /** The page stopped being visible. */
    protected open fun onInvisible() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    override fun onResume() {
        super.onResume()
        resumedNow = true
        updateShown()
    }

    override fun onPause() {
        super.onPause()
        resumedNow = false
        updateShown()
    }

    @Deprecated("ViewPager's older adapters still report the current page this way")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        updateShown()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        updateShown()
    }

    override fun onDestroyView() {
        shown = false
        super.onDestroyView()
    }

    @Suppress("DEPRECATION")
    private fun updateShown() {
        val nowShown = resumedNow && view != null && userVisibleHint && !isHidden
        if (nowShown == shown) return
        shown = nowShown
        if (nowShown) {
            if (!lazyLoaded) onLazyLoad()
        } else {
            onInvisible()
        }
    }
}
