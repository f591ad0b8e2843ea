/*
 * Converts a WidgetField into the Pigeon WidgetInfo message. It copies the flags and check state
 * directly, converts the color int through toWidgetColor, and folds the current value and
 * coordinates into the converted field setting.
 */
package com.briribex.android.signhere.sdkwrapper.model.field.ext

import com.briribex.android.signhere.flutter.ext.toWidgetColor
import com.briribex.android.signhere.flutter.pigeon.WidgetInfo
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.ext.toPigeonFieldSetting
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField

fun WidgetField.toWidgetInfo(): WidgetInfo {
    return WidgetInfo(
        infoId = id,
        email = email,
        color = color.toWidgetColor(),
        fieldSetting = fieldSetting.toPigeonFieldSetting(value, coordinates),
        isChecking = isChecking,
        reviewable = reviewable,
        fillable = fillable,
        checkState = checkState
    )
}
