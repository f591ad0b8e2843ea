/*
 * Supplier returning WidgetHelper's default date field placeholder on each call.
 */
package com.briribex.android.signhere.sdkwrapper

internal object DefaultDatePlaceholder : () -> String {
    override fun invoke(): String {
        return WidgetHelper.defaultDateFieldPlaceholder
    }
}
