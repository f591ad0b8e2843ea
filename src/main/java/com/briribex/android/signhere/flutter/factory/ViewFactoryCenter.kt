/*
 * Registers the app's platform view factories with the engine's registry, keyed by view type
 * string. init should run after the engine exists and before Dart asks for a view of a listed
 * type. Each listed type is turned into a factory by createViewFactory and then registered.
 */
package com.briribex.android.signhere.flutter.factory

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry

class ViewFactoryCenter(private val flutterEngine: FlutterEngine) {

    fun init() {
        val registry = flutterEngine.platformViewsController.registry
        arrayOf("pdf_reader_view")
            .forEach { register(registry, it) }
    }

    private fun register(registry: PlatformViewRegistry, viewType: String): Boolean {
        // A type with no matching factory returns false and leaves the registry untouched.
        val factory = createViewFactory(viewType) ?: return false
        // The registry's success flag is returned here, but init discards it.
        return registry.registerViewFactory(viewType, factory)
    }

    @Suppress("KotlinConstantConditions")
    private fun createViewFactory(viewType: String): PlatformViewFactory? {
        return when (viewType) {
            "pdf_reader_view" -> PdfReaderViewFactory(flutterEngine)
            else -> null
        }
    }
}
