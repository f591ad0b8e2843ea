/*
 * Picks a deadline string and a colour resource from a day count, testing expired and today before
 * the other cases.
 */
package com.briribex.android.signhere.utils

import android.content.Context
import androidx.core.content.ContextCompat
import com.briribex.android.signhere.R

/**
 * Text and colour of a task's deadline from its days left; a negative count means expired.
 */
object DeadlineUtils {
    /**
     * Days up to and including this count use the near colour: 3 days left is near, 4 is far.
     */
    private const val NEAR_DAYS = 3

    fun getExpiresText(context: Context, expiresInDays: Int, isLong: Boolean): String = when {
        // Negative and zero are tested before isLong, so both text styles share the expired and
        // today strings.
        expiresInDays < 0 -> context.getString(R.string.deadline_expired)
        expiresInDays == 0 -> context.getString(R.string.deadline_today)
        isLong -> context.getString(R.string.deadline_expires_in_days, expiresInDays)
        else -> context.getString(R.string.deadline_days_left, expiresInDays)
    }

    fun getExpiresColor(context: Context, expiresInDays: Int): Int = ContextCompat.getColor(
        context, when {
            expiresInDays < 0 -> R.color.deadline_expired
            // Zero days also lands here, because only a negative count reaches the expired colour.
            expiresInDays <= NEAR_DAYS -> R.color.deadline_near
            else -> R.color.deadline_far
        }
    )
}
