/*
 * Turns taps on text, link, signature and checkbox widgets into one field callback instead of a
 * menu. Each override reads the widget's annotation, passes it to onClickField when it is not
 * null, and returns null. So no menu view is built for these four widget kinds, and the host
 * decides how to react to the tapped field.
 */
package com.briribex.android.signhere.sdkwrapper.contextmenu

import android.view.View
import com.briribex.android.signhere.sdkwrapper.CustomKMPDFLinkWidgetImpl
import com.briribex.android.signhere.sdkwrapper.WidgetContextMenuListener
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.kmpdfreader.reader.KMPDFReaderView

class ReviewingContextMenuListener(kmpdfReaderView: KMPDFReaderView) : WidgetContextMenuListener(kmpdfReaderView) {

    /**
     * Defaults to a no-op, so a tap that happens before a real handler is assigned is dropped
     * silently.
     */
    var onClickField: (KMPDFAnnotation) -> Unit = {}

    override fun createTextWidgetImplContextMenuView(pageView: KMPDFPageView, textWidgetImpl: KMPDFTextWidgetImpl): View? {
        textWidgetImpl.onGetAnnotation()?.also { annot ->
            onClickField(annot)
        }

        // Null means no menu view is supplied for this widget; the callback is the only effect of
        // the tap.
        return null
    }

    override fun createLinkWidgetImplContextMenuView(pageView: KMPDFPageView, customKMPDFLinkWidgetImpl: CustomKMPDFLinkWidgetImpl): View? {
        customKMPDFLinkWidgetImpl.onGetAnnotation()?.also { annot ->
            onClickField(annot)
        }

        return null
    }

    override fun createSignatureWidgetImplContextMenuView(pageView: KMPDFPageView, signatureWidgetImpl: KMPDFSignatureWidgetImpl): View? {
        signatureWidgetImpl.onGetAnnotation()?.also { annot ->
            onClickField(annot)
        }

        return null
    }

    override fun createCheckboxWidgetImplContextMenuView(pageView: KMPDFPageView, checkboxWidgetImpl: KMPDFCheckboxWidgetImpl): View? {
        checkboxWidgetImpl.onGetAnnotation()?.also { annot ->
            onClickField(annot)
        }

        return null
    }
}
