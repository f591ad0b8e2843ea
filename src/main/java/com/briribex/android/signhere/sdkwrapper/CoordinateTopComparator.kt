package com.briribex.android.signhere.sdkwrapper

import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField

/**
 * Sorts widget fields in ascending order of their top coordinate.
 */
internal class CoordinateTopComparator : Comparator<WidgetField> {
    override fun compare(first: WidgetField, second: WidgetField): Int {
        // Fields without coordinates count as top 0, so they sort with the topmost fields.
        return (first.coordinates?.top ?: 0f).compareTo(second.coordinates?.top ?: 0f)
    }
}
