package com.briribex.android.signhere.sdkwrapper

import android.graphics.Bitmap
import android.graphics.Color
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.proxy.CustomGroupWidgetImpl
import com.briribex.android.signhere.screen.signreader.listener.OnDeleteAnnotationListener
import com.briribex.android.signhere.sdkwrapper.ext.id
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.kmpdfkit.annotation.KMImageScaleType
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.custom.CustomWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl

object WidgetHelper {

    private var flutterReaderView: FlutterReaderView? = null
    private val customWidgetImplList: MutableList<CustomWidgetImpl<*>> = mutableListOf()

    private var onDeleteAnnotationListener: OnDeleteAnnotationListener? = null

    private fun changeWidgetColor(widget: KMPDFWidget, color: Int, backgroundColor: Int, filledTransparency: Float = 1f) {
        widget.setWidgetBorderRGBColor(color)
        widget.setWidgetBgRGBColor(backgroundColor)
        widget.filledTransparency = filledTransparency
        // Signed signature widgets keep their current appearance; the new colours and transparency
        // are stored but not redrawn, so the signature is not overwritten.
        if (widget is KMPDFSignatureWidget && widget.isSigned) return

        // Only a fully opaque fill uses the standard form appearance; any partial transparency
        // needs the custom appearance to show the fill alpha.
        if (filledTransparency == 1f) {
            widget.updateFormAp()
        } else {
            widget.updateFormCustomAp(true)
        }
    }

    fun changeWidgetColor(kmpdfWidget: KMPDFWidget, color: Int) {
        // Border and background share one colour at 0.3 fill transparency, so the field is tinted
        // rather than covered.
        changeWidgetColor(kmpdfWidget, color, color, 0.3f)

        val currentKMPDFPageView = getCurrentKMPDFPageView() ?: return
        // The page view's annotation wrapper must be told of the attribute change before
        // invalidating, or it may redraw stale state.
        currentKMPDFPageView
            .annotations
            ?.find { it.onGetAnnotation() == kmpdfWidget }
            ?.onAnnotAttrChange()
        currentKMPDFPageView.invalidate()
    }

    private fun changeWidgetColor(annotation: KMPDFAnnotation, color: Int, backgroundColor: Int, filledTransparency: Float = 1f) {
        // Channels are scaled from 0–255 to 0–1 for the annotation API, e.g. red 255 becomes 1.0
        // and 128 becomes about 0.502.
        val colorR = Color.red(color) / 255f
        val colorG = Color.green(color) / 255f
        val colorB = Color.blue(color) / 255f
        val bgColorR = Color.red(backgroundColor) / 255f
        val bgColorG = Color.green(backgroundColor) / 255f
        val bgColorB = Color.blue(backgroundColor) / 255f
        annotation.setBordorRGBColor(colorR, colorG, colorB)
        annotation.setBgRGBColor(bgColorR, bgColorG, bgColorB)
        annotation.filledTransparency = filledTransparency
        // A signed signature widget keeps its appearance: colour values are stored but the
        // appearance stream is not rebuilt, so the signature image stays.
        if (annotation is KMPDFSignatureWidget && annotation.isSigned) return
        annotation.updateAp()
    }

    fun changeWidgetColor(annotation: KMPDFAnnotation, color: Int) {
        changeWidgetColor(annotation, color, color, 0.3f)

        val currentKMPDFPageView = getCurrentKMPDFPageView() ?: return
        currentKMPDFPageView
            .annotations
            ?.find { it.onGetAnnotation() == annotation }
            ?.onAnnotAttrChange()
        currentKMPDFPageView.invalidate()
    }

