/*
 * Runs the form-creation mode of the reader: it places new form widgets, keeps their field models
 * in step with edits made on the page, and passes add and delete events on through proxyListener.
 * Construction registers this proxy in WidgetHelper's add and delete listener slots, and
 * initContextMenuListener installs lambdas for value changes, resizes and context-menu actions.
 * The create methods ask WidgetHelper for a placement rect and then add the widget. The on*Updated
 * methods push edited settings and colours back to the drawn widgets. Field models are found by
 * name through getWidgetField and viewModel, so names must match the drawn widgets' field names.
 */
package com.briribex.android.signhere.screen.signreader.proxy

import com.briribex.android.signhere.R
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.proxy.CustomGroupWidgetImpl
import com.briribex.android.signhere.screen.signreader.listener.CreateWidgetListener
import com.briribex.android.signhere.screen.signreader.listener.DeleteWidgetListener
import com.briribex.android.signhere.screen.signreader.listener.OnAddAnnotationListener
import com.briribex.android.signhere.screen.signreader.listener.OnDeleteAnnotationListener
import com.briribex.android.signhere.screen.signreader.listener.OnGroupWidgetFieldUpdatedListener
import com.briribex.android.signhere.screen.signreader.listener.OnWidgetFieldUpdatedListener
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.CheckBoxSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.DateFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.RadioButtonSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.SignatureSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.TextFieldSetting
import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.android.signhere.sdkwrapper.contextmenu.CreateFormContextMenuListener
import com.briribex.android.signhere.sdkwrapper.ext.isRadioButton
import com.briribex.android.signhere.sdkwrapper.model.field.FieldGroupType
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.android.signhere.sdkwrapper.model.field.FieldValueType
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget

/**
 * Implements the listener interfaces itself, so the same object both receives WidgetHelper
 * callbacks and answers create, update and delete requests.
 */
