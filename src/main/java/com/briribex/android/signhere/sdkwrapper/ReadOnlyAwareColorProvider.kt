/*
 * Gives the color for a field name. It is gray when WidgetHelper.changeWidgetsColorIsReadOnly
 * returns true for the view model and that name, and otherwise the field's color from the view
 * model.
 */
package com.briribex.android.signhere.sdkwrapper

import android.graphics.Color
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderViewModel

internal class ReadOnlyAwareColorProvider(
    private val viewModel: FlutterReaderViewModel,
) : (String) -> Int? {
    override fun invoke(fieldName: String): Int? {
        val color =
            if (WidgetHelper.changeWidgetsColorIsReadOnly(viewModel, fieldName)) {
                Color.GRAY
            } else {
                // Null when the view model holds no field with this name.
                viewModel.getWidgetFieldByName(fieldName)?.color
            }
        return color
    }
}
