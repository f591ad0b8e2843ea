/*
 * Update notifications for grouped fields, split between radio-button groups and checkbox groups.
 */
package com.briribex.android.signhere.screen.signreader.listener

import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField

interface OnGroupWidgetFieldUpdatedListener {

    fun onRadioButtonGroupUpdated(groupWidgetField: GroupWidgetField)

    fun onCheckBoxGroupUpdated(groupWidgetField: GroupWidgetField)

}