class CreateFormModeProxy(view: FlutterReaderView) : AbstractSignModeProxy(view),
    OnAddAnnotationListener,
    OnDeleteAnnotationListener,
    OnWidgetFieldUpdatedListener,
    OnGroupWidgetFieldUpdatedListener,
    CreateWidgetListener,
    DeleteWidgetListener {

    init {
        // Assigning these shared slots on WidgetHelper makes onAddAnnotation, onAddGroup,
        // onDeleteAnnotation and onDeleteGroup below the handlers for widget add and delete
        // events.
        WidgetHelper.onAddAnnotationListener = this
        WidgetHelper.onDeleteAnnotationListener = this
    }

    override fun initContextMenuListener() {
        // Runs on every content change; annotations that are not KMPDFWidget are ignored, and so
        // are widgets whose field name has no WidgetField.
        view.readerView.onAnnotContentChanged = setOnAnnotContentChanged@{ proxy ->
            val annot = proxy.onGetAnnotation()
            (annot as? KMPDFWidget)?.run {
                // when the value changes, store it as the field's default value
                val fieldName = fieldName
                val widgetField = getWidgetField(fieldName)
                if (widgetField != null) {
                    val fieldSetting = widgetField.fieldSetting
                    val checkbox = annot as? KMPDFCheckboxWidget

                    // A group name is taken only for a checkbox-type widget that belongs to a
                    // group; for every other widget the group block below is skipped.
                    val groupName =
                        if (checkbox != null && widgetField.isInGroup) widgetField.groupFieldName else null
                    val groupWidgetField =
                        if (groupName != null) viewModel.getGroupWidgetFieldByName(groupName) else null

                    var cancelReadOnly = false

                    if (checkbox != null && widgetField.isInGroup && (groupName != null && groupWidgetField != null)) {
                        val countOfSelected = groupWidgetField.widgetFields.count {
                            it.fieldSetting.defaultValue == "true"
                        }
                        // The new value counts as +1 when it is "true" and -1 otherwise, so a
                        // value that stays false still subtracts one.
                        val selected = if (getFieldValue() == "true") 1 else -1
                        if (groupWidgetField.fieldSetting.options.readOnly && (countOfSelected + selected) < 1) {
                            cancelReadOnly = true
                        }

                        if (cancelReadOnly) {
                            // cancel the group's read-only state
                            groupWidgetField.fieldSetting.options.readOnly = false
                        }

                        // update the other items of the group; radio buttons get deselected
                        for (item in groupWidgetField.widgetFields) {
                            // The changed widget itself is skipped here; its own setting is
                            // written after the loop.
                            if (item.fieldName != widgetField.fieldName) {
                                val cloneAnnot = WidgetHelper.getWidgetByFieldName(
                                    currentPageIndex,
                                    item.fieldName
                                )
                                // Items with no widget on currentPageIndex are skipped completely:
                                // they are neither deselected nor cleared of read-only.
                                if (cloneAnnot == null) continue
                                // For radio buttons every other item in the group is stored as
                                // "false", which keeps at most one selected. Checkbox items keep
                                // their values.
                                if (checkbox.isRadioButton()) {
                                    item.fieldSetting.defaultValue = "false"
                                }
                                if (cancelReadOnly) {
                                    // cancel the item's read-only state
                                    item.fieldSetting.isReadOnly = false
                                }
                                // Redraws each sibling from its updated model so the page matches
                                // the stored defaults.
                                WidgetHelper.updateFieldSetting(cloneAnnot, item)
                            }
                        }
                    }

                    // Written after the group loop, because the count above must still see the
                    // previous value.
                    fieldSetting.defaultValue = getFieldValue()
                    if (cancelReadOnly) {
                        fieldSetting.isReadOnly = false
                        // The message is shown once per change, whatever number of items were
                        // unlocked.
                        view.showReadOnlyCanceledMessage()
                    }

                    WidgetHelper.updateFieldSetting(annot, widgetField)
                }
            }
        }
        // Keeps the model's coordinates equal to the resized rect; an unknown field name leaves
        // everything unchanged.
        onAnnotSizeChanged = setOnAnnotSizeChanged@{ fieldName, rectF ->
            getWidgetField(fieldName)?.coordinates = rectF
        }
        // More Context Menu option
        (view.widgetContextMenuListener as CreateFormContextMenuListener?)?.run {
            // All three "more" handlers do the same thing: with no selected field they return,
            // otherwise they clear annotation focus before opening the editor through flutterApi.
            onClickSignatureMore = setOnClickSignatureMore@{
                val field = selectedWidgetField ?: return@setOnClickSignatureMore
                WidgetHelper.removeAllAnnotFocus()
                flutterApi.openEdit(field)
            }
            onClickDateFieldMore = setOnClickDateFieldMore@{
                val field = selectedWidgetField ?: return@setOnClickDateFieldMore
                WidgetHelper.removeAllAnnotFocus()
                flutterApi.openEdit(field)
            }
            onClickTextFieldMore = setOnClickTextFieldMore@{
                val field = selectedWidgetField ?: return@setOnClickTextFieldMore
                WidgetHelper.removeAllAnnotFocus()
                flutterApi.openEdit(field)
            }

            // click "+" to add an item to the group
            onClickAddItemWidget = setOnClickAddItemWidget@{ widget ->
                val groupName = widget.onGetAnnotation()?.fieldName ?: return@setOnClickAddItemWidget
                // The clicked widget's field name is the group's name. If the view model has no
                // group of that name, nothing is added.
                val groupWidget = viewModel.getGroupWidgetFieldByName(groupName) ?: return@setOnClickAddItemWidget
                // The when covers both FieldGroupType values. The new item is built from the
                // group, and a null result stops the add.
                val field = when (groupWidget.filedGroupType) {
                    FieldGroupType.CHECKBOX -> WidgetField.createDefaultCheckBoxWidgetField(groupWidget, null)
                    FieldGroupType.RADIO -> WidgetField.createDefaultRadioButtonWidgetField(groupWidget, null)
                } ?: return@setOnClickAddItemWidget
                WidgetHelper.addItemWidget(widget, field)
            }

            // click "more" at group option
            onClickGroupMore = setOnClickGroupMore@{ widget ->
                val groupName = widget.onGetAnnotation()?.fieldName ?: return@setOnClickGroupMore
                // Focus is cleared before the group editor opens, just as for the single-field
                // "more" actions.
                val field = viewModel.getGroupWidgetFieldByName(groupName) ?: return@setOnClickGroupMore
                WidgetHelper.removeAllAnnotFocus()
                flutterApi.openGroupEdit(field)
            }
        }
    }

    /**
     * Each create method asks WidgetHelper for a rect for its FieldType and adds the widget there;
     * placement is left to WidgetHelper.
     */
    override fun createSignatureWidget(widgetField: WidgetField) {
        val rect = WidgetHelper.getFormRectToPlace(FieldType.SIGNATURE)
        WidgetHelper.addSignatureWidget(widgetField, rect)
    }

    override fun createDateWidget(widgetField: WidgetField) {
        val rect = WidgetHelper.getFormRectToPlace(FieldType.DATE_FIELD)
        // Date fields go through the text widget path; only the placement type differs from text
        // fields.
        WidgetHelper.addTextWidget(widgetField, rect)
    }

    override fun createTextWidget(widgetField: WidgetField) {
        val rect = WidgetHelper.getFormRectToPlace(FieldType.TEXT_FIELD)
        WidgetHelper.addTextWidget(widgetField, rect)
    }

    /**
     * Checkbox and radio groups take the same path; the group's kind is carried in the
     * GroupWidgetField.
     */
    override fun createCheckBoxGroup(widgetField: GroupWidgetField) {
        val rect = WidgetHelper.getGroupRectToPlace()
        WidgetHelper.addWidgetGroup(widgetField, rect)
    }

    override fun createRadioButtonGroup(widgetField: GroupWidgetField) {
        val rect = WidgetHelper.getGroupRectToPlace()
        WidgetHelper.addWidgetGroup(widgetField, rect)
    }

    override fun createLinkWidget(widgetField: WidgetField) {
        val rect = WidgetHelper.getFormRectToPlace(FieldType.LINK)
        // Link fields are drawn as text widgets.
        WidgetHelper.addTextWidget(widgetField, rect)
    }

    override fun createImageWidget(widgetField: WidgetField) {
        val rect = WidgetHelper.getFormRectToPlace(FieldType.IMAGE)
        // Image fields are drawn as signature widgets.
        WidgetHelper.addSignatureWidget(widgetField, rect)
    }

    override fun createProfile() {
        // Profiles cannot be created in this mode; the call only shows a toast.
        view.showToast(R.string.reader_fill_form_profile_disable)
    }

    /**
     * Non-widget annotations are ignored. Signature widgets first get the SIGNATURE value type,
     * then the coordinates are copied and the widget is redrawn, so proxyListener receives the
     * field in its final state.
     */
    override fun onAddAnnotation(kmpdfAnnotation: KMPDFAnnotation, widgetField: WidgetField) {
        (kmpdfAnnotation as? KMPDFWidget)?.let {
            if (kmpdfAnnotation is KMPDFSignatureWidget) {
                widgetField.fieldSetting.fieldValueType = FieldValueType.SIGNATURE
            }
            widgetField.coordinates = (kmpdfAnnotation as KMPDFWidget).rect
            // update draw widget.
            WidgetHelper.updateFieldSetting(it, widgetField)
            proxyListener?.onAddAnnotation(kmpdfAnnotation, widgetField)
        }
    }

    override fun onAddGroup(kmpdfAnnotation: KMPDFAnnotation, groupWidgetField: GroupWidgetField) {
        // Groups only get their coordinates synced before forwarding; no redraw is done here.
        groupWidgetField.coordinates = kmpdfAnnotation.rect
        proxyListener?.onAddGroup(kmpdfAnnotation, groupWidgetField)
    }

    override fun onDeleteAnnotation(kmpdfAnnotation: KMPDFAnnotation) {
        proxyListener?.onDeleteAnnotation(kmpdfAnnotation)
    }

    override fun onDeleteGroup(customGroupWidgetImpl: CustomGroupWidgetImpl) {
        // The annotation is passed on even when onGetAnnotation yields null, unlike the group
        // update methods below, which stop on null.
        val annot = customGroupWidgetImpl.onGetAnnotation()
        proxyListener?.onDeleteGroup(annot)
    }

    override fun onCheckBoxGroupUpdated(groupWidgetField: GroupWidgetField) {
        // Stops without effect when the group has no drawn widget or annotation. Otherwise it
        // recolours the group frame and then reapplies each item's setting.
        val widgetGroup = WidgetHelper.getWidgetGroup(groupWidgetField) ?: return
        val groupWidget = widgetGroup.onGetAnnotation() ?: return
        WidgetHelper.changeWidgetColor(groupWidget, groupWidgetField.color)

        for (field in groupWidgetField.widgetFields) {
            onCheckBoxFieldUpdated(field)
        }
    }

    override fun onRadioButtonGroupUpdated(groupWidgetField: GroupWidgetField) {
        // Same flow as the checkbox group, but each item goes through the radio button update.
        val widgetGroup = WidgetHelper.getWidgetGroup(groupWidgetField) ?: return
        val groupWidget = widgetGroup.onGetAnnotation() ?: return
        WidgetHelper.changeWidgetColor(groupWidget, groupWidgetField.color)

        for (field in groupWidgetField.widgetFields) {
            onRadioButtonFieldUpdated(field)
        }
    }

    override fun onTextFieldUpdated(widgetField: WidgetField) {
        // A setting of the wrong subclass makes this a no-op. The same holds for every field
        // update method below.
        val textFieldSetting = widgetField.fieldSetting as? TextFieldSetting ?: return
        WidgetHelper.updateTextFieldSetting(textFieldSetting, widgetField.color)
    }

    override fun onDateFieldUpdated(widgetField: WidgetField) {
        val dateFieldSetting = widgetField.fieldSetting as? DateFieldSetting ?: return
        WidgetHelper.updateDateFieldSetting(dateFieldSetting, widgetField.color)
    }

    override fun onSignatureFieldUpdated(widgetField: WidgetField) {
        val signatureSetting = widgetField.fieldSetting as? SignatureSetting ?: return
        val color = widgetField.color
        WidgetHelper.updateSignatureSetting(signatureSetting, color)
    }

    override fun onCheckBoxFieldUpdated(widgetField: WidgetField) {
        val fieldSetting = widgetField.fieldSetting as? CheckBoxSetting ?: return
        WidgetHelper.updateCheckBoxSetting(fieldSetting, widgetField.color)
    }

    override fun onRadioButtonFieldUpdated(widgetField: WidgetField) {
        val fieldSetting = widgetField.fieldSetting as? RadioButtonSetting ?: return
        WidgetHelper.updateRadioButtonSetting(fieldSetting, widgetField.color)
    }

    override fun onLinkFieldUpdated(widgetField: WidgetField) {
        val textFieldSetting = widgetField.fieldSetting as? TextFieldSetting ?: return
        // Links reuse the text field setting but with the link placeholder.
        WidgetHelper.updateTextFieldSetting(textFieldSetting, widgetField.color, WidgetHelper.defaultLinkFieldPlaceholder)
    }

    override fun onImageFieldUpdated(widgetField: WidgetField) {
        val signatureSetting = widgetField.fieldSetting as? SignatureSetting ?: return
        val color = widgetField.color
        // Images reuse the signature setting but with the image placeholder.
        WidgetHelper.updateSignatureSetting(signatureSetting, color, WidgetHelper.defaultImageFieldPlaceholder)
    }

    override fun deleteWidget(widgetField: WidgetField) {
        val fieldName = widgetField.fieldName
        val page = widgetField.page
        // The widget is looked up by page and field name; if none is found, nothing is deleted.
        val widgetImpl = WidgetHelper.getWidgetImplByFieldName(page, fieldName) ?: return
        WidgetHelper.deleteWidgetImpl(widgetImpl)
    }

    override fun deleteGroupWidget(groupWidgetField: GroupWidgetField) {
        val fieldName = groupWidgetField.fieldName
        // A group with no page set cannot be located, so the delete is skipped.
        val page = groupWidgetField.page ?: return
        val widgetImpl = WidgetHelper.getWidgetImplByFieldName(page, fieldName) ?: return
        WidgetHelper.deleteWidgetImpl(widgetImpl)
    }
}
