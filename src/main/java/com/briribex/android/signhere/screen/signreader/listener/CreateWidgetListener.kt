/*
 * Declares one creation callback per single widget kind (signature, date, text, image and link),
 * each taking a WidgetField, plus radio-button and checkbox group callbacks that take a
 * GroupWidgetField.
 */
package com.briribex.android.signhere.screen.signreader.listener

import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField

interface CreateWidgetListener {

    fun createSignatureWidget(widgetField: WidgetField)

    fun createDateWidget(widgetField: WidgetField)

    fun createTextWidget(widgetField: WidgetField)

    fun createImageWidget(widgetField: WidgetField)

    fun createLinkWidget(widgetField: WidgetField)

    fun createRadioButtonGroup(widgetField: GroupWidgetField)

    fun createCheckBoxGroup(widgetField: GroupWidgetField)

}
