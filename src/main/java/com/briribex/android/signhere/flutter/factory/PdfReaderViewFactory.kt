/*
 * Supplies the Android view that Flutter embeds for a PDF reader platform view. Creation params
 * arrive decoded by StandardMessageCodec. When they form a map that ReaderViewBundle accepts, a
 * FlutterReaderView is built with the shared engine; otherwise FlutterEmptyView is shown.
 */
package com.briribex.android.signhere.flutter.factory

import android.content.Context

import com.briribex.android.signhere.flutter.model.ReaderViewBundle
import com.briribex.android.signhere.flutter.screen.FlutterEmptyView
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class PdfReaderViewFactory(private val flutterEngine: FlutterEngine) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Null args, args that are not a Map, or a map that fromJson rejects all fall through to
        // the empty view instead of throwing.
        return (args as? Map<String, Any>)
            ?.let { ReaderViewBundle.fromJson(it) }
            ?.let { bundle ->
                FlutterReaderView(context, flutterEngine, bundle)
            } ?: FlutterEmptyView(context)
    }
}
