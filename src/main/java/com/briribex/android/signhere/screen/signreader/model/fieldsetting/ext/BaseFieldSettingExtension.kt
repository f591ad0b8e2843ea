/*
 * Converts a field setting into the Pigeon messages sent across the Flutter bridge. The outer
 * message carries the options message built by toPigeonFieldSettingOptions. Enum-like properties
 * go out as their value, and Int numbers are widened to Long.
 */
package com.briribex.android.signhere.screen.signreader.model.fieldsetting.ext

import android.graphics.RectF

import com.briribex.android.signhere.flutter.ext.toList
import com.briribex.android.signhere.flutter.pigeon.FieldSettingOptions_Pigeon
import com.briribex.android.signhere.flutter.pigeon.FieldSetting_Pigeon
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.BaseFieldSetting

/**
 * The caller supplies the value and coordinates. A null RectF leaves coord null.
 */
fun BaseFieldSetting.toPigeonFieldSetting(
    value: String?,
    coordinates: RectF?
): FieldSetting_Pigeon {
    return FieldSetting_Pigeon(
        type = fieldType.value,
        objectId = fieldName,
        groupObjectId = fieldGroupObjectId,
        valueType = fieldValueType?.value,
        value = value,
        page = pageIndex.toLong(),
        coord = coordinates?.toList(),
        options = toPigeonFieldSettingOptions(),
        imageRaw = imageRaw
    )
}

/**
 * isRequired maps to force. Each nullable property stays null when unset rather than getting a
 * default.
 */
fun BaseFieldSetting.toPigeonFieldSettingOptions(): FieldSettingOptions_Pigeon {
    return FieldSettingOptions_Pigeon(
        force = isRequired,
        defaultValue = defaultValue,
        defaultType = defaultType,
        isReadOnly = isReadOnly,
        isMultiLine = isMultiLine,
        placeholder = placeholder,
        fontSize = fontSize?.toLong(),
        isFontSizeFixed = isFixedFontSize,
        alignment = alignment?.value,
        isAlignmentFixed = isFixedAlignment,
        length = length?.toLong(),
        validation = validation?.value,
        validationRegex = validationRegex,
        dateFormat = dateFormat?.value,
        dateSetting = dateSetting?.value,
        dateZone = zone?.toLong()
    )
}
