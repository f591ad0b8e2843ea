/*
 * Per-type update notifications for single widget fields, covering text, signature, date, link,
 * image, radio button and checkbox, each receiving the changed WidgetField. The radio button and
 * checkbox entries take one field, unlike the group-level updates.
 */
package com.briribex.android.signhere.screen.signreader.listener

import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField

interface OnWidgetFieldUpdatedListener {

    fun onTextFieldUpdated(widgetField: WidgetField)

    fun onSignatureFieldUpdated(widgetField: WidgetField)

    fun onDateFieldUpdated(widgetField: WidgetField)

    fun onLinkFieldUpdated(widgetField: WidgetField)

    fun onImageFieldUpdated(widgetField: WidgetField)

    fun onRadioButtonFieldUpdated(widgetField: WidgetField)

    fun onCheckBoxFieldUpdated(widgetField: WidgetField)

}
