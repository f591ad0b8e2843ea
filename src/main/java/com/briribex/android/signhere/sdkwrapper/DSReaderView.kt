/*
 * Reader view that ignores long presses, turns on link highlighting, and relays context-menu show
 * and hide events to an optional listener. It also holds hooks that widgets read: a content-change
 * callback and a signature maximum-size provider.
 */
package com.briribex.android.signhere.sdkwrapper

import android.content.Context
import android.view.MotionEvent

import com.briribex.android.signhere.sdkwrapper.WidgetContextMenuListener.OnContextMenuStatusChangedListener
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfreader.contextmenu.IKMContextMenuShowListener
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl
import com.briribex.kmpdfreader.reader.KMPDFReaderView

/**
 * DottedSign CustomViews Foundation
 *
 */
open class DSReaderView(context: Context) : KMPDFReaderView(context),
    OnContextMenuStatusChangedListener {

    var onContextMenuStatusChangedListener: OnContextMenuStatusChangedListener? = null

    /**
     * Invoked by the group widget after an editable tap changes its content.
     */
    var onAnnotContentChanged: ((BaseAnnotImpl<*>) -> Unit)? = null

    /**
     * Read by the signature widget when sizing its display rect; when it is null, no adjustment is
     * made.
     */
    var signatureMaxSizeProvider: SignatureMaxSizeProvider? = null

    init {
        isLinkHighlight = true
    }

    override fun onLongPress(e: MotionEvent) {
        // 屏蔽长按
    }

    /**
     * When the listener is a WidgetContextMenuListener, this view registers itself with it, so
     * menu show and hide calls arrive here to be forwarded.
     */
    override fun setContextMenuShowListener(listener: IKMContextMenuShowListener?) {
        (listener as? WidgetContextMenuListener)?.setOnContextMenuStatusChangedListener(this)
        super.setContextMenuShowListener(listener)
    }

    /**
     * 弹窗展示
     */
    override fun onContextMenuShow(kmpdfWidget: KMPDFAnnotation) {
        onContextMenuStatusChangedListener?.onContextMenuShow(kmpdfWidget)
    }

    /**
     * 弹窗隐藏
     */
    override fun onContextMenuHide() {
        onContextMenuStatusChangedListener?.onContextMenuHide()
    }
}
