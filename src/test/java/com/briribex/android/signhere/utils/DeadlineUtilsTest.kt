/*
 * Checks the text and colour that `DeadlineUtils` gives for an expired, a near and a far deadline.
 * Colours are compared with the app's deadline colour resources.
 */
package com.briribex.android.signhere.utils

import androidx.core.content.ContextCompat
import com.briribex.android.signhere.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Uses the application context so strings and colours come from the app's own resources.
 */
@RunWith(RobolectricTestRunner::class)
class DeadlineUtilsTest {
    @Test
    fun pastNearAndFarDeadlinesGetTheirTextAndColour() {
        val context = RuntimeEnvironment.getApplication()
        // Resolves a colour resource to its ARGB value, the form `getExpiresColor` returns.
        fun color(id: Int) = ContextCompat.getColor(context, id)

        // A negative day count reads as expired.
        assertEquals("Expired", DeadlineUtils.getExpiresText(context, -1, false))
        assertEquals(color(R.color.deadline_expired), DeadlineUtils.getExpiresColor(context, -1))

        // Two days with the flag false reads as days left, in the near colour.
        assertEquals("2 days left", DeadlineUtils.getExpiresText(context, 2, false))
        assertEquals(color(R.color.deadline_near), DeadlineUtils.getExpiresColor(context, 2))

        // Ten days with the flag true reads as "Expires in", in the far colour.
        assertEquals("Expires in 10 days", DeadlineUtils.getExpiresText(context, 10, true))
        assertEquals(color(R.color.deadline_far), DeadlineUtils.getExpiresColor(context, 10))
    }
}
