/*
 * Converts between four-number coordinate lists and Android RectF, in both directions.
 */
package com.briribex.android.signhere.flutter.ext

import android.graphics.RectF

// Coordinate lists are ordered as [left, bottom, right, top].
fun List<Double>?.toCoordinateRectF(): RectF? {
    // A null list, or one with fewer than four entries, returns null before any RectF is built.
    // For example, [10, 20, 30, 40] gives left 10, top 40, right 30, bottom 20. Extra entries are
    // ignored.
    if(this == null) return null
    return RectF(
        this.getOrNull(0)?.toFloat() ?: return null,
        this.getOrNull(3)?.toFloat() ?: return null,
        this.getOrNull(2)?.toFloat() ?: return null,
        this.getOrNull(1)?.toFloat() ?: return null,
    )
}

/**
 * Writes back in the same order that toCoordinateRectF reads, so a round trip keeps the values as
 * floats.
 */
fun RectF.toList(): List<Double> =
    listOf(
        this.left.toDouble(),
        this.bottom.toDouble(),
        this.right.toDouble(),
        this.top.toDouble()
    )
