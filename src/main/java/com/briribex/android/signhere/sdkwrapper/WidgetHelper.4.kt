package com.briribex.android.signhere.sdkwrapper

import android.graphics.Color
import android.graphics.RectF
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.screen.signreader.listener.OnAddAnnotationListener
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.DateFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.TextFieldSetting
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.android.signhere.sdkwrapper.model.text.TextAlignment
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.kmpdfkit.annotation.KMImageScaleType
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.KMPDFLinkAnnotation
import com.briribex.kmpdfkit.annotation.KMTextAlignment
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfkit.document.action.KMPDFUriAction
import com.briribex.kmpdfkit.utils.KMMathUtils
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView

object WidgetHelper {

    private var onAddAnnotationListener: OnAddAnnotationListener? = null

    private var flutterReaderView: FlutterReaderView? = null

    /**
     * 添加单选按钮(Widget)
     */
    private fun addRadioButtonWidget(rectF: RectF, widgetField: WidgetField, isCheck: Boolean, isFocused: Boolean): Boolean? {

        var annotImpl: KMPDFCheckboxWidgetImpl?

        flutterReaderView?.readerView?.let { pdfView ->
            pdfView.removeAllAnnotFocus()
            val pageView: KMPDFPageView = getCurrentKMPDFPageView() ?: return null
            val page = getCurrentKMPDFPage() ?: return null
            val checkboxWidget = page.addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox)

            if (checkboxWidget !is KMPDFCheckboxWidget) {
                return null
            }

            val checkbox: KMPDFCheckboxWidget = checkboxWidget
            if (!checkbox.isValid) {
                return null
            }
            checkbox.isChecked = isCheck// 是否勾选了
            checkbox.checkBoxStyle = KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_CIRCLE
            checkbox.setWidgetCheckStyle(KMPDFWidget.PSOCheckStyle.PSO_CK_Circle)
            checkbox.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid)
            checkbox.setWidgetCheckColor(Color.BLACK)
            checkbox.borderWidth = 2f
            val widget: KMPDFWidget = checkbox
            initFieldName(widget, widgetField.fieldName)
            initWidgetColor(widget, widgetField.color)

            val pageRect = RectF()
            // Converts the on-screen rect to unzoomed page-view size. For example, with scaleValue
            // 2, a view rect of 100..300 becomes 50..150.
            KMMathUtils.scaleRectF(rectF, pageRect, 1 / pageView.scaleValue)

            val rect = pdfView.getPageNoZoomSize(pageView.pageNum) ?: return null
            // An empty page size cannot be used for the conversion, so the widget is not
            // positioned or added to the view.
            if (rect.isEmpty) {
                return null
            }

            // Maps the unzoomed rect into page coordinates, using the page's unzoomed size and the
            // crop mode.
            pageRect.set(
                page.convertRectToPage(
                    pdfView.isCropMode, rect.width(), rect.height(), pageRect
                )
            )
            checkbox.setRect(pageRect)
            // The appearance is regenerated only after the style, name, color and rect are set, so
            // it reflects all of them.
            checkbox.updateFormCustomAp(true)

            val addAnnot = pageView.addAnnotation(checkbox, isFocused)
            annotImpl = null;
            if (addAnnot is KMPDFCheckboxWidgetImpl) {
                annotImpl = addAnnot
            }

            // Minimum size and the required flag apply only when the page view returned a
            // KMPDFCheckboxWidgetImpl. The listener is still notified either way.
            if (annotImpl != null) {
                updateMinSize(annotImpl)
            }

            annotImpl?.setRequired(widgetField.fieldSetting.isRequired)

