/*
 * Supplier returning WidgetHelper's default image field placeholder on each call.
 */
package com.briribex.android.signhere.sdkwrapper

internal object DefaultImageFieldPlaceholder : () -> String {
    override fun invoke(): String {
        return WidgetHelper.defaultImageFieldPlaceholder
    }
}
