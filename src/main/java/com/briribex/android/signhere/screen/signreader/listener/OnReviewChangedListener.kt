/*
 * Reports which field is now under review and whether to move to its page.
 */
package com.briribex.android.signhere.screen.signreader.listener

import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField

interface OnReviewChangedListener {
    fun onReviewChanged(widgetField: WidgetField, goToPage: Boolean)
}
