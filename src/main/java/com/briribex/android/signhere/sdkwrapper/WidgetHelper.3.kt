package com.briribex.android.signhere.sdkwrapper

import android.graphics.RectF
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.proxy.CustomGroupWidgetImpl
import com.briribex.android.signhere.screen.signreader.listener.OnAddAnnotationListener
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.kmpdfkit.annotation.KMTextAlignment
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.utils.KMMathUtils
import com.briribex.kmpdfreader.proxy.custom.CustomWidget
import com.briribex.kmpdfreader.proxy.custom.CustomWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl

@Suppress("MagicNumber")
object WidgetHelper {

    private var flutterReaderView: FlutterReaderView? = null

    private var onAddAnnotationListener: OnAddAnnotationListener? = null
    /**
     * This holds every group impl that addGroup has added successfully.
     */
    internal val customWidgetImplList = mutableListOf<CustomWidgetImpl>()

    /**
     * Returns null if the reader, page view, page or new widget is unavailable, and true once it
     * gets past those checks.
     */
    private fun addGroup(
        rectF: RectF,
        groupWidgetField: GroupWidgetField,
        function: (CustomGroupWidgetImpl) -> Unit
    ): Boolean? {
        val readerView = flutterReaderView?.getReaderView() ?: return null
        // Clearing focus on every annotation first means the newly added widget ends up as the
        // only focused one.
        readerView.removeAllAnnotFocus()
        val kmpdfPageView = getCurrentKMPDFPageView() ?: return null
        val kmpdfPage = getCurrentKMPDFPage() ?: return null
        val groupWidget = CustomWidget()
        if (!groupWidget.isValid) {
            return null
        }
        groupWidget.borderWidth = 1.2F

        // 設定field名稱和顏色
        initFieldName(groupWidget, groupWidgetField.fieldName)
        initWidgetColor(groupWidget, groupWidgetField.color)

        // To set annotation properties.
        val rect = RectF()
        // Screen coordinates are divided by the current zoom to get unzoomed page-view
        // coordinates. For example, at scaleValue 2, a 200-pixel-wide rect becomes 100 wide.
        KMMathUtils.scaleRectF(rectF, rect, 1 / kmpdfPageView.scaleValue)
        val pageSize = readerView.getPageNoZoomSize(kmpdfPageView.pageNum) ?: return null
        // An empty page size gives no usable width or height for the page conversion, so the group
        // is not added and null is returned.
        if (pageSize.isEmpty) {
            return null
        }
        // This maps the unzoomed view rect into the page's own coordinate space, taking the
        // reader's crop mode into account.
        rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode, pageSize.width(), pageSize.height(), rect))

        groupWidget.rect = rect
        // The appearance is rebuilt only after the final rect is set, so it is drawn at the placed
        // size.
        groupWidget.updateFormCustomAp(true)

        // The group is added unfocused. Focus is given at the end, after the caller has filled it
        // and it has been refreshed.
        val annotImpl = kmpdfPageView.addAnnotation(groupWidget, false) as? CustomGroupWidgetImpl
        if (annotImpl != null) {
            updateMinSize(annotImpl)
            annotImpl.setRequired(groupWidgetField.fieldSetting.options.force)
            // Groups created here are tracked in customWidgetImplList, and only when the added
            // annotation is a CustomGroupWidgetImpl.
            customWidgetImplList.add(annotImpl)
            onAddAnnotationListener?.onAddGroup(groupWidget, groupWidgetField)
            // Let the caller populate the group before it is refreshed and focused
            function(annotImpl)
            annotImpl.onItemWidgetChanged()
            kmpdfPageView.setFocusedAnnotation(annotImpl)
        }
        return true
    }

    fun addTextWidget(
        widgetField: WidgetField,
        rectF: RectF = widgetField.coordinates,
        isFocused: Boolean = true
    ) {
        val readerView = flutterReaderView?.getReaderView() ?: return
        readerView.removeAllAnnotFocus()
        val kmpdfPageView = getCurrentKMPDFPageView() ?: return
        val kmpdfPage = getCurrentKMPDFPage() ?: return
        val textFieldWidget = kmpdfPage.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_TextField) as? KMPDFTextWidget ?: return
        if (!textFieldWidget.isValid) {
            return
        }

        val isDate = widgetField.fieldType == FieldType.DATE_FIELD
        val isLink = widgetField.fieldType == FieldType.LINK
        val fieldSetting = widgetField.fieldSetting
        textFieldWidget.setFieldType(widgetField.fieldType.name)
        textFieldWidget.setFontName("Helvetica")
        textFieldWidget.setFontSize(
            fieldSetting.fontSize ?: when (isDate) {
                true -> 14
                false -> 14
            }
        )
        textFieldWidget.setMultiLine(
            when (isLink) {
                true -> false
                false -> fieldSetting.isMultiLine ?: when (isDate) {
                    true -> false
                    false -> true
                }
            }
        )
        textFieldWidget.setFontRGBColor(0xFF000000.toInt())
        // Left alignment is used when no alignment is set.
        textFieldWidget.setJustification(fieldSetting.alignment?.toKMTextAlignment() ?: KMTextAlignment.ALIGNMENT_LEFT)
        // Only date fields are marked as special text fields.
        textFieldWidget.setTextFieldSpecial(isDate)
        textFieldWidget.widgetBorderStyle = KMPDFWidget.PSOBorderStyle.PSO_BS_Solid

        // A null value keeps whatever content the new widget already has.
        textFieldWidget.setText(widgetField.value ?: textFieldWidget.content)
        textFieldWidget.borderWidth = 2F

        // 設定field名稱和顏色
        initFieldName(textFieldWidget, widgetField.fieldName)
        initWidgetColor(textFieldWidget, widgetField.color)

        // To set annotation properties.
        val rect = RectF()
        KMMathUtils.scaleRectF(rectF, rect, 1 / kmpdfPageView.scaleValue)
        val pageSize = readerView.getPageNoZoomSize(kmpdfPageView.pageNum) ?: return
        if (pageSize.isEmpty) {
            return
        }
        rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode, pageSize.width(), pageSize.height(), rect))

        textFieldWidget.rect = rect
        textFieldWidget.updateFormCustomAp(true)

        // The focus state is passed straight to addAnnotation, so isFocused = false leaves the
        // widget unfocused after the earlier focus clear.
        val annotImpl = kmpdfPageView.addAnnotation(textFieldWidget, isFocused) as? KMPDFTextWidgetImpl
        if (annotImpl != null) {
            // The minimum size is applied only when the annotation came back as the expected impl
            // type.
            updateMinSize(annotImpl)
        }
        annotImpl?.setRequired(fieldSetting.isRequired)
        // The listener is told about the widget even when the impl cast gave null.
        onAddAnnotationListener?.onAddAnnotation(textFieldWidget, widgetField)
    }

    fun addSignatureWidget(
        widgetField: WidgetField,
        rectF: RectF = widgetField.coordinates,
        isFocused: Boolean = true
    ) {
        val readerView = flutterReaderView?.getReaderView() ?: return
        readerView.removeAllAnnotFocus()
        val kmpdfPageView = getCurrentKMPDFPageView() ?: return
        val kmpdfPage = getCurrentKMPDFPage() ?: return
        val signatureWidget = kmpdfPage.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_SignatureFields) as? KMPDFSignatureWidget ?: return
        if (!signatureWidget.isValid) {
            return
        }
        signatureWidget.widgetBorderStyle = KMPDFWidget.PSOBorderStyle.PSO_BS_Solid
        // A zero width means signature fields are drawn without a visible border.
        signatureWidget.borderWidth = 0F

        // 設定field名稱和顏色
        initFieldName(signatureWidget, widgetField.fieldName)
        initWidgetColor(signatureWidget, widgetField.color)

        // To set annotation properties.
        val rect = RectF()
        KMMathUtils.scaleRectF(rectF, rect, 1 / kmpdfPageView.scaleValue)
        val pageSize = readerView.getPageNoZoomSize(kmpdfPageView.pageNum) ?: return
        if (pageSize.isEmpty) {
            return
        }
        rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode, pageSize.width(), pageSize.height(), rect))

        signatureWidget.rect = rect

        signatureWidget.updateFormCustomAp(true)

        val annotImpl = kmpdfPageView.addAnnotation(signatureWidget, isFocused) as? KMPDFSignatureWidgetImpl
        if (annotImpl != null) {
            updateMinSize(annotImpl)
        }

        annotImpl?.setRequired(widgetField.fieldSetting.isRequired)
        // The stored image is applied only when it is present and the impl exists.
        if (widgetField.fieldSetting.imageRaw != null && annotImpl != null) {
            try {
                val bitmap = BitmapUtil.string2Bitmap(widgetField.fieldSetting.imageRaw)
                if (bitmap != null) {
                    setSignatureBitmap(annotImpl, bitmap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        onAddAnnotationListener?.onAddAnnotation(signatureWidget, widgetField)
    }

    /**
     * isCheck sets the initial checked state. Like addGroup, this returns null on an early exit
     * and true otherwise.
     */
    private fun addCheckBoxWidget(
        rectF: RectF,
        widgetField: WidgetField,
        isCheck: Boolean = false,
        isFocused: Boolean = true
    ): Boolean? {
        val readerView = flutterReaderView?.getReaderView() ?: return null
        readerView.removeAllAnnotFocus()
        val kmpdfPageView = getCurrentKMPDFPageView() ?: return null
        val kmpdfPage = getCurrentKMPDFPage() ?: return null
        val checkboxWidget = kmpdfPage.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox) as? KMPDFCheckboxWidget ?: return null
        if (!checkboxWidget.isValid) {
            return null
        }
        // Checkboxes use a tick style with a black check mark.
        checkboxWidget.setChecked(isCheck)
        checkboxWidget.setCheckBoxStyle(KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_TICK)
        checkboxWidget.setWidgetCheckStyle(KMPDFWidget.PSOCheckStyle.PSO_CK_Check)
        checkboxWidget.widgetBorderStyle = KMPDFWidget.PSOBorderStyle.PSO_BS_Solid
        checkboxWidget.setWidgetCheckColor(0xFF000000.toInt())
        checkboxWidget.borderWidth = 2F

        // 設定field名稱和顏色
        initFieldName(checkboxWidget, widgetField.fieldName)
        initWidgetColor(checkboxWidget, widgetField.color)

        // To set annotation properties.
        val rect = RectF()
        KMMathUtils.scaleRectF(rectF, rect, 1 / kmpdfPageView.scaleValue)
        val pageSize = readerView.getPageNoZoomSize(kmpdfPageView.pageNum) ?: return null
        if (pageSize.isEmpty) {
            return null
        }
        rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode, pageSize.width(), pageSize.height(), rect))

        checkboxWidget.rect = rect
        checkboxWidget.updateFormCustomAp(true)

        val annotImpl = kmpdfPageView.addAnnotation(checkboxWidget, isFocused) as? KMPDFCheckboxWidgetImpl
        if (annotImpl != null) {
            updateMinSize(annotImpl)
        }
        annotImpl?.setRequired(widgetField.fieldSetting.isRequired)
        onAddAnnotationListener?.onAddAnnotation(checkboxWidget, widgetField)
        return true
    }
}
