/*
 * Checks BaseLazyFragment's lazy loading by hosting a LazyPage in a test activity and toggling it
 * with fragment hide and show transactions. LazyPage records each hook it receives in events, so
 * the order of init, load and hidden calls can be compared as one list. Its loadOnce switch sets
 * lazyLoaded inside onLazyLoad, and the base class reads that flag to skip later loads.
 */
package com.briribex.android.signhere.base

import android.view.View
import com.briribex.android.signhere.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

class LazyPage(private val loadOnce: Boolean) : BaseLazyFragment() {
    val events = mutableListOf<String>()
    val visibleNow get() = isUserVisible

    override fun getLayoutId() = R.layout.sign_reader_item_userlist
    override fun initView(view: View) {
        events += "init"
    }

    override fun onLazyLoad() {
        events += "load"
        // Setting the flag inside the load is what stops a later show from loading again; left
        // false, each show loads anew.
        if (loadOnce) lazyLoaded = true
    }

    override fun onInvisible() {
        events += "hidden"
    }
}

/** A lazy page loads when it is shown, again on each later show unless it marked itself loaded. */
@RunWith(RobolectricTestRunner::class)
class BaseLazyFragmentTest {

    private fun showIn(page: LazyPage): BaseActivity {
        val activity = Robolectric.buildActivity(HomeTestActivity::class.java).setup().get()
        // commitNow runs the transaction synchronously, so the page is attached and visible before
        // the first assertion, with no looper idling.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        return activity
    }

    private fun setHidden(activity: BaseActivity, page: LazyPage, hidden: Boolean) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        if (hidden) transaction.hide(page) else transaction.show(page)
        transaction.commitNow()
    }

    @Test
    fun loadsOnEachShow() {
        val page = LazyPage(loadOnce = false)
        val activity = showIn(page)
        assertTrue(page.visibleNow)

        setHidden(activity, page, true)
        assertFalse(page.visibleNow)
        setHidden(activity, page, false)

        assertEquals(listOf("init", "load", "hidden", "load"), page.events)
    }

    @Test
    fun aPageMarkedLoadedLoadsOnce() {
        val page = LazyPage(loadOnce = true)
        val activity = showIn(page)
        setHidden(activity, page, true)
        setHidden(activity, page, false)

        assertEquals(listOf("init", "load", "hidden"), page.events)
    }
}
