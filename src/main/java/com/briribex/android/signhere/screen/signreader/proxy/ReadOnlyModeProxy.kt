/*
 * Serves as the read-only mode, which keeps every base no-op hook and installs no context menu
 * listener.
 */
package com.briribex.android.signhere.screen.signreader.proxy

import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView

class ReadOnlyModeProxy(view: FlutterReaderView) : AbstractSignModeProxy(view) {

    override fun initContextMenuListener() {
    }
}
