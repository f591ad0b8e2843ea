/*
 * Deletion callbacks, with single widget fields and grouped fields each handled by their own
 * method.
 */
package com.briribex.android.signhere.screen.signreader.listener

import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField

interface DeleteWidgetListener {

    fun deleteWidget(widgetField: WidgetField)

    fun deleteGroupWidget(groupWidgetField: GroupWidgetField)

}