    /**
     * Returns null with no current page view, false when the annotation is not a form widget, and
     * true after deletion.
     */
    fun deleteWidgetImpl(kmpdfWidgetDefaultImpl: KMAnnotImpl<*>): Boolean? {
        val currentKMPDFPageView = getCurrentKMPDFPageView() ?: return null
        val annotation = kmpdfWidgetDefaultImpl.onGetAnnotation()
        val widget = annotation as? KMPDFWidget ?: return false
        // Deleting a group deletes every member widget on the current page first, then the group
        // itself; members not found on this page are skipped.
        if (kmpdfWidgetDefaultImpl is CustomGroupWidgetImpl) {
            kmpdfWidgetDefaultImpl.itemWidgetFieldNames.forEach { fieldName ->
                ((currentKMPDFPageView.annotations).find {
                    (it.onGetAnnotation() as? KMPDFWidget)?.fieldName == fieldName
                } as? KMAnnotImpl<*>)?.let {
                    // Each member goes through the single-widget branch, which may also find its
                    // group emptied and delete it recursively.
                    deleteWidgetImpl(it)
                }
            }
            customWidgetImplList.remove(kmpdfWidgetDefaultImpl)
            onDeleteAnnotationListener?.onDeleteGroup(kmpdfWidgetDefaultImpl)
            currentKMPDFPageView.deleteAnnotation(kmpdfWidgetDefaultImpl)
        } else {
            val fieldName = widget.fieldName
            onDeleteAnnotationListener?.onDeleteAnnotation(widget)

            // remove field name from customWidgetImpl object.
            val customWidgetImpl = getWidgetGroup(fieldName)
            customWidgetImpl?.removeItemWidget(fieldName)
            // An empty group is deleted along with its last member so no memberless group stays on
            // the page.
            if (customWidgetImpl?.itemCount == 0) {
                deleteWidgetImpl(customWidgetImpl)
            }
            currentKMPDFPageView.deleteAnnotation(kmpdfWidgetDefaultImpl)
        }
        return true
    }

    fun removeAllAnnotFocus() {
        flutterReaderView?.readerView?.removeAllAnnotFocus()
    }

    fun setSignatureBitmap(kmpdfSignatureWidgetImpl: KMPDFSignatureWidgetImpl, bitmap: Bitmap): Boolean? {
        val annotation = kmpdfSignatureWidgetImpl.onGetAnnotation()
        val kmpdfSignatureWidget = annotation as? KMPDFSignatureWidget ?: return null
        // An invalid widget is left untouched and reported as null, not false, so callers can tell
        // it from a failed bitmap update.
        if (!kmpdfSignatureWidget.isValid) return null

        // The wrapper is refreshed whether or not the bitmap update succeeded.
        return updateSignatureBitmap(kmpdfSignatureWidget, bitmap).also {
            kmpdfSignatureWidgetImpl.refresh()
        }
    }

    fun updateSignatureBitmap(kmpdfSignatureWidget: KMPDFSignatureWidget, bitmap: Bitmap): Boolean {
        return kmpdfSignatureWidget.updateApWithBitmap(bitmap, KMImageScaleType.PSO_SCALETYPE_centerInside)
    }

    fun clearSignatureBitmap(kmpdfSignatureWidgetImpl: KMPDFSignatureWidgetImpl): Boolean? {
        val annotation = kmpdfSignatureWidgetImpl.onGetAnnotation()
        val kmpdfSignatureWidget = annotation as? KMPDFSignatureWidget ?: return null
        // After reset the widget loses its colours, so they are reapplied from the widget's stored
        // colour before refreshing.
        return kmpdfSignatureWidget.resetForm().also {
            val color = getKMPDFWidgetColor(kmpdfSignatureWidget)
            initWidgetColor(kmpdfSignatureWidget, color)
            kmpdfSignatureWidgetImpl.refresh()
        }
    }

    fun clearSignature(pageIndex: Int, widgetField: WidgetField) {
        val fieldName = widgetField.fieldName
        val widget = getWidgetByFieldName(pageIndex, fieldName)
        val kmpdfSignatureWidget = widget as? KMPDFSignatureWidget ?: return
        // Unsigned widgets are ignored, so clearing is a no-op on an empty signature field.
        if (kmpdfSignatureWidget.isSigned.not()) return
        kmpdfSignatureWidget.resetForm()

        val color = getKMPDFWidgetColor(kmpdfSignatureWidget)
        initWidgetColor(kmpdfSignatureWidget, color)

        val widgetImpl = getWidgetImplByFieldName(pageIndex, fieldName)
        val kmpdfSignatureWidgetImpl = widgetImpl as? KMPDFSignatureWidgetImpl
        kmpdfSignatureWidgetImpl?.refresh()
    }

