/*
 * Connects the self-sign reader view, WidgetHelper and proxyListener so that placed form widgets
 * and their WidgetField models stay in step. Create requests place a widget at a rect chosen by
 * WidgetHelper, and WidgetHelper then calls back onAddAnnotation or onDeleteAnnotation, which this
 * proxy forwards to proxyListener. initContextMenuListener must run before text or link updates
 * can feed the content-change callback, because onAnnotContentChanged stays null until then.
 * Signature removal scans fields on the IO dispatcher and does the progress and reader work on
 * Main.
 */
package com.briribex.android.signhere.screen.signreader.proxy

import android.graphics.RectF
import com.briribex.android.signhere.R
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.proxy.CustomGroupWidgetImpl
import com.briribex.android.signhere.screen.signreader.listener.CreateWidgetListener
import com.briribex.android.signhere.screen.signreader.listener.OnAddAnnotationListener
import com.briribex.android.signhere.screen.signreader.listener.OnDeleteAnnotationListener
import com.briribex.android.signhere.screen.signreader.listener.OnSignatureRemoveListener
import com.briribex.android.signhere.screen.signreader.listener.OnWidgetFieldUpdatedListener
import com.briribex.android.signhere.screen.signreader.listener.TextFabListener
import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.android.signhere.sdkwrapper.contextmenu.SelfSignContextMenuListener
import com.briribex.android.signhere.sdkwrapper.ext.id
import com.briribex.android.signhere.sdkwrapper.model.field.FieldGroupType
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelfSignModeProxy(
    view: FlutterReaderView
) : AbstractSignModeProxy(view), OnSignatureRemoveListener, OnAddAnnotationListener, OnDeleteAnnotationListener,
    OnWidgetFieldUpdatedListener, CreateWidgetListener, TextFabListener {

    /**
     * Shared sync step for text edits, made in initContextMenuListener and used by the inline
     * input box, text updates and link updates.
     */
    private var onAnnotContentChanged: ((BaseAnnotImpl<*>) -> Unit)? = null

    /**
     * Registers this proxy so that WidgetHelper's add and delete callbacks reach onAddAnnotation
     * and onDeleteAnnotation below.
     */
    init {
        WidgetHelper.onAddAnnotationListener = this
        WidgetHelper.onDeleteAnnotationListener = this
    }

    override fun initContextMenuListener() {
        // Works only for KMPDFWidget annotations that have a non-null field value and a matching
        // widget field, copying that value into the model. The trailing Unit gives the lambda the
        // required return type.
        onAnnotContentChanged = { annotImpl: BaseAnnotImpl<*> ->
            (annotImpl.onGetAnnotation() as? KMPDFWidget)?.let { widget ->
                widget.getFieldValue()?.let { value ->
                    getWidgetField(widget.id)?.let { widgetField ->
                        widgetField.value = value
                        // Only LINK fields get more work: the widget is checked, and a toast
                        // appears when the new value fails isLinkValid.
                        when (widgetField.fieldType) {
                            FieldType.LINK -> {
                                (annotImpl as? KMPDFTextWidgetImpl)?.let { WidgetHelper.checkLinkValidation(it) }
                                if (!WidgetHelper.isLinkValid(value)) {
                                    ToastUtil.showToast(R.string.link_invalid)
                                }
                            }
                            else -> { /* do nothing */
                            }
                        }
                    }
                }
            }
            Unit
        }.also { fn ->
            view.readerView.onAnnotContentChanged = fn
        }

        // Keeps the model's coordinates equal to the resized annotation rect. Unknown field names
        // are ignored.
        onAnnotSizeChanged = setOnAnnotSizeChanged@{ fieldName: String, rect: RectF ->
            getWidgetField(fieldName)?.coordinates = rect
        }

        (view.widgetContextMenuListener as? SelfSignContextMenuListener)?.apply {
            // Opens the Flutter form editor for the selected field, and does nothing when no field
            // is selected.
            onClickDateFieldEdit = setOnClickDateFieldEdit@{
                selectedWidgetField?.let { widgetField ->
                    flutterApi.openFormEdit(widgetField)
                }
            }

            // LINK fields open the link editor. Other types get the inline input box, which is
            // given onAnnotContentChanged so typed text reaches the model by the same path.
            onClickTextFieldEdit = setOnClickTextFieldEdit@{ kmpdfTextWidgetImpl ->
                when (selectedWidgetField?.fieldSetting?.fieldType) {
                    FieldType.LINK -> {
                        flutterApi.openLinkEdit(selectedWidgetField!!)
                    }
                    else -> {
                        // click text field edit, input the edit text box
                        selectedTextWidget = kmpdfTextWidgetImpl.onGetAnnotation()
                        WidgetHelper.showTextWidgetInputBox(kmpdfTextWidgetImpl, onAnnotContentChanged)
                    }
                }
            }

            // Looks up the group by the tapped widget's field name and builds a default item of
            // the matching kind. The when has no else branch, so it covers every FieldGroupType,
            // and a null result adds nothing.
            onClickAddItemWidget = setOnClickAddItemWidget@{
                it.onGetAnnotation()?.fieldName?.let { fieldName ->
                    viewModel.getGroupWidgetFieldByName(fieldName)?.let { groupWidgetField ->
                        when (groupWidgetField.filedGroupType) {
                            FieldGroupType.CHECKBOX -> WidgetField.createDefaultCheckBoxWidgetField(groupWidgetField, true)
                            FieldGroupType.RADIO -> WidgetField.createDefaultRadioButtonWidgetField(groupWidgetField, true)
                        }.let { widgetField ->
                            if (widgetField != null) {
                                WidgetHelper.addItemWidget(it, widgetField)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Signature and image widgets both go through addSignatureWidget, while text, date and link
     * widgets go through addTextWidget, each at a rect chosen for its field type.
     */
    override fun createSignatureWidget(widgetField: WidgetField) {
        WidgetHelper.addSignatureWidget(widgetField, WidgetHelper.getFormRectToPlace(FieldType.SIGNATURE))
    }

    override fun createDateWidget(widgetField: WidgetField) {
        WidgetHelper.addTextWidget(widgetField, WidgetHelper.getFormRectToPlace(fieldType = FieldType.DATE_FIELD))
    }

    override fun createTextWidget(widgetField: WidgetField) {
        WidgetHelper.addTextWidget(widgetField, WidgetHelper.getFormRectToPlace(fieldType = FieldType.TEXT_FIELD))
    }

    /**
     * Checkbox and radio groups share one group placement rect.
     */
    override fun createCheckBoxGroup(widgetField: GroupWidgetField) {
        WidgetHelper.addWidgetGroup(widgetField, WidgetHelper.getGroupRectToPlace())
    }

    override fun createRadioButtonGroup(widgetField: GroupWidgetField) {
        WidgetHelper.addWidgetGroup(widgetField, WidgetHelper.getGroupRectToPlace())
    }

    override fun createLinkWidget(widgetField: WidgetField) {
        WidgetHelper.addTextWidget(widgetField, WidgetHelper.getFormRectToPlace(fieldType = FieldType.LINK))
    }

    override fun createImageWidget(widgetField: WidgetField) {
        WidgetHelper.addSignatureWidget(widgetField, WidgetHelper.getFormRectToPlace(fieldType = FieldType.IMAGE))
    }

    /**
     * Non-widget annotations are dropped. The final rect is stored before updateFieldSetting and
     * before the listener is told, so both see the placed position.
     */
    override fun onAddAnnotation(kmpdfAnnotation: KMPDFAnnotation, widgetField: WidgetField) {
        if (kmpdfAnnotation !is KMPDFWidget) return

        widgetField.coordinates = kmpdfAnnotation.rect
        WidgetHelper.updateFieldSetting(kmpdfAnnotation, widgetField)
        proxyListener?.onAddAnnotation(kmpdfAnnotation, widgetField)
    }

    override fun onDeleteAnnotation(kmpdfAnnotation: KMPDFAnnotation) {
        proxyListener?.onDeleteAnnotation(kmpdfAnnotation)
    }

    /**
     * Group coordinates are taken from the placed annotation before forwarding.
     */
    override fun onAddGroup(kmpdfAnnotation: KMPDFAnnotation, groupWidgetField: GroupWidgetField) {
        groupWidgetField.coordinates = kmpdfAnnotation.rect
        proxyListener?.onAddGroup(kmpdfAnnotation, groupWidgetField)
    }

    /**
     * The listener gets the wrapped annotation, not the group impl.
     */
    override fun onDeleteGroup(customGroupWidgetImpl: CustomGroupWidgetImpl) {
        proxyListener?.onDeleteGroup(customGroupWidgetImpl.onGetAnnotation())
    }

    override fun onSignatureRemove(signatureId: Long) {
        // Progress is shown on Main before the field scan begins on IO.
        view.lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { proxyListener?.showProgress() }

            // Matches are gathered into a list before any deletion runs.
            val list = mutableListOf<Pair<Int, WidgetField>>()
            singleWidgetFieldList.forEach { widgetField ->
                if (widgetField.fieldSetting.fieldType == FieldType.SIGNATURE) {
                    val pageIndex = widgetField.fieldSetting.pageIndex
                    val signatureValue = widgetField.value
                    // A signature field matches when its value is the id's string form: for
                    // signatureId 42, only fields whose value is "42" are collected.
                    if (signatureValue != null && signatureValue == signatureId.toString()) {
                        list.add(Pair(pageIndex, widgetField))
                    }
                }
            }

            list.forEach { (pageIndex, widgetField) ->
                WidgetHelper.deleteSignature(pageIndex, widgetField)
            }

            // Back on Main, focus is cleared and the reader is laid out again before progress is
            // hidden.
            withContext(Dispatchers.Main) {
                kmpdfReaderView.removeAllAnnotFocus()
                kmpdfReaderView.requestLayout()
                proxyListener?.hideProgress()
            }
        }
    }

    /**
     * Signature, checkbox, radio and image updates need no work in this mode.
     */
    override fun onSignatureFieldUpdated(widgetField: WidgetField) {}

    override fun onCheckBoxFieldUpdated(widgetField: WidgetField) {}

    override fun onRadioButtonFieldUpdated(widgetField: WidgetField) {}

    /**
     * Only TEXT_FIELD settings pass. The content is set first, then the callback copies the
     * widget's value back into the model, and the field setting is updated last.
     */
    override fun onTextFieldUpdated(widgetField: WidgetField) {
        if (widgetField.fieldSetting.fieldType != FieldType.TEXT_FIELD) {
            return
        }
        val annotImpl = WidgetHelper.getWidgetImplByFieldName(widgetField.page, widgetField.fieldName)
        val textWidgetImpl = annotImpl as? KMPDFTextWidgetImpl ?: return
        val textWidget = textWidgetImpl.onGetAnnotation()
        WidgetHelper.setTextWidgetContent(textWidgetImpl, widgetField.value)
        onAnnotContentChanged?.invoke(textWidgetImpl)
        WidgetHelper.updateFieldSetting(textWidget, widgetField)
    }

    /**
     * Date fields write text straight onto a valid KMPDFTextWidget. The field setting is still
     * updated for any widget that is found, even when the text step is skipped.
     */
    override fun onDateFieldUpdated(widgetField: WidgetField) {
        if (widgetField.fieldSetting.fieldType != FieldType.DATE_FIELD) {
            return
        }

        val widget = WidgetHelper.getWidgetByFieldName(widgetField.page, widgetField.fieldName)
        if (widget != null) {
            (widget as? KMPDFTextWidget)?.takeIf { it.isValid }?.apply {
                setText(widgetField.value)
                updateFormCustomAp(true)
            }
            WidgetHelper.updateFieldSetting(widget, widgetField)
        }
    }

    override fun onImageFieldUpdated(widgetField: WidgetField) {}

    /**
     * Follows the text path, and the callback also runs the link check and can show the
     * invalid-link toast.
     */
    override fun onLinkFieldUpdated(widgetField: WidgetField) {
        if (widgetField.fieldSetting.fieldType != FieldType.LINK) {
            return
        }

        val annotImpl = WidgetHelper.getWidgetImplByFieldName(widgetField.page, widgetField.fieldName)
        val textWidgetImpl = annotImpl as? KMPDFTextWidgetImpl ?: return
        val textWidget = textWidgetImpl.onGetAnnotation()

        WidgetHelper.setTextWidgetContent(textWidgetImpl, widgetField.value)
        onAnnotContentChanged?.invoke(textWidgetImpl)
        WidgetHelper.updateFieldSetting(textWidget, widgetField)
    }

    /**
     * A null setting counts as fixed because of the != false test. The button shows only when
     * alignment or font size is explicitly false: alignment false with font size null shows it,
     * and both null hides it.
     */
    override fun shouldShowTextFab(): Boolean {
        val fieldSetting = selectedTextWidgetField?.fieldSetting ?: return false
        val isFixedAlignment = fieldSetting.isFixedAlignment != false
        val isFixedFontSize = fieldSetting.isFixedFontSize != false
        return !(isFixedAlignment && isFixedFontSize)
    }

    /**
     * Focus is cleared and the keyboard hidden before the Flutter editor opens. Nothing happens
     * when no text field is selected.
     */
    override fun onTextFabClick() {
        val widgetField = selectedTextWidgetField ?: return
        WidgetHelper.removeAllAnnotFocus()
        proxyListener?.hideKeyboard()
        flutterApi.openFormEdit(widgetField)
    }
}
