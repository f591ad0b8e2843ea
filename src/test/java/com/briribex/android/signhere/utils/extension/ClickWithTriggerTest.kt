package com.briribex.android.signhere.utils.extension

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ClickWithTriggerTest {
    @Test
    fun secondTapInsideTheWindowIsDropped() {
        val view = View(RuntimeEnvironment.getApplication())
        var clicks = 0
        view.withTrigger().clickWithTrigger { clicks++ }

        view.performClick()
        view.performClick()

        assertEquals(1, clicks)
    }
}
