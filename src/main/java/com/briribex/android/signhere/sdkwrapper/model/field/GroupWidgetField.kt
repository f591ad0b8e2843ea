package com.briribex.android.signhere.sdkwrapper.model.field

import android.graphics.RectF

data class GroupWidgetField(
    val id: String,
    var email: String?,
    var color: Int,
    val fieldSetting: FieldSettingGroup,
    val widgetFields: List<WidgetField>,
    var coordinates: RectF?
) {
    /**
     * The group's field name is its group object id, not the id property.
     */
    fun getFieldName(): String {
        return fieldSetting.fieldGroupObjectId
    }

    fun getFiledGroupType(): FieldGroupType {
        return fieldSetting.fieldGroupType
    }

    /**
     * Taken from the first widget; an empty group gives null.
     */
    fun getPage(): Int? {
        return widgetFields.firstOrNull()?.page
    }
}
