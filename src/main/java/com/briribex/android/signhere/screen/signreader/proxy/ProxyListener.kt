/*
 * Declares the callbacks a proxy uses to report annotations and groups that are added, updated or
 * deleted. It also lets the proxy ask the host to show or hide progress and to hide the keyboard.
 */
package com.briribex.android.signhere.screen.signreader.proxy

import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfreader.proxy.custom.CustomWidget

interface ProxyListener {
    fun onAddAnnotation(kmpdfAnnotation: KMPDFAnnotation, widgetField: WidgetField)
    fun onAddGroup(kmpdfAnnotation: KMPDFAnnotation, groupWidgetField: GroupWidgetField)
    fun onAnnotationUpdated(kmpdfAnnotation: KMPDFAnnotation, widgetField: WidgetField)

    fun onDeleteAnnotation(kmpdfAnnotation: KMPDFAnnotation)
    /**
     * The group widget may be null.
     */
    fun onDeleteGroup(customWidget: CustomWidget?)
    fun showProgress()
    fun hideProgress()

    fun hideKeyboard()
}
