/*
 * Builds a native WidgetField from a Flutter widget by resolving its page, converting its field
 * setting and falling back to a default colour.
 */
package com.briribex.android.signhere.flutter.ext

import com.briribex.android.signhere.flutter.pigeon.WidgetInfo
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.android.signhere.utils.Utils

internal fun WidgetInfo.toWidgetField(pageIndex: Int? = null): WidgetField? {
    // An explicit pageIndex, such as a group's, wins over the setting's own page. With neither
    // present, the widget is dropped.
    val page = pageIndex ?: fieldSetting.page?.toInt() ?: return null
    // The resolved page is passed in, so toBaseFieldSetting does not re-read its default. An
    // unknown field type still drops the widget here.
    val baseFieldSetting = fieldSetting.toBaseFieldSetting(page) ?: return null
    return WidgetField(
        id = infoId,
        email = email,
        value = fieldSetting.value?.toString(),
        coordinates = fieldSetting.coord?.toCoordinateRectF(),
        fieldSetting = baseFieldSetting,
        isChecking = isChecking,
        reviewable = reviewable,
        fillable = fillable,
        checkState = checkState,
        color = color?.toColorInt() ?: Utils.SignerColors[0]
    )
}