            // The listener receives the document-level checkbox, not the view's annotation object.
            onAddAnnotationListener?.onAddAnnotation(checkbox, widgetField)
            return true

        }
        // Returns null, never false, on every failure path, including when no reader view is set.
        // Returns true only after the widget is added.
        return null
    }

    // ----------------- import -----------------

    fun importFieldSettings(document: KMPDFDocument, widgetFields: List<WidgetField>): Boolean {

        // Sorting by page index processes fields page by page; sortedBy is stable, so fields on
        // the same page keep their input order.
        for (widgetField in widgetFields.sortedBy { it.fieldSetting.pageIndex }) {
            val ret = when (widgetField.fieldSetting.fieldType) {
                FieldType.SIGNATURE -> importSignature(document, widgetField)
                FieldType.DATE_FIELD -> importDateField(document, widgetField)
                FieldType.TEXT_FIELD -> importTextField(document, widgetField)
                FieldType.LINK -> importLinkField(document, widgetField)
                // Image fields are imported as signature widgets; importSignature accepts both
                // types.
                FieldType.IMAGE -> importSignature(document, widgetField)
                FieldType.CHECKBOX -> importCheckBox(document, widgetField)
                FieldType.RADIO -> importRadioButton(document, widgetField)
            }

            // The first failed field stops the import and returns false. Widgets already added for
            // earlier fields stay in the document.
            if (ret) {
                continue
            } else {
                return false
            }
        }
        return true

    }

    /**
     * Adds a signature-field widget at the stored coordinates. If the field is marked signed, it
     * draws the stored image and sets the text.
     */
    private fun importSignature(document: KMPDFDocument, widgetField: WidgetField): Boolean {
        val fieldSetting = widgetField.fieldSetting
        if (fieldSetting.fieldType != FieldType.SIGNATURE && fieldSetting.fieldType != FieldType.IMAGE) {
            return false
        }
        val fieldName = fieldSetting.fieldName
        val pageIndex = fieldSetting.pageIndex
        val rect = widgetField.coordinates
        val hasSigned = widgetField.hasSigned
        val color = widgetField.color

        // pageIndex comes straight from the field setting, and the page is fetched with no range
        // check here.
        var signature = document.pageAtIndex(pageIndex)
            .addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_SignatureFields)

        if (signature !is KMPDFSignatureWidget) {
            return false
        }

        if (!signature.isValid) {
            return false
        }

        signature.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid)
        signature.borderWidth = 0f
        signature.setFieldName(fieldName)
        signature.setWidgetBorderRGBColor(Color.BLACK)

        signature.setRect(rect)
        signature.updateFormCustomAp(true)
        if (hasSigned) {
            // A signed field with no value, no image data, or image data that does not decode
            // still returns true. The widget stays in the document unsigned.
            val signText = widgetField.value ?: return true
            val imageRaw = fieldSetting.imageRaw ?: return true
            val signBitmap = BitmapUtil.string2Bitmap(imageRaw) ?: return true
            signature.updateApWithBitmap(
                signBitmap,
                KMImageScaleType.PSO_SCALETYPE_centerInside
            )
            // The signature text is stored as content only after the bitmap appearance has been
            // applied.
            signature.setContent(signText)
        }
        return true
    }

    /**
     * Adds a text widget styled as a date field, with black text and border, at the stored
     * coordinates.
     */
    private fun importDateField(document: KMPDFDocument, widgetField: WidgetField): Boolean {
        val fieldSetting = widgetField.fieldSetting
        if (fieldSetting.fieldType != FieldType.DATE_FIELD) {
            return false
        }
        val fieldName = fieldSetting.fieldName
        val pageIndex = fieldSetting.pageIndex
        val rect = widgetField.coordinates

        var dateField = document.pageAtIndex(pageIndex)
            .addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_TextField)

        if (dateField !is KMPDFTextWidget) {
            return false
        }

        if (!dateField.isValid) {
            return false
        }

        // A missing font size falls back to 14. Date fields default to single line, while text
        // fields default to multi-line.
        dateField.fontSize = fieldSetting.fontSize ?: 14
        dateField.isMultiLine = fieldSetting.isMultiLine ?: false
        dateField.setFontRGBColor(Color.BLACK)
        dateField.justification = when (fieldSetting.alignment
            ?: DateFieldSetting.DEFAULT_ALIGNMENT) {
            TextAlignment.LEFT -> KMTextAlignment.ALIGNMENT_LEFT
            TextAlignment.CENTER -> KMTextAlignment.ALIGNMENT_CENTER
            TextAlignment.RIGHT -> KMTextAlignment.ALIGNMENT_RIGHT
        }
        // Date fields are flagged as special text fields, while plain text and link-as-text fields
        // are not.
        dateField.isTextFieldSpecial = true

        dateField.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid)
        // A missing value is written as empty text.
        dateField.setText(widgetField.value ?: "")
        dateField.borderWidth = 2f
        dateField.setFieldName(fieldName)
        dateField.setWidgetBorderRGBColor(Color.BLACK)

        dateField.setFilledTransparency(dateField.getFilledTransparency())
        dateField.setRect(rect)
        // The appearance is rebuilt after the rect is set so it matches the final position.
        dateField.updateFormCustomAp(true)

        return true
    }

    /**
     * Adds a text widget for text fields and for link fields that fall back to plain text.
     */
    private fun importTextField(document: KMPDFDocument, widgetField: WidgetField): Boolean {
        val fieldSetting = widgetField.fieldSetting
        if (fieldSetting.fieldType != FieldType.TEXT_FIELD && fieldSetting.fieldType != FieldType.LINK) {
            return false
        }
        val fieldName = fieldSetting.fieldName
        val pageIndex = fieldSetting.pageIndex
        val rect = widgetField.coordinates
        // This check reads widgetField.fieldType, while the type check above reads
        // fieldSetting.fieldType.
        val isLinkField = (widgetField.fieldType == FieldType.LINK)

        var textField = document.pageAtIndex(pageIndex)
            .addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_TextField)

        if (textField !is KMPDFTextWidget) {
            return false
        }

        if (!textField.isValid) {
            return false
        }

        textField.fontSize = fieldSetting.fontSize ?: 14
        // a link shown as text always stays on one line
        textField.isMultiLine =
            if (isLinkField) false else (fieldSetting.isMultiLine ?: true)
        textField.setFontRGBColor(Color.BLACK)
        textField.justification = when (fieldSetting.alignment
            ?: TextFieldSetting.DEFAULT_ALIGNMENT) {
            TextAlignment.LEFT -> KMTextAlignment.ALIGNMENT_LEFT
            TextAlignment.CENTER -> KMTextAlignment.ALIGNMENT_CENTER
            TextAlignment.RIGHT -> KMTextAlignment.ALIGNMENT_RIGHT
        }
        textField.isTextFieldSpecial = false

        textField.setWidgetBorderStyle(KMPDFWidget.PSOBorderStyle.PSO_BS_Solid)
        textField.setText(widgetField.value ?: "")
        textField.borderWidth = 2f
        textField.setFieldName(fieldName)
        textField.setWidgetBorderRGBColor(Color.BLACK)

        textField.setFilledTransparency(textField.getFilledTransparency())
        textField.setRect(rect)
        textField.updateFormCustomAp(true)

        return true
    }

    /**
     * Adds a URI link annotation rather than a form widget.
     */
    private fun importLinkField(document: KMPDFDocument, widgetField: WidgetField): Boolean {
        val fieldSetting = widgetField.fieldSetting
        if (fieldSetting.fieldType != FieldType.LINK) {
            return false
        }

        // A link field that fails isLinkFieldValid is imported as a plain text field, so the
        // import still succeeds and keeps the text.
        if (!isLinkFieldValid(widgetField)) {
            return importTextField(document, widgetField)
        }

        val fieldName = fieldSetting.fieldName
        val pageIndex = fieldSetting.pageIndex
        val rect = widgetField.coordinates

        val linkField = document.pageAtIndex(pageIndex)
            .addAnnot(KMPDFAnnotation.Type.LINK)

        if (linkField !is KMPDFLinkAnnotation) {
            return false
        }

        if (!linkField.isValid) {
            return false
        }

        linkField.name = fieldName
        // With no value, the link annotation is created without an action.
        widgetField.value?.also {
            var linkAction = KMPDFUriAction()
            linkAction.uri = it
            linkField.linkAction = linkAction
        }
        linkField.borderWidth = 2f
        linkField.setFilledTransparency(linkField.filledTransparency)
        linkField.rect = rect
        // Link annotations rebuild their appearance with updateAp rather than updateFormCustomAp.
        linkField.updateAp()

        return true
    }

    /**
     * Adds a tick-style checkbox whose checked state comes from the stored value.
     */
    private fun importCheckBox(document: KMPDFDocument, widgetField: WidgetField): Boolean {
        val fieldSetting = widgetField.fieldSetting
        if (fieldSetting.fieldType != FieldType.CHECKBOX) {
            return false
        }
        val fieldName = fieldSetting.fieldName
        val pageIndex = fieldSetting.pageIndex
        val rect = widgetField.coordinates

        var checkBox = document.pageAtIndex(pageIndex)
            .addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox)

        if (checkBox !is KMPDFCheckboxWidget) {
            return false
        }

        if (!checkBox.isValid) {
            return false
        }

        // Only the exact string "true" checks the box. A null value, "TRUE" or any other text
        // leaves it unchecked.
        checkBox.isChecked = widgetField.value == "true"

        checkBox.checkBoxStyle = KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_TICK
        checkBox.widgetCheckStyle = KMPDFWidget.PSOCheckStyle.PSO_CK_Check
        checkBox.widgetBorderStyle = KMPDFWidget.PSOBorderStyle.PSO_BS_Solid
        checkBox.widgetCheckColor = Color.BLACK
        checkBox.borderWidth = 2f
        checkBox.fieldName = fieldName
        checkBox.setWidgetBorderRGBColor(Color.BLACK)

        checkBox.setFilledTransparency(checkBox.filledTransparency)
        checkBox.rect = rect
        checkBox.updateFormCustomAp(true)

        return true
    }

    /**
     * Adds a circle-style checkbox that stands in for a radio button.
     */
    private fun importRadioButton(document: KMPDFDocument, widgetField: WidgetField): Boolean {
        val fieldSetting = widgetField.fieldSetting
        if (fieldSetting.fieldType != FieldType.RADIO) {
            return false
        }
        val fieldName = fieldSetting.fieldName
        val pageIndex = fieldSetting.pageIndex
        val rect = widgetField.coordinates

        var checkBox = document.pageAtIndex(pageIndex)
            .addFormWidget(KMPDFWidget.PSOWidgetType.PSO_Widget_CheckBox)

        if (checkBox !is KMPDFCheckboxWidget) {
            return false
        }

        if (!checkBox.isValid) {
            return false
        }

        // Radio buttons use the same checkbox widget type as checkboxes and differ only in their
        // circle style. The checked state follows the same exact-"true" rule.
        checkBox.isChecked = widgetField.value == "true"

        checkBox.checkBoxStyle = KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_CIRCLE
        checkBox.widgetCheckStyle = KMPDFWidget.PSOCheckStyle.PSO_CK_Circle
        checkBox.widgetBorderStyle = KMPDFWidget.PSOBorderStyle.PSO_BS_Solid
        checkBox.widgetCheckColor = Color.BLACK
        checkBox.borderWidth = 2f
        checkBox.fieldName = fieldName
        checkBox.setWidgetBorderRGBColor(Color.BLACK)

        checkBox.setFilledTransparency(checkBox.filledTransparency)
        checkBox.rect = rect
        checkBox.updateFormCustomAp(true)

        return true
    }


}
