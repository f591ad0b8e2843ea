/*
 * A reader view that turns off link highlighting when it is built and ignores long presses. It
 * also holds two settable hooks, one for signature size and one for annotation content changes.
 */
package com.briribex.sdkwrapper

import android.content.Context
import android.view.MotionEvent

import com.briribex.kmpdfreader.proxy.BaseAnnotImpl
import com.briribex.kmpdfreader.reader.KMPDFReaderView

class DSReaderView(context: Context) : KMPDFReaderView(context) {
    var signatureMaxSizeProvider: SignatureMaxSizeProvider? = null
    var onAnnotContentChanged: ((t: BaseAnnotImpl<*>) -> Unit)? = null

    init {
        setLinkHighlight(false)
    }

    override fun onLongPress(e: MotionEvent?) {
        // Long press does nothing in this view
    }
}
