/*
 * Models a group of widget fields that share one setting, and exposes the group's id, kind and
 * page through that setting and its member fields.
 */
package com.briribex.android.signhere.sdkwrapper.model.field

import android.graphics.RectF

data class GroupWidgetField(
    val id: String,
    var email: String?,
    var color: Int,
    val fieldSetting: FieldSettingGroup,
    val widgetFields: MutableList<WidgetField>,
    var coordinates: RectF?
) {
    val fieldName: String
        get() {
            return fieldSetting.fieldGroupObjectId
        }

    val filedGroupType: FieldGroupType
        get() {
            return fieldSetting.fieldGroupType
        }

    val page: Int?
        get() {
            // The page is taken from the first member only, and an empty list gives null.
            return widgetFields.firstOrNull()?.page
        }
}
