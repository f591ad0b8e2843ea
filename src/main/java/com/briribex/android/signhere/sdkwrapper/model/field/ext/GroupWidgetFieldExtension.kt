/*
 * Converts a GroupWidgetField and its settings into the Pigeon message types sent to Flutter,
 * nesting the conversions. The group info carries a converted group setting, that setting's
 * options are converted in turn, and each member field goes through toWidgetInfo.
 */
package com.briribex.android.signhere.sdkwrapper.model.field.ext

import com.briribex.android.signhere.flutter.ext.toList
import com.briribex.android.signhere.flutter.ext.toWidgetColor
import com.briribex.android.signhere.flutter.pigeon.FieldSettingGroupOptions_Pigeon
import com.briribex.android.signhere.flutter.pigeon.FieldSettingGroup_Pigeon
import com.briribex.android.signhere.flutter.pigeon.GroupWidgetInfo
import com.briribex.android.signhere.sdkwrapper.model.field.FieldSettingGroup
import com.briribex.android.signhere.sdkwrapper.model.field.FieldSettingGroupOptions
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField

/**
 * The group rectangle is sent as a list only when present; a null coordinates value becomes a null
 * coord.
 */
fun GroupWidgetField.toGroupWidgetInfo(): GroupWidgetInfo {
    return GroupWidgetInfo(
        infoId = id,
        email = email,
        color = color.toWidgetColor(),
        groupSetting = fieldSetting.toPigeonFieldSettingGroup(),
        widgetInfos = widgetFields.map { it.toWidgetInfo() },
        coord = coordinates?.toList()
    )
}

fun FieldSettingGroup.toPigeonFieldSettingGroup(): FieldSettingGroup_Pigeon {
    return FieldSettingGroup_Pigeon(
        groupId = fieldGroupObjectId,
        type = fieldGroupType.value,
        options = options.toPigeonFieldSettingGroupOptions()
    )
}

/**
 * readOnly is sent under the name isReadOnly; force passes through unchanged.
 */
fun FieldSettingGroupOptions.toPigeonFieldSettingGroupOptions(): FieldSettingGroupOptions_Pigeon {
    return FieldSettingGroupOptions_Pigeon(
        force = force,
        isReadOnly = readOnly
    )
}
