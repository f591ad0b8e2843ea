package com.briribex.android.signhere.sdkwrapper

import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderViewModel

/**
 * The function returns whether the placeholder of the element should be displayed.
 */
internal class PlaceholderVisibility(
    private val viewModel: FlutterReaderViewModel,
) : (String) -> Boolean {
    override fun invoke(fieldName: String): Boolean {
        return when (viewModel.signHereMode) {
            // Read-only mode never shows placeholders.
            SignHereMode.READ_ONLY -> false
            SignHereMode.FILL_FORM, SignHereMode.MODIFYING -> {
                // Only enabled fields show their placeholder
                viewModel.enabledFieldNames.contains(fieldName)
            }
            else -> true
        }
    }
}
