/*
 * Links a reader view's annotation registry to this package's custom classes, and keeps three
 * switch flags as process-wide state. setReaderViewAnnotImplRegistry takes the view's
 * KMAnnotImplRegistry and feeds it pairs of classes. First, registImpl pairs each SDK annotation
 * or form widget class with a custom implementation class. Then registAttachHelper pairs a subset
 * of those classes with attach helper classes. The flags are public vars that start false, and
 * nothing in this object changes them.
 */
package com.briribex.android.signhere.sdkwrapper

import com.briribex.kmpdfkit.annotation.KMPDFCircleAnnotation
import com.briribex.kmpdfkit.annotation.KMPDFFreetextAnnotation
import com.briribex.kmpdfkit.annotation.KMPDFHighlightAnnotation
import com.briribex.kmpdfkit.annotation.KMPDFInkAnnotation
import com.briribex.kmpdfkit.annotation.KMPDFLineAnnotation
import com.briribex.kmpdfkit.annotation.KMPDFLinkAnnotation
import com.briribex.kmpdfkit.annotation.KMPDFSquareAnnotation
import com.briribex.kmpdfkit.annotation.KMPDFSquigglyAnnotation
import com.briribex.kmpdfkit.annotation.KMPDFStampAnnotation
import com.briribex.kmpdfkit.annotation.KMPDFStrikeoutAnnotation
import com.briribex.kmpdfkit.annotation.KMPDFUnderlineAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFComboboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFListboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFPushbuttonWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFRadiobuttonWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfreader.proxy.KMAnnotImplRegistry
import com.briribex.kmpdfreader.proxy.custom.CustomWidget
import com.briribex.kmpdfreader.reader.KMPDFReaderView

/**
 * Because this is a singleton, every caller in the process shares the three flags; they are not
 * kept per reader view.
 */
object ReaderViewAnnotationController {

    /**
     * 1. Create/Modify Annotation
     */
    var isCreateAndModifyWidgetEnabled = false

    /**
     * 2. Fill Widget
     */
    var isFillWidgetEnabled = false

    // 3. Click widget to do some action for annotation
    var isClickWidgetEnabled = false

