/*
 * Holds a group's options: only readOnly is mutable, and the quantities default to 1 and 50.
 */
package com.briribex.android.signhere.sdkwrapper.model.field

data class FieldSettingGroupOptions(
    val force: Boolean,
    var readOnly: Boolean,
    val minQuantity: Int = 1,
    val maxQuantity: Int = 50,
)
