/*
 * Only "true", in any letter case, makes the button checked by default.
 */
@file:JvmName("RadioButtonSettingKt")

package com.briribex.android.signhere.screen.signreader.model.fieldsetting

fun RadioButtonSetting.isDefaultChecked(): Boolean {
    return defaultValue?.toBoolean() ?: false
}
