package com.briribex.android.signhere.sdkwrapper

import com.briribex.android.signhere.proxy.CustomGroupWidgetImpl
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField

// Adds every widget of the group field to the created group widget
internal class GroupWidgetsInitializer(
    private val groupWidgetField: GroupWidgetField,
) : (CustomGroupWidgetImpl) -> Unit {
    override fun invoke(groupWidgetImpl: CustomGroupWidgetImpl) {
        groupWidgetField.widgetFields.forEach {
            // Each widget is added with false as the third argument, in the order of widgetFields;
            // an empty group adds nothing.
            WidgetHelper.addItemWidget(groupWidgetImpl, it, false)
        }
    }
}
