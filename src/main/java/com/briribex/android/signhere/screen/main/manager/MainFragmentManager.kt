/*
 * Keeps one of the main screen's fragments (inbox, timeline or search) shown in R.id.container,
 * identifying each by its class simple name, which is also its transaction tag. showFragment hides
 * every attached fragment, then shows the matching one or builds it through obtainFragment and
 * adds it under that tag. The manager observes the owner's lifecycle from construction; on
 * ON_DESTROY it unregisters itself and removes all three fragments. The visibility queries read
 * the FragmentManager's current list, so they rely on showFragment flushing its transaction before
 * it returns.
 */
package com.briribex.android.signhere.screen.main.manager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.briribex.android.signhere.R
import com.briribex.android.signhere.screen.main.fragment.inbox.InboxTaskFragment
import com.briribex.android.signhere.screen.main.fragment.search.SearchFragment
import com.briribex.android.signhere.screen.main.fragment.timeline.TimelineFragment

import logger.core.debug.DebugLogger

/**
 * 主頁的fragment管理器
 * */
class MainFragmentManager(lifecycleOwner: LifecycleOwner, fm: FragmentManager) : LifecycleObserver {

    private val logTag = "MainFragmentManager"
    private val lifecycle: Lifecycle = lifecycleOwner.lifecycle
    private val fragmentManager: FragmentManager = fm


    /**
     * Registering at construction means onDestroy fires without the caller wiring anything else.
     */
    init {
        lifecycle.addObserver(this)
    }

    /**
     * 依據fragment的class name找到對應的fragment
     * */
    private fun findFragmentByClassName(className: String): Fragment? {
        // Matches on runtime class name rather than tag, and returns the first match or null when
        // none is attached.
        return fragmentManager.fragments
                .filter { className == it.javaClass.simpleName }
                .getOrNull(0)
    }

    /**
     * 依據name建立而應的fragment
     * */
    private fun obtainFragment(fragmentTag: String): Fragment {
        // Any tag other than the timeline or search names, including an unknown one, yields an
        // inbox fragment; an instance already registered under the tag is reused before a new one
        // is built.
        return when (fragmentTag) {
            TimelineFragment::class.java.simpleName -> {
                fragmentManager.findFragmentByTag(fragmentTag) as TimelineFragment? ?: TimelineFragment()
            }
            SearchFragment::class.java.simpleName -> {
                fragmentManager.findFragmentByTag(fragmentTag) as SearchFragment? ?: SearchFragment()
            }
            else -> {
                fragmentManager.findFragmentByTag(fragmentTag) as InboxTaskFragment? ?: InboxTaskFragment()
            }
        }
    }

    /**
     * 移除所有的fragment
     * */
    private fun removeAllFragments() {
        try {
            val fragmentTransaction = fragmentManager.beginTransaction()
            (fragmentManager.findFragmentByTag(InboxTaskFragment::class.java.simpleName) as InboxTaskFragment?)?.let {
                fragmentTransaction.remove(it)
            }
            (fragmentManager.findFragmentByTag(TimelineFragment::class.java.simpleName) as TimelineFragment?)?.let {
                fragmentTransaction.remove(it)
            }
            (fragmentManager.findFragmentByTag(SearchFragment::class.java.simpleName) as SearchFragment?)?.let {
                fragmentTransaction.remove(it)
            }
            // Commits synchronously while allowing state loss, because destruction can come after
            // the state was saved.
            fragmentTransaction.commitNowAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        DebugLogger.withTag(logTag).log("onDestroy")
        // Stops further lifecycle callbacks before the fragments are torn down.
        lifecycle.removeObserver(this)

        removeAllFragments()

    }

    /**
     * 取得帖人看得到的fragment
     * */
    fun getVisibleFragment(): Fragment? {
        // Takes the first fragment that is added, visible and not hidden, or null when nothing is
        // on screen.
        return fragmentManager.fragments
                .filter { it.isAdded && it.isVisible && !it.isHidden }
                .getOrNull(0)
    }

    /**
     * 取得可見fragment的名字
     * */
    fun getVisibleFragmentName(): String? {
        return getVisibleFragment()?.javaClass?.simpleName
    }

    /**
     * 依據fragment name，顯示對應的fragment
     * */
    @Synchronized
    fun showFragment(newFragmentTag: String) {
        // Does nothing when the requested fragment already shows, e.g. a call with
        // "TimelineFragment" while the timeline is visible.
        if (newFragmentTag == getVisibleFragmentName())
            return

        val fragmentTransaction = fragmentManager.beginTransaction()

        // Hiding every fragment first means only the requested one can be shown after the commit.
        fragmentManager.fragments.forEach {
            fragmentTransaction.hide(it)
        }
        try {
            // When the lookup yields null, the lambda after the elvis adds a fresh fragment; e.g.
            // switching from timeline to search with no search fragment yet hides the timeline and
            // adds a new SearchFragment tagged "SearchFragment".
            findFragmentByClassName(newFragmentTag)?.let {
                fragmentTransaction.show(it)

                DebugLogger.withTag(logTag).log(String.format("fragment show : %s", newFragmentTag))
            } ?: {
                fragmentTransaction.add(R.id.container, obtainFragment(newFragmentTag), newFragmentTag)

                DebugLogger.withTag(logTag).log(String.format("fragment add : %s", newFragmentTag))
            }.invoke()

            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            fragmentTransaction.commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs even after an exception and flushes the commit, so the next getVisibleFragment
            // call sees the new state.
            fragmentManager.executePendingTransactions()
        }


    }

}
