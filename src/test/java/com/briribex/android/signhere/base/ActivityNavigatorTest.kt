/*
 * Checks ActivityNavigator and its ActivityManager against real activity lifecycles. Each test
 * opens a stack of BaseActivity subclasses through Robolectric, so the records that the
 * application's lifecycle callbacks keep are what the navigator searches and finishes. The three
 * empty subclasses exist so that lookups by class can tell the screens apart. Assertions read
 * isFinishing, which finish() sets at once, while the last test drives destroy() through the
 * controller to show that a destroyed activity is dropped from the records.
 */
package com.briribex.android.signhere.base

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Screens of a small stack: a home screen, a list and a detail opened from it. */
class HomeTestActivity : BaseActivity()
class ListTestActivity : BaseActivity()
class DetailTestActivity : BaseActivity()

/**
 * ActivityNavigator finds and finishes the activities the application's lifecycle callbacks
 * recorded, and goes back to one of them.
 */
@RunWith(RobolectricTestRunner::class)
class ActivityNavigatorTest {

    /**
     * setup() takes the activity through create, start and resume, so each screen opened later is
     * on top. The order of the open() calls in a test is therefore the stack order its assertions
     * rely on.
     */
    private fun <T : BaseActivity> open(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    @Test
    fun findsTheOpenActivitiesAndForgetsFinishedOnes() {
        val home = open(HomeTestActivity::class.java)
        val list = open(ListTestActivity::class.java)

        // A lookup by class returns the very instance opened, while a class with no open activity
        // yields null rather than throwing.
        assertSame(home, ActivityNavigator.findActivity(HomeTestActivity::class.java))
        assertSame(list, ActivityNavigator.ActivityManager.getTopActivity())
        assertSame(list, ActivityNavigator.currentActivity())
        assertNull(ActivityNavigator.ActivityManager.findActivity(DetailTestActivity::class.java))

        // Finishing by class drops the record at once, without waiting for destroy, so the next
        // lookup misses and the top falls back to home.
        ActivityNavigator.finish(ListTestActivity::class.java)
        assertTrue(list.isFinishing)
        assertFalse(home.isFinishing)
        assertNull(ActivityNavigator.findActivity(ListTestActivity::class.java))
        assertSame(home, ActivityNavigator.ActivityManager.getTopActivity())
    }

    @Test
    fun returnsToTheTargetByFinishingWhatLiesAbove() {
        val home = open(HomeTestActivity::class.java)
        val list = open(ListTestActivity::class.java)
        val detail = open(DetailTestActivity::class.java)

        // With home, list and detail open, returnTo(target, caller) finishes both screens above
        // home and leaves home on top.
        ActivityNavigator.returnTo(HomeTestActivity::class.java, DetailTestActivity::class.java)

        assertTrue(detail.isFinishing)
        assertTrue(list.isFinishing)
        assertFalse(home.isFinishing)
        assertSame(home, ActivityNavigator.ActivityManager.getTopActivity())
    }

    @Test
    fun returnToWithoutTheTargetFinishesOnlyTheCaller() {
        val list = open(ListTestActivity::class.java)
        val detail = open(DetailTestActivity::class.java)

        // With no home screen open, only the caller (detail) is finished; list below it stays
        // open.
        ActivityNavigator.returnTo(HomeTestActivity::class.java, DetailTestActivity::class.java)

        assertTrue(detail.isFinishing)
        assertFalse(list.isFinishing)
    }

    @Test
    fun finish2MainKeepsOnlyTheRegisteredHomeScreen() {
        val home = open(HomeTestActivity::class.java)
        // Registering home marks it as the main screen, which finish2Main keeps while finishing
        // the list and detail above it.
        ActivityNavigator.ActivityManager.register(HomeTestActivity::class.java)
        val list = open(ListTestActivity::class.java)
        val detail = open(DetailTestActivity::class.java)

        ActivityNavigator.finish2Main()

        assertFalse(home.isFinishing)
        assertTrue(list.isFinishing)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun finishesAllButOneClassAndThenEverything() {
        val home = open(HomeTestActivity::class.java)
        val list = open(ListTestActivity::class.java)
        val detail = open(DetailTestActivity::class.java)

        // finishAllExcept keeps only the ListTestActivity, finishing screens both below and above
        // it. exitApp then finishes what remains and empties the records, so getTopActivity gives
        // null.
        ActivityNavigator.ActivityManager.finishAllExcept(ListTestActivity::class.java)
        assertTrue(home.isFinishing)
        assertTrue(detail.isFinishing)
        assertFalse(list.isFinishing)

        ActivityNavigator.ActivityManager.exitApp()
        assertTrue(list.isFinishing)
        assertNull(ActivityNavigator.ActivityManager.getTopActivity())
    }

    @Test
    fun aDestroyedActivityIsNoLongerRecorded() {
        // Driving pause, stop and destroy through the controller, instead of calling finish(),
        // shows that the destroy callback alone removes the record. currentActivity is then null
        // because no other screen was opened in this test.
        val controller = Robolectric.buildActivity(ListTestActivity::class.java).setup()
        controller.pause().stop().destroy()

        assertNull(ActivityNavigator.findActivity(ListTestActivity::class.java))
        assertEquals(null, ActivityNavigator.currentActivity())
    }
}
