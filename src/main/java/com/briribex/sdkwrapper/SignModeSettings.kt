package com.briribex.sdkwrapper

import android.graphics.RectF
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFRadiobuttonWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFRadiobuttonWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.kmpdfreader.reader.KMPDFReaderView
import com.briribex.kmpdfreader.reader.PageView

/**
 * What the old reader lets a tap on a widget do. Sign: widgets are placed, moved and deleted, so a
 * tap selects the widget (it can then be dragged) and shows its menu. Fill: a tap on a text or
 * signature field shows its fill menu, and checkboxes toggle. With neither, the reader takes no
 * edits. The reader view set here draws its form widgets with the tap handlers below.
 */
object SignModeSettings {

    private var readerView: KMPDFReaderView? = null

    var isSignEnabled = false
        private set

    var isFillEnabled = false
        private set

    fun setReaderView(kmpdfReaderView: KMPDFReaderView?) {
        readerView = kmpdfReaderView
        kmpdfReaderView?.annotImplRegistry?.run {
            registImpl(KMPDFTextWidget::class.java, TextWidgetImpl::class.java)
            registImpl(KMPDFCheckboxWidget::class.java, CheckboxWidgetImpl::class.java)
            registImpl(KMPDFRadiobuttonWidget::class.java, RadiobuttonWidgetImpl::class.java)
            registImpl(KMPDFSignatureWidget::class.java, SignatureWidgetImpl::class.java)
        }
        applyToReaderView()
    }

    fun setSignEnabled(enabled: Boolean) {
        isSignEnabled = enabled
        applyToReaderView()
    }

    fun setFillEnabled(enabled: Boolean) {
        isFillEnabled = enabled
        applyToReaderView()
    }

    private fun applyToReaderView() {
        readerView?.isAllowAddAndEditAnnot = isSignEnabled || isFillEnabled
    }

    /** False, leaving the tap to the reader, when the mode allows no menu. */
    private fun showMenu(widgetImpl: KMAnnotImpl<*>, pageView: PageView?, area: RectF?): Boolean {
        if (!isSignEnabled && !isFillEnabled) return false
        widgetImpl.isFocused = isSignEnabled
        readerView?.contextMenuShowListener?.showContextMenu(pageView as? KMPDFPageView, widgetImpl, area)
        return true
    }

    class TextWidgetImpl : KMPDFTextWidgetImpl() {
        override fun onTextWidgetFocused() {
            if (!showMenu(this, pageView, area)) super.onTextWidgetFocused()
        }
    }

    class SignatureWidgetImpl : KMPDFSignatureWidgetImpl() {
        override fun onSignatureWidgetFocused(signatureWidget: KMPDFSignatureWidget?) {
            showMenu(this, pageView, area)
        }
    }

    class CheckboxWidgetImpl : KMPDFCheckboxWidgetImpl() {
        override fun onSingleTapUp(tapX: Float, tapY: Float): Boolean =
            if (isSignEnabled && area?.contains(tapX, tapY) == true && checkFocusable()) showMenu(this, pageView, area)
            else super.onSingleTapUp(tapX, tapY)
    }

    class RadiobuttonWidgetImpl : KMPDFRadiobuttonWidgetImpl() {
        override fun onSingleTapUp(x: Float, y: Float): Boolean =
            if (isSignEnabled && area?.contains(x, y) == true && checkFocusable()) showMenu(this, pageView, area)
            else super.onSingleTapUp(x, y)
    }
}
