/*
 * Converts colours between Flutter's per-channel doubles and Android's packed ARGB int, in both
 * directions.
 */
package com.briribex.android.signhere.flutter.ext

import android.graphics.Color
import androidx.annotation.ColorInt

import com.briribex.android.signhere.flutter.pigeon.WidgetColor

/**
 * Each channel is truncated toward zero, so 127.9 becomes 127. Channels are expected in the 0–255
 * range.
 */
@ColorInt
internal fun WidgetColor.toColorInt() = Color.argb(a.toInt(), r.toInt(), g.toInt(), b.toInt())

/**
 * This reverses toColorInt, so integer channel values survive a round trip unchanged.
 */
internal fun @receiver:ColorInt Int.toWidgetColor() = WidgetColor(
    a = Color.alpha(this).toDouble(),
    r = Color.red(this).toDouble(),
    g = Color.green(this).toDouble(),
    b = Color.blue(this).toDouble()
)
