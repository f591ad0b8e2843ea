/*
 * Implements the fill-form mode of the PDF reader: it checks and stores what the user enters into
 * form widgets and opens Flutter editors from the widget context menu. Edits made in the reader
 * and values pushed back from Flutter both end in the same shared change handler, which copies the
 * widget's value into its WidgetField, updates the field settings and tells proxyListener.
 * initContextMenuListener must run first, because it creates that handler and stores it in
 * onAnnotContentChanged for the update callbacks to reuse. Other callbacks move to the next empty
 * field and clear every enabled signature field that shows a removed signature.
 */
package com.briribex.android.signhere.screen.signreader.proxy

import com.briribex.android.signhere.R
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.screen.signreader.listener.OnNextFieldListener
import com.briribex.android.signhere.screen.signreader.listener.OnSignatureRemoveListener
import com.briribex.android.signhere.screen.signreader.listener.OnWidgetFieldUpdatedListener
import com.briribex.android.signhere.screen.signreader.listener.TextFabListener
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.BaseFieldSetting
import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.android.signhere.sdkwrapper.contextmenu.FillFormContextMenuListener
import com.briribex.android.signhere.sdkwrapper.ext.isRadioButton
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FillFormModeProxy(view: FlutterReaderView) : AbstractSignModeProxy(view), OnSignatureRemoveListener, OnNextFieldListener, OnWidgetFieldUpdatedListener, TextFabListener {

    override fun initContextMenuListener() {
        // Shared change handler: it does nothing unless the annotation is a KMPDFWidget with a
        // matching WidgetField. Otherwise it warns by field type, updates widgets that depend on
        // this one, and then always copies the widget value into the field.
        val onAnnotContentChanged = { baseAnnotImpl: BaseAnnotImpl<*> ->
            val kmpdfWidget = baseAnnotImpl.onGetAnnotation() as? KMPDFWidget
            var selectedWidgetField = kmpdfWidget?.let { getWidgetField(it.fieldName) }
            if (kmpdfWidget != null && selectedWidgetField != null) {
                val fieldSetting = selectedWidgetField.fieldSetting
                if (kmpdfWidget is KMPDFTextWidget) {
                    val text = kmpdfWidget.text
                    when (selectedWidgetField.fieldType) {
                        FieldType.LINK -> {
                            // A failed check only shows a toast; the invalid text is still copied
                            // into the field further down.
                            if (!WidgetHelper.isLinkValid(text)) {
                                ToastUtil.showToast(R.string.link_invalid)
                            }
                        }
                        FieldType.TEXT_FIELD, FieldType.DATE_FIELD -> {
                            if (!WidgetHelper.isTextContentValid(text, fieldSetting)) {
                                ToastUtil.showToast(R.string.text_validation_fail)
                            } else if (!WidgetHelper.isTextLengthValid(text, fieldSetting)) {
                                // When the field has no length limit set, the toast reports 500 as
                                // the limit.
                                val length = fieldSetting.length ?: 500
                                ToastUtil.showToast(view.getString(R.string.text_length_too_long, length))
                            }
                        }
                        else -> Unit
                    }
                } else if (kmpdfWidget is KMPDFCheckboxWidget) {
                    val groupFieldName = selectedWidgetField.groupFieldName
                    // Makes radio buttons exclusive. In group g with fields a, b and c, picking b
                    // sets a and c to "false" and refreshes their widgets.
                    if (groupFieldName != null && kmpdfWidget.isRadioButton()) {
                        val widgetFields = groupWidgetFieldList.firstOrNull { it.fieldName == groupFieldName }?.widgetFields
                            ?: listOf()

                        for (widgetField in widgetFields) {
                            if (widgetField.groupFieldName == groupFieldName && widgetField.fieldName != selectedWidgetField.fieldName) {
                                // Group members are looked up on currentPageIndex, so a member not
                                // found there is skipped and keeps its value.
                                val widget = WidgetHelper.getWidgetByFieldName(currentPageIndex, widgetField.fieldName) ?: continue
                                widgetField.value = "false"
                                WidgetHelper.updateFieldSetting(widget, widgetField, widgetField.value)
                            }
                        }
                    }
                } else if (kmpdfWidget is KMPDFSignatureWidget) {
                    // A signature widget changed in the reader drops any stored image data, so the
                    // field no longer keeps the last image supplied through imageRaw.
                    selectedWidgetField.fieldSetting.imageRaw = null
                }

                // The value is read back from the widget only after the type-specific steps above,
                // so the field stores what the widget now holds.
                selectedWidgetField.value = kmpdfWidget.getFieldValue()
                WidgetHelper.updateFieldSetting(kmpdfWidget, selectedWidgetField)
                proxyListener?.onAnnotationUpdated(kmpdfWidget, selectedWidgetField)
            }
        }
        // The handler is set on the reader view and also kept in this class, so menu actions and
        // Flutter updates can run the same steps.
        view.readerView.onAnnotContentChanged = onAnnotContentChanged
        this.onAnnotContentChanged = onAnnotContentChanged

        // If the context menu listener is not a FillFormContextMenuListener, none of the handlers
        // below are registered.
        val listener = view.widgetContextMenuListener as? FillFormContextMenuListener
        listener?.apply {
            // Image fields open the image editor, and every other selected field type opens the
            // signature editor.
            onEditSignature = setOnEditSignature@{
                selectedWidgetField?.let { widgetField ->
                    if (widgetField.fieldType == FieldType.IMAGE) {
                        flutterApi.openImageEdit(widgetField)
                    } else {
                        flutterApi.openSignatureEdit(widgetField)
                    }
                }
            }
            onSelectDate = setOnSelectDate@{
                // This is an unchecked cast, so it throws if the menu annotation is not a
                // KMPDFWidget.
                selectedTextWidget = it.onGetAnnotation() as KMPDFWidget
                selectedTextWidgetField?.let { widgetField ->
                    flutterApi.openDateEdit(widgetField)
                }
            }
            onEditDateSetting = setOnEditDateSetting@{
                selectedTextWidget = it.onGetAnnotation() as KMPDFWidget
                selectedTextWidgetField?.let { widgetField ->
                    WidgetHelper.removeAllAnnotFocus()
                    proxyListener?.hideKeyboard()
                    flutterApi.openFormEdit(widgetField)
                }
            }
            onEditText = setOnEditText@{ annot ->
                if (selectedWidgetField?.fieldSetting?.fieldType == FieldType.LINK) {
                    flutterApi.openLinkEdit(checkNotNull(selectedWidgetField))
                } else {
                    selectedTextWidget = annot.onGetAnnotation() as KMPDFWidget
                    // The inline input box reports its result back through the shared change
                    // handler, so typed text passes the same checks as other edits.
                    WidgetHelper.showTextWidgetInputBox(annot, this@FillFormModeProxy.onAnnotContentChanged)
                }
            }
            onClickProfile = setOnClickProfile@{
                selectedWidgetField?.let { widgetField ->
                    flutterApi.openProfile(widgetField)
                }
            }
            // Clearing empties the widget first and then runs the change handler, so the stored
            // value and settings follow. For a signature this also removes imageRaw, and other
            // widget types are ignored.
            onClickClear = setOnClickClear@{
                if (it is KMPDFTextWidgetImpl) {
                    WidgetHelper.setTextWidgetContent(it, "")
                    this@FillFormModeProxy.onAnnotContentChanged?.invoke(it)
                } else if (it is KMPDFSignatureWidgetImpl) {
                    WidgetHelper.clearSignatureBitmap(it)
                    this@FillFormModeProxy.onAnnotContentChanged?.invoke(it)
                }
            }
        }
    }

    /**
     * 流程：
     * 1. 找到下一個空白欄位。
     * 2. 更新 currentFieldName
     * 3. 如果不同一頁，則切換當前 View 頁數。
     */
    override fun onNextButtonClicked() {
        val currentFieldSetting: BaseFieldSetting? = viewModel.currentFieldSetting.value
        val currentFieldPageIndex = currentFieldSetting?.pageIndex
        // 如果當前 field 不屬於當前頁， currentFieldName 要為 null。
        val currentFieldName = if (currentFieldSetting != null && currentFieldPageIndex == currentPageIndex) currentFieldSetting.fieldName else null

        // Returns without changing the current field when no unsigned widget is left.
        val pair = WidgetHelper.getNextUnsignedWidget(currentPageIndex, currentFieldName) ?: return
        val widgetPageIndex = pair.first
        val kmpdfWidget = pair.second
        // The current field name is updated even when the widget is on the page already shown.
        viewModel.setCurrentFieldName(kmpdfWidget.fieldName)

        // Changes the display page only when the widget is on another page.
        if (widgetPageIndex == kmpdfReaderView.pageNum) return
        kmpdfReaderView.setDisplayPageIndex(widgetPageIndex)
    }

    /**
     * 刪除簽名時，清除簽名欄位的畫面，和清除 FieldValue 的值。
     */
    override fun onSignatureRemove(signatureId: Long) {
        // The work runs on the IO dispatcher, and the progress indicator is shown and hidden on
        // the main thread around it.
        view.lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                proxyListener?.showProgress()
            }

            // Picks the enabled signature fields whose value is the removed id. For id 42, only
            // fields whose value is "42" are kept, paired with their page index.
            val pageIndexToWidgetFieldPairs = singleWidgetFieldList
                // 只保留 enabledFieldNames 中的欄位。
                .filter { viewModel.enabledFieldNames.contains(it.fieldName) }
                .mapNotNull { widgetField ->
                    val fieldSetting = widgetField.fieldSetting
                    if (fieldSetting.fieldType == FieldType.SIGNATURE) {
                        val pageIndex = fieldSetting.pageIndex
                        if (widgetField.value == signatureId.toString()) {
                            pageIndex to widgetField
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }

            pageIndexToWidgetFieldPairs.forEach { pageIndexToWidgetFieldPair ->
                val pageIndex = pageIndexToWidgetFieldPair.first
                val widgetField = pageIndexToWidgetFieldPair.second

                WidgetHelper.clearSignature(pageIndex, widgetField)

                // Unlike clearing from the signature editor, this also clears the stored value, so
                // the field counts as empty again.
                widgetField.value = null
            }

            withContext(Dispatchers.Main) {
                // Focus is removed and a new layout requested after all fields are cleared, so the
                // page is redrawn once.
                kmpdfReaderView.removeAllAnnotFocus()
                kmpdfReaderView.requestLayout()

                proxyListener?.hideProgress()
            }
        }
    }

    /**
     * Handles only text fields and does nothing when the widget is not a text widget impl. The new
     * text is written to the widget and then passed through the change handler, so length and
     * content warnings still appear.
     */
    override fun onTextFieldUpdated(widgetField: WidgetField) {
        if (widgetField.fieldSetting.fieldType != FieldType.TEXT_FIELD) return
        val widgetImpl = WidgetHelper.getWidgetImplByFieldName(widgetField.page, widgetField.fieldName) as? KMPDFTextWidgetImpl ?: return
        val kmpdfWidget = widgetImpl.onGetAnnotation()
        WidgetHelper.setTextWidgetContent(widgetImpl, widgetField.value)
        onAnnotContentChanged?.invoke(widgetImpl)
        WidgetHelper.updateFieldSetting(kmpdfWidget, widgetField)
    }

    /**
     * Date values are written straight into the widget and its appearance is rebuilt without using
     * the change handler, so no validation toast appears. Settings and the listener are updated
     * even when the widget is not a valid text widget.
     */
    override fun onDateFieldUpdated(widgetField: WidgetField) {
        if (widgetField.fieldSetting.fieldType != FieldType.DATE_FIELD) return
        val kmpdfWidget = WidgetHelper.getWidgetByFieldName(widgetField.page, widgetField.fieldName) ?: return
        val textWidget = kmpdfWidget as? KMPDFTextWidget
        if (textWidget != null && textWidget.isValid()) {
            textWidget.text = widgetField.value
            textWidget.updateFormCustomAp(true)
        }
        WidgetHelper.updateFieldSetting(kmpdfWidget, widgetField)
        proxyListener?.onAnnotationUpdated(kmpdfWidget, widgetField)
    }

    /**
     * Checkbox and radio updates from Flutter are ignored, so their widgets change only through
     * reader edits.
     */
    override fun onCheckBoxFieldUpdated(widgetField: WidgetField) = Unit

    override fun onRadioButtonFieldUpdated(widgetField: WidgetField) = Unit

    /**
     * A null imageRaw clears the drawn signature on the IO dispatcher, and the layout is redone on
     * the main thread afterward. Otherwise the Base64-style string is decoded and drawn into the
     * widget.
     */
    override fun onSignatureFieldUpdated(widgetField: WidgetField) {
        // 只處理簽名欄位。
        if (widgetField.fieldType != FieldType.SIGNATURE) return

        val imageRaw = widgetField.fieldSetting.imageRaw
        // imageRaw 為 null 時清除簽名
        if (imageRaw == null) {
            view.lifecycleScope.launch {
                view.showProgress()
                // 在 IO thread 清除簽名
                withContext(Dispatchers.IO) {
                    // 只清掉畫面，不清 FieldValue。
                    WidgetHelper.clearSignature(widgetField.page, widgetField)
                }
                kmpdfReaderView.requestLayout()
                view.hideProgress()
            }
        } else {
            val widgetImpl = WidgetHelper.getWidgetImplByFieldName(widgetField.page, widgetField.fieldName) as? KMPDFSignatureWidgetImpl ?: return
            val kmpdfWidget = widgetImpl.onGetAnnotation() as? KMPDFSignatureWidget ?: return
            // Returns without drawing when the string cannot be decoded into a bitmap.
            val bitmap = BitmapUtil.string2Bitmap(imageRaw) ?: return
            WidgetHelper.setSignatureBitmap(widgetImpl, bitmap)
            proxyListener?.onAnnotationUpdated(kmpdfWidget, widgetField)
            WidgetHelper.updateFieldSetting(kmpdfWidget, widgetField)
        }
    }

    override fun onLinkFieldUpdated(widgetField: WidgetField) {
        if (widgetField.fieldSetting.fieldType != FieldType.LINK) return
        val widgetImpl = WidgetHelper.getWidgetImplByFieldName(widgetField.page, widgetField.fieldName) as? KMPDFTextWidgetImpl ?: return
        val kmpdfWidget = widgetImpl.onGetAnnotation()
        WidgetHelper.setTextWidgetContent(widgetImpl, widgetField.value)
        onAnnotContentChanged?.invoke(widgetImpl)
        WidgetHelper.updateFieldSetting(kmpdfWidget, widgetField)
    }

    /**
     * Image fields use the same signature widget type and clearSignature call as signatures, so
     * images are drawn and cleared in the same way.
     */
    override fun onImageFieldUpdated(widgetField: WidgetField) {
        // 只處理圖片欄位。
        if (widgetField.fieldType != FieldType.IMAGE) return

        val imageRaw = widgetField.fieldSetting.imageRaw
        // imageRaw 為 null 時清除圖片
        if (imageRaw == null) {
            view.lifecycleScope.launch {
                view.showProgress()
                // 在 IO thread 清除圖片
                withContext(Dispatchers.IO) {
                    // 只清掉畫面，不清 FieldValue。
                    WidgetHelper.clearSignature(widgetField.page, widgetField)
                }
                kmpdfReaderView.requestLayout()
                view.hideProgress()
            }
        } else {
            val widgetImpl = WidgetHelper.getWidgetImplByFieldName(widgetField.page, widgetField.fieldName) as? KMPDFSignatureWidgetImpl ?: return
            val kmpdfWidget = widgetImpl.onGetAnnotation() as? KMPDFSignatureWidget ?: return
            val bitmap = BitmapUtil.string2Bitmap(imageRaw) ?: return
            WidgetHelper.setSignatureBitmap(widgetImpl, bitmap)
            proxyListener?.onAnnotationUpdated(kmpdfWidget, widgetField)
            WidgetHelper.updateFieldSetting(kmpdfWidget, widgetField)
        }
    }

    /**
     * Shows the text button only when the font size or the alignment is explicitly false. For
     * example, a fixed font size with a null alignment returns false.
     */
    override fun shouldShowTextFab(): Boolean {
        val textWidgetField = selectedTextWidgetField ?: return false
        val isFixedFontSize = textWidgetField.fieldSetting.isFixedFontSize
        val isFixedAlignment = textWidgetField.fieldSetting.isFixedAlignment
        return isFixedFontSize == false || isFixedAlignment == false
    }

    /**
     * Does nothing when no text field is selected; otherwise it clears focus and hides the
     * keyboard before the form editor opens.
     */
    override fun onTextFabClick() {
        val textWidgetField = selectedTextWidgetField ?: return
        WidgetHelper.removeAllAnnotFocus()
        proxyListener?.hideKeyboard()
        flutterApi.openFormEdit(textWidgetField)
    }

    /**
     * The review step and the annotation-load callback are both no-ops in this mode.
     */
    override fun reviewNextField(widgetField: WidgetField) = Unit

    override fun onLoadAnnotationsComplete() = Unit
    /**
     * Stays null until initContextMenuListener runs, and callers use a null-safe invoke, so
     * updates that arrive earlier skip validation and value copying.
     */
    var onAnnotContentChanged: ((BaseAnnotImpl<*>) -> Unit)? = null
}
