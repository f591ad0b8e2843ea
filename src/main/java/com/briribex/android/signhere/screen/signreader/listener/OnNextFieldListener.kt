/*
 * Callbacks for reviewing the next field, load completion and the next button.
 */
package com.briribex.android.signhere.screen.signreader.listener

import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField

interface OnNextFieldListener {
    fun reviewNextField(widgetField: WidgetField)
    fun onLoadAnnotationsComplete()
    fun onNextButtonClicked()
}
