/*
 * Converts a Flutter group widget, with its group setting and member widgets, into a native
 * GroupWidgetField. A group whose type string does not parse yields null for the whole group.
 */
package com.briribex.android.signhere.flutter.ext

import com.briribex.android.signhere.flutter.pigeon.FieldSettingGroupOptions_Pigeon
import com.briribex.android.signhere.flutter.pigeon.FieldSettingGroup_Pigeon
import com.briribex.android.signhere.flutter.pigeon.GroupWidgetInfo
import com.briribex.android.signhere.sdkwrapper.model.field.FieldGroupType
import com.briribex.android.signhere.sdkwrapper.model.field.FieldSettingGroup
import com.briribex.android.signhere.sdkwrapper.model.field.FieldSettingGroupOptions
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.utils.Utils

/**
 * The `?: return null` inside the argument list exits this function, so no group is built when its
 * setting fails to convert. A null colour falls back to the first signer colour.
 */
internal fun GroupWidgetInfo.toGroupWidgetField(pageIndex: Int? = null): GroupWidgetField? {
    return GroupWidgetField(
        id = infoId,
        email = email,
        color = color?.toColorInt() ?: Utils.SignerColors[0],
        fieldSetting = groupSetting.toFieldSettingGroup() ?: return null,
        widgetFields = widgetInfos.mapNotNull { it?.toWidgetField(pageIndex) }.toMutableList(),
        coordinates = coord?.toCoordinateRectF()
    )
}

/**
 * An unknown group type string returns null rather than a group without a type.
 */
internal fun FieldSettingGroup_Pigeon.toFieldSettingGroup(): FieldSettingGroup? {
    return FieldSettingGroup(
        fieldGroupObjectId = groupId,
        fieldGroupType = FieldGroupType.parse(type) ?: return null,
        options = options.toFieldSettingGroupOptions()
    )
}

internal fun FieldSettingGroupOptions_Pigeon.toFieldSettingGroupOptions() =
    FieldSettingGroupOptions(
        force = force,
        readOnly = isReadOnly
    )
