/*
 * Supplier returning WidgetHelper's default link field placeholder on each call.
 */
package com.briribex.android.signhere.sdkwrapper

internal object DefaultLinkFieldPlaceholder : () -> String {
    override fun invoke(): String {
        return WidgetHelper.defaultLinkFieldPlaceholder
    }
}
