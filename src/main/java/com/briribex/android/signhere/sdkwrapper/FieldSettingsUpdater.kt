/*
 * Applies field settings to a page's annotations. Each KMAnnotImpl whose widget id matches a field
 * in the view model goes to WidgetHelper.updateFieldSetting with the placeholder predicate. Other
 * annotation types, and widgets whose id matches no field, are skipped. Afterwards it refreshes
 * the custom widgets registered for the same page that the vector does not hold. With a null page
 * the filter keeps none of them.
 */
package com.briribex.android.signhere.sdkwrapper

import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderViewModel
import com.briribex.android.signhere.sdkwrapper.ext.id
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl
import com.briribex.kmpdfreader.proxy.KMAnnotImpl

import java.util.Vector

internal class FieldSettingsUpdater(
    private val viewModel: FlutterReaderViewModel,
    private val shouldShowPlaceholder: (fieldName: String) -> Boolean,
    private val page: Int?,
) : (Vector<BaseAnnotImpl<*>>) -> Unit {
    override fun invoke(annotations: Vector<BaseAnnotImpl<*>>) {
        annotations.forEach {
            if (it is KMAnnotImpl<*>) {
                val widget = it.onGetAnnotation()
                viewModel.getWidgetFieldByName(widget.id)?.let { widgetField ->
                    WidgetHelper.updateFieldSetting(it as KMAnnotImpl<KMPDFAnnotation>, widgetField, shouldShowPlaceholder)
                }
            }
        }
        // Custom widgets on this page that are not among the given annotations are updated separately
        WidgetHelper.customWidgetImplList
            .filter { page != null && it.pageIndex == page }
            .forEach {
                if (!annotations.contains(it)) {
                    WidgetHelper.updateCustomWidgetImpl(it)
                }
            }
    }
}
