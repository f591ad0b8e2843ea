/*
 * Bundles a group's object id, its kind and its option settings.
 */
package com.briribex.android.signhere.sdkwrapper.model.field

data class FieldSettingGroup(
    val fieldGroupObjectId: String,
    val fieldGroupType: FieldGroupType,
    val options: FieldSettingGroupOptions
)
