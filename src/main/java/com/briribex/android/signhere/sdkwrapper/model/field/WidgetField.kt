/*
 * Models one form field as one signer sees it: its id, owner email, current value, on-page
 * rectangle and color, plus a BaseFieldSetting that supplies the name, type, page and group. The
 * derived properties read through to that setting or combine the flags. Because value and
 * coordinates are vars, hasSigned follows any later change to value. The companion factories build
 * a checkbox or radio member for an existing GroupWidgetField. Each one copies the group's id,
 * email and color, uses its force option as the required flag, and takes the page of its first
 * member.
 */
package com.briribex.android.signhere.sdkwrapper.model.field

import android.graphics.RectF
import com.briribex.android.signhere.flutter.pigeon.ReviewCheckState
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.BaseFieldSetting
import com.briribex.android.signhere.sdkwrapper.WidgetHelper

data class WidgetField(
    val id: String,
    val email: String?,
    var value: String?,
    var coordinates: RectF?,
    val fieldSetting: BaseFieldSetting,
    val isChecking: Boolean,
    val reviewable: Boolean,
    val fillable: Boolean,
    val checkState: ReviewCheckState,
    var color: Int,
) {

    /**
     * A field counts as signed whenever value is non-null, even if it holds "false"; the factories
     * leave it null when isChecked is null.
     */
    val hasSigned
        get() = value != null

    val isMe
        get() = fillable

    val fieldName: String
        get() = fieldSetting.fieldName

    val fieldType
        get() = fieldSetting.fieldType

    val groupFieldName: String?
        get() = fieldSetting.fieldGroupObjectId

    val page: Int
        get() = fieldSetting.pageIndex

    /**
     * True when the setting carries a group object id; the factories fill that id with the group's
     * fieldName.
     */
    val isInGroup: Boolean
        get() = groupFieldName != null

    /**
     * Visible when the field is being checked, is reviewable, or already holds a check state other
     * than NONE; factory-made fields start with all three off, so it is false for them.
     */
    val checkStateVisible
        get() = isChecking || reviewable || (checkState != ReviewCheckState.NONE)

    companion object {
        fun createDefaultCheckBoxWidgetField(groupWidgetField: GroupWidgetField, isChecked: Boolean? = null): WidgetField? {
            // Returns null when the group has no member fields, because there is then no page for
            // the new field; a group whose first member is on page 2 yields a field on page 2.
            val page = groupWidgetField.widgetFields.firstOrNull()?.page ?: return null
            return WidgetField(
                id = groupWidgetField.id,
                email = groupWidgetField.email,
                value = isChecked?.toString(),
                coordinates = null,
                fieldSetting = BaseFieldSetting.createDefaultCheckBoxSetting(
                    fieldName = WidgetHelper.generateName(),
                    pageIndex = page,
                    isRequired = groupWidgetField.fieldSetting.options.force,
                    fieldGroupObjectId = groupWidgetField.fieldName
                ) as BaseFieldSetting,
                isChecking = false,
                reviewable = false,
                fillable = false,
                checkState = ReviewCheckState.NONE,
                color = groupWidgetField.color,
            )
        }

        fun createDefaultRadioButtonWidgetField(groupWidgetField: GroupWidgetField, isChecked: Boolean? = null): WidgetField? {
            // Mirrors the checkbox factory but builds a radio-button setting; WidgetHelper
            // generates a fresh field name on each call.
            val page = groupWidgetField.widgetFields.firstOrNull()?.page ?: return null
            return WidgetField(
                id = groupWidgetField.id,
                email = groupWidgetField.email,
                value = isChecked?.toString(),
                coordinates = null,
                fieldSetting = BaseFieldSetting.createDefaultRadioButtonSetting(
                    fieldName = WidgetHelper.generateName(),
                    pageIndex = page,
                    isRequired = groupWidgetField.fieldSetting.options.force,
                    fieldGroupObjectId = groupWidgetField.fieldName
                ) as BaseFieldSetting,
                isChecking = false,
                reviewable = false,
                fillable = false,
                checkState = ReviewCheckState.NONE,
                color = groupWidgetField.color,
            )
        }
    }
}