    fun deleteSignature(pageIndex: Int, widgetField: WidgetField) {
        val fieldName = widgetField.fieldName
        val kmpdfDocument = getViewModel()?.kmpdfDocument ?: return
        val kmpdfPage = kmpdfDocument.pageAtIndex(pageIndex) ?: return
        val widget = getWidgetByFieldName(pageIndex, fieldName)
        val kmpdfSignatureWidget = widget as? KMPDFSignatureWidget ?: return
        // Only signed signature widgets are deleted; the listener is told before the page removes
        // the annotation.
        if (kmpdfSignatureWidget.isSigned.not()) return
        onDeleteAnnotationListener?.onDeleteAnnotation(kmpdfSignatureWidget)
        kmpdfPage.deleteAnnotation(kmpdfSignatureWidget)
    }

    /**
     * @param kmpdfTextWidgetImpl Field that wants to show Input dialog
     * @param onAnnotContentChanged Callback that returns current field
     *
     * @return true: success. null: no current page view or KMPDFTextWidget is invalid.
     */
    fun showTextWidgetInputBox(kmpdfTextWidgetImpl: KMPDFTextWidgetImpl, onAnnotContentChanged: ((BaseAnnotImpl<*>) -> Unit)? = null): Boolean? {
        val currentKMPDFPageView = getCurrentKMPDFPageView() ?: return null
        val kmpdfTextWidget = kmpdfTextWidgetImpl.onGetAnnotation() as? KMPDFTextWidget ?: return null
        if (!kmpdfTextWidget.isValid) return null

        // Use current field a initialize for a editable view
        currentKMPDFPageView.setEditTextBorderWidth(currentKMPDFPageView.scaleValue * 2)
        currentKMPDFPageView.setEditTextPadding(2, 2, 2, 2)

        // The listener only fires once, then removes itself
        currentKMPDFPageView.setOnTextChangedListener {
            currentKMPDFPageView.setOnTextChangedListener(null)
            onAnnotContentChanged?.invoke(it)
        }
        currentKMPDFPageView.createInputBox(kmpdfTextWidgetImpl)
        return true
    }

    /**
     * @param kmpdfTextWidgetImpl Field that wants to set content
     * @param content A collect string
     *
     * @return result of setting the text. null: no current page view or KMPDFTextWidget is invalid.
     */
    fun setTextWidgetContent(kmpdfTextWidgetImpl: KMPDFTextWidgetImpl, content: String?): Boolean? {
        val currentKMPDFPageView = getCurrentKMPDFPageView() ?: return null
        val kmpdfTextWidget = kmpdfTextWidgetImpl.onGetAnnotation() ?: return null
        if (!kmpdfTextWidget.isValid) return null

        return kmpdfTextWidget.setText(content).also {
            // The custom appearance is rebuilt after setting text even if setText reports failure.
            kmpdfTextWidget.updateFormCustomAp(true)
            kmpdfTextWidgetImpl.onAnnotAttrChange()
            currentKMPDFPageView.invalidate()
        }
    }

    fun setReviewCheckStatus(widgetField: WidgetField) {
        // Fields whose check state is hidden get no icon update.
        if (!widgetField.checkStateVisible) return
        val kmpdfPageView = getKMPDFPageView(widgetField.page) ?: return
        // Widgets are matched by id against the field name; no match means nothing to mark.
        val kmAnnotImpl = kmpdfPageView.annotations.find { it?.onGetAnnotation()?.id == widgetField.fieldName } ?: return
        val bitmap = getReviewCheckBitmap(widgetField.checkState)
        (kmAnnotImpl as? KMPDFSignatureWidgetImpl)?.setInformationIcon(bitmap)
        (kmAnnotImpl as? KMPDFTextWidgetImpl)?.setInformationIcon(bitmap)
        (kmAnnotImpl as? KMPDFCheckboxWidgetImpl)?.setInformationIcon(bitmap)
        (kmAnnotImpl as? CustomKMPDFLinkWidgetImpl)?.setInformationIcon(bitmap)
        kmpdfPageView.invalidate()
    }

}
