/*
 * Supplies a Flutter platform view backed by one blank Android View, created once, returned on
 * every request, with nothing to release on dispose.
 */
package com.briribex.android.signhere.flutter.screen

import android.content.Context
import android.view.View
import io.flutter.plugin.platform.PlatformView

class FlutterEmptyView(context: Context): PlatformView {

    private val view: View = View(context)

    override fun getView(): View {
        return view
    }

    override fun dispose() {
    }
}