    /**
     * Registers the custom annotation/widget implementations and attach helpers on the reader.
     */
    fun setReaderViewAnnotImplRegistry(kmpdfReaderView: KMPDFReaderView?) {
        // If either the view or its registry is null, the safe calls skip the whole block, so
        // nothing is registered and no error is raised. Each call passes the same pairs again, so
        // calling this twice for one view repeats every registration.
        kmpdfReaderView?.annotImplRegistry?.let { registry: KMAnnotImplRegistry ->
            registry.registImpl(KMPDFSquareAnnotation::class.java, CustomKMPDFSquareAnnotImpl::class.java)
            registry.registImpl(KMPDFCircleAnnotation::class.java, CustomKMPDFCircleAnnotImpl::class.java)
            registry.registImpl(KMPDFLineAnnotation::class.java, CustomKMPDFLineAnnotImpl::class.java)
            registry.registImpl(KMPDFHighlightAnnotation::class.java, CustomKMPDFHighlightAnnotImpl::class.java)
            registry.registImpl(KMPDFStrikeoutAnnotation::class.java, CustomKMPDFStrikeoutAnnotImpl::class.java)
            registry.registImpl(KMPDFUnderlineAnnotation::class.java, CustomKMPDFUnderlineAnnotImpl::class.java)
            registry.registImpl(KMPDFSquigglyAnnotation::class.java, CustomKMPDFSquigglyAnnotImpl::class.java)
            registry.registImpl(KMPDFFreetextAnnotation::class.java, CustomKMPDFFreetextAnnotImpl::class.java)
            registry.registImpl(KMPDFLinkAnnotation::class.java, CustomKMPDFLinkWidgetImpl::class.java)
            registry.registImpl(KMPDFInkAnnotation::class.java, CustomKMPDFInkAnnotImpl::class.java)
            registry.registImpl(KMPDFStampAnnotation::class.java, CustomKMPDFStampAnnotImpl::class.java)
            registry.registImpl(KMPDFCheckboxWidget::class.java, CustomKMPDFCheckboxWidgetImpl::class.java)
            registry.registImpl(KMPDFComboboxWidget::class.java, CustomKMPDFComboboxWidgetImpl::class.java)
            registry.registImpl(KMPDFListboxWidget::class.java, CustomKMPDFListboxWidgetImpl::class.java)
            registry.registImpl(KMPDFPushbuttonWidget::class.java, CustomKMPDFPushbuttonWidgetImpl::class.java)
            registry.registImpl(KMPDFRadiobuttonWidget::class.java, CustomKMPDFRadiobuttonWidgetImpl::class.java)
            registry.registImpl(KMPDFSignatureWidget::class.java, CustomKMPDFSignatureWidgetImpl::class.java)
            registry.registImpl(KMPDFTextWidget::class.java, CustomKMPDFTextWidgetImpl::class.java)
            // CustomWidget comes from the reader's proxy package rather than the SDK annotation
            // package. It gets an implementation here but no attach helper below.
            registry.registImpl(CustomWidget::class.java, DottedSignCustomGroupWidgetImpl::class.java)

            /*
             * Attach helpers for annotations, registered by the annot type.
             */
            registry.registAttachHelper(KMPDFCircleAnnotation::class.java, CustomKMCircleAnnotAttachHelper::class.java)
            // With the circle entry just above, this group covers ten of the annotation classes
            // given implementations earlier; the link entry further down makes eleven. Helpers are
            // registered only after all implementations.
            registry.registAttachHelper(KMPDFFreetextAnnotation::class.java, CustomKMFreetextAnnotAttachHelper::class.java)
            registry.registAttachHelper(KMPDFHighlightAnnotation::class.java, CustomKMHighlightAnnotAttachHelper::class.java)
            registry.registAttachHelper(KMPDFInkAnnotation::class.java, CustomKMInkAnnotAttachHelper::class.java)
            registry.registAttachHelper(KMPDFLineAnnotation::class.java, CustomKMLineAnnotAttachHelper::class.java)
            registry.registAttachHelper(KMPDFSquareAnnotation::class.java, CustomKMSquareAnnotAttachHelper::class.java)
            registry.registAttachHelper(KMPDFSquigglyAnnotation::class.java, CustomKMSquigglyAnnotAttachHelper::class.java)
            registry.registAttachHelper(KMPDFStampAnnotation::class.java, CustomKMStampAnnotAttachHelper::class.java)
            registry.registAttachHelper(KMPDFStrikeoutAnnotation::class.java, CustomKMStrikeoutAnnotAttachHelper::class.java)
            registry.registAttachHelper(KMPDFUnderlineAnnotation::class.java, CustomKMUnderlineAnnotAttachHelper::class.java)

            // The link helper sits apart from the other annotation helpers, but it uses the same
            // call and the same kind of key.
            registry.registAttachHelper(KMPDFLinkAnnotation::class.java, CustomKMLinkAnnotAttachHelper::class.java)

            /*
             * Attach helpers for form widgets, registered by the widget type.
             */
            registry.registAttachHelper(KMPDFCheckboxWidget::class.java, CustomKMCheckboxWidgetAttachHelper::class.java)
            // Only four of the seven form widget classes get an attach helper: checkbox (just
            // above), radio button, text and signature. Combobox, listbox and push button have
            // implementations above but no helper in this function.
            registry.registAttachHelper(KMPDFRadiobuttonWidget::class.java, CustomKMRadiobuttonWidgetAttachHelper::class.java)
            registry.registAttachHelper(KMPDFTextWidget::class.java, CustomKMTextFieldWidgetAttachHelper::class.java)
            registry.registAttachHelper(KMPDFSignatureWidget::class.java, CustomKMSignatureWidgetAttachHelper::class.java)
        }
    }
}
