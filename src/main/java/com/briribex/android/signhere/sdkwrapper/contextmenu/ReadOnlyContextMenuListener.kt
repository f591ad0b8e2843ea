/*
 * Suppresses the widget context menu in read-only mode: showWidgetContextMenu is overridden with
 * an empty body, so tapping a widget on a page shows nothing.
 */
package com.briribex.android.signhere.sdkwrapper.contextmenu

import android.graphics.RectF
import com.briribex.android.signhere.sdkwrapper.WidgetContextMenuListener
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.kmpdfreader.reader.KMPDFReaderView

class ReadOnlyContextMenuListener(kmpdfReaderView: KMPDFReaderView) :
    WidgetContextMenuListener(kmpdfReaderView) {
    override fun showWidgetContextMenu(pageView: KMPDFPageView, annotImpl: KMAnnotImpl<*>, area: RectF) {
        // 什麼都不做
    }
}
