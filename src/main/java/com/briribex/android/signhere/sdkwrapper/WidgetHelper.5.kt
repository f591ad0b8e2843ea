package com.briribex.android.signhere.sdkwrapper

import android.graphics.RectF
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.proxy.CustomGroupWidgetImpl
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.CheckBoxSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.DateFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.ImageFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.LinkFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.RadioButtonSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.SignatureSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.TextFieldSetting
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.android.signhere.sdkwrapper.util.sync
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.page.KMPDFPage
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.custom.CustomWidget
import com.briribex.kmpdfreader.proxy.custom.CustomWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView

object WidgetHelper {

    private var flutterReaderView: FlutterReaderView? = null

    private var defaultSignaturePlaceholder: String = ""

    private var defaultLinkFieldPlaceholder: String = ""

    internal val customWidgetImplList: MutableList<CustomWidgetImpl> = ArrayList()

    /**
     * 依據[groupId]初始化並加入CustomGroupWidgetImpl
     * @param groupId: 群組Id
     * @param widgetFields: 群組下所有WidgetField
     */
    private fun importGroup(groupId: String, widgetFields: List<WidgetField>) {
        // 群組已加入過就不做任何事
        val isGroupExistsInFlutterView: Boolean =
            customWidgetImplList.any { it.onGetAnnotation()?.fieldName == groupId }
        // Groups are deduplicated by fieldName against customWidgetImplList, so calling this again
        // for the same groupId leaves the existing group untouched. Because of this,
        // updateFieldSettings can call it on every refresh.
        if (isGroupExistsInFlutterView) return

        // 只拿第一個WidgetField做初始化依據
        val firstWidgetField: WidgetField = widgetFields.firstOrNull() ?: return
        // Page and colour come only from the first field. Every item is looked up on that page, so
        // a field on another page is not found and is left out of the group.
        val groupPageIndex: Int = firstWidgetField.fieldSetting.pageIndex

        // 只拿第一個WidgetField的顏色來設定CustomGroupWidgetImpl
        val color: Int = firstWidgetField.color

        val kmPdfPageView: KMPDFPageView = getKMPDFPageView(groupPageIndex) ?: return
        val customGroupWidget = CustomWidget()
        // If the underlying widget is not valid, nothing is created or recorded, so a later call
        // for the same groupId will try again.
        if (!customGroupWidget.isValid) return

        customGroupWidget.borderWidth = 1.2f
        customGroupWidget.fieldName = groupId
        initWidgetColor(customGroupWidget, color)
        // The group starts with an empty rect. updateMinSize is run only after the items have been
        // added.
        customGroupWidget.rect = RectF()
        customGroupWidget.updateFormCustomAp(true)

        (kmPdfPageView.addAnnotation(customGroupWidget, false) as? CustomGroupWidgetImpl)?.apply {
            widgetFields.forEach { widgetField ->
                val fieldName: String = widgetField.fieldName
                val kmAnnotImpl: KMAnnotImpl<*> =
                    getWidgetImplByFieldName(pageNum = groupPageIndex, fieldName) ?: return@forEach

                addItemWidget(widget = kmAnnotImpl, setCurrent = false)
            }
            updateMinSize(this)
            // The group itself is never marked as required.
            isRequired = false
            customWidgetImplList.add(this)
        }
    }

    /**
     * 依據[widgetField]更新欄位的設定值與顯示狀態
     */
    fun updateFieldSetting(kmpdfWidget: KMPDFAnnotation, widgetField: WidgetField, value: String? = null) {
        val pageView: KMPDFPageView = getCurrentKMPDFPageView() ?: return
        // The annotation list is read under sync. The matching impl is found by comparing the
        // wrapped annotation with kmpdfWidget.
        val impl: KMAnnotImpl<*> = pageView.annotations?.sync {
            firstOrNull { it.onGetAnnotation() == kmpdfWidget } as? KMAnnotImpl<*>
        } ?: return
        updateFieldSetting(impl, widgetField, value = value)
        pageView.refreshAppearance()
    }

    /**
     * 將Flutter設定與頁面上的所有欄位做整合
     * @param page 指定後更新該頁，未指定時更新目前頁面
     */
    fun updateFieldSettings(page: Int? = null) {
        // This returns without doing anything when no reader view, view model or page view is
        // available.
        val readerView = flutterReaderView?.readerView ?: return
        val viewModel = getViewModel() ?: return
        // If no page is given, the reader's current pageNum is used. Note that getWidgetField
        // still receives the original page argument, which may be null.
        val pageView: KMPDFPageView = getKMPDFPageView(page ?: readerView.pageNum) ?: return

        val getShowPlaceholder: (String) -> Boolean = { fieldName -> viewModel.shouldShowPlaceholder(fieldName) }

        // 先將viewModel中的群組加入頁面
        viewModel.groupWidgets.forEach { groupWidget ->
            val groupId: String = groupWidget.fieldName
            val widgetFields: List<WidgetField> = groupWidget.widgetFields
            importGroup(groupId, widgetFields)
        }

        pageView.annotations?.sync {
            // Annotations that are not KMPDFWidget, or that have no matching WidgetField, are
            // skipped.
            filterIsInstance<KMAnnotImpl<*>>().forEach { impl ->
                val fieldName: String = (impl.onGetAnnotation() as? KMPDFWidget)?.fieldName ?: return@forEach
                val widgetField: WidgetField = viewModel.getWidgetField(fieldName, page) ?: return@forEach
                updateFieldSetting(impl, widgetField, getShowPlaceholder)
            }
        }
        // refreshAppearance runs once, after every field has been updated.
        pageView.refreshAppearance()
    }

    /**
     * 依據[customWidgetImpl]的上次儲存狀態更新並加到頁面的annotations中
     * @param customWidgetImpl: 要加回頁面的[CustomWidgetImpl]，可以是[CustomGroupWidgetImpl]
     */
    internal fun updateCustomWidgetImpl(customWidgetImpl: CustomWidgetImpl) {
        val pageIndex: Int = customWidgetImpl.pageIndex
        val readerView = flutterReaderView?.readerView ?: return
        val pageView: KMPDFPageView = getKMPDFPageView(pageIndex) ?: return
        val kmPage: KMPDFPage = getKMPDFPage(pageIndex) ?: return
        // The impl is re-initialised against the current reader, page view and page before it is
        // put back into the page's annotation list.
        customWidgetImpl.onInit(readerView, pageView, kmPage, customWidgetImpl.onGetAnnotation())

        if (customWidgetImpl is CustomGroupWidgetImpl) {
            with(customWidgetImpl) {
                // The names are copied before clearItemWidgetList so that each item can be matched
                // again, by field name, against the page's current annotations after onInit. A
                // name with no matching annotation on the page is dropped from the group.
                val itemNames: List<String> = itemWidgetFieldNames // 暫存itemWidgetList的Name
                clearItemWidgetList()
                itemNames.forEach { name ->
                    val itemWidget: KMAnnotImpl<*> = pageView.annotations.firstOrNull {
                        (it.onGetAnnotation() as? KMPDFWidget)?.fieldName == name
                    } as? KMAnnotImpl<*> ?: return@forEach
                    addItemWidget(itemWidget, setCurrent = false)
                }
            }
        }

        pageView.annotations.apply {
            // 永遠置底的Annotation放在第0個，其餘加在最後
            if (customWidgetImpl.isAlwaysAtBottom == true) {
                // Annotations flagged always-at-bottom go to index 0 so that everything added
                // later is drawn above them. A null isAlwaysAtBottom matches neither branch, so
                // the impl is not added back to the page at all.
                add(0, customWidgetImpl)
            } else if (customWidgetImpl.isAlwaysAtBottom == false) {
                add(customWidgetImpl)
            }
        }
    }

    /**
     * 將Flutter設定與欄位做整合
     * @param impl: 要更新的[KMAnnotImpl]
     * @param widgetField: 從Flutter取回的欄位
     * @param getShowPlaceholder: 判斷是否該更新placeholder，預設為true
     */
    private fun updateFieldSetting(
        impl: KMAnnotImpl<*>,
        widgetField: WidgetField,
        getShowPlaceholder: (String) -> Boolean = { true },
        value: String? = null
    ) {
        val viewModel = getViewModel() ?: return
        val fieldSetting = widgetField.fieldSetting
        when (fieldSetting.fieldType) {
            FieldType.SIGNATURE -> {
                val signatureImpl = impl as? KMPDFSignatureWidgetImpl ?: return
                updateSignatureSetting(signatureImpl, fieldSetting as SignatureSetting, getShowPlaceholder)
                updateReviewCheckStatus(signatureImpl, widgetField)
                updateMinSize(signatureImpl)
            }
            FieldType.DATE_FIELD -> {
                val textImpl = impl as? KMPDFTextWidgetImpl ?: return
                updateDateFieldSetting(textImpl, fieldSetting as DateFieldSetting, getShowPlaceholder)
                // A date field's review status is updated only when the field is enabled and its
                // date setting passes validation.
                if (viewModel.enabledFieldNames.contains(fieldSetting.fieldName) && checkDateSettingValidation(textImpl, fieldSetting)) {
                    updateReviewCheckStatus(textImpl, widgetField)
                }
                updateMinSize(textImpl)
            }
            FieldType.TEXT_FIELD -> {
                val textImpl = impl as? KMPDFTextWidgetImpl ?: return
                updateTextFieldSetting(textImpl, fieldSetting as TextFieldSetting, getShowPlaceholder)
                // updateReviewCheckStatus is called first and always runs. The length and text
                // checks run only when it returns true and the field is enabled.
                if (updateReviewCheckStatus(textImpl, widgetField) && viewModel.enabledFieldNames.contains(fieldSetting.fieldName)) {
                    checkTextLengthAndTextValidation(textImpl, fieldSetting)
                }
                updateMinSize(textImpl)
            }
            FieldType.LINK -> {
                // A valid link is handled as a CustomKMPDFLinkWidgetImpl. An invalid link falls
                // back to text-widget handling with defaultLinkFieldPlaceholder.
                if (isLinkFieldValid(widgetField)) { // 驗證格式正確
                    val textImpl = impl as? CustomKMPDFLinkWidgetImpl ?: return
                    updateLinkFieldSetting(textImpl, fieldSetting as LinkFieldSetting, getShowPlaceholder)
                    updateReviewCheckStatus(textImpl, widgetField)
                    updateMinSize(textImpl)
                } else { // 驗證格式錯誤
                    val textImpl = impl as? KMPDFTextWidgetImpl ?: return
                    // In this branch the setting is cast to TextFieldSetting even though the field
                    // type is LINK.
                    updateTextFieldSetting(textImpl, fieldSetting as TextFieldSetting, getShowPlaceholder, defaultLinkFieldPlaceholder)
                    if (updateReviewCheckStatus(textImpl, widgetField) && viewModel.enabledFieldNames.contains(fieldSetting.fieldName)) {
                        checkLinkValidation(textImpl)
                    }
                    updateMinSize(textImpl)
                }
            }
            FieldType.IMAGE -> {
                val signatureImpl = impl as? KMPDFSignatureWidgetImpl ?: return
                updateImageSetting(signatureImpl, fieldSetting as ImageFieldSetting, getShowPlaceholder)
                updateReviewCheckStatus(signatureImpl, widgetField)
                updateMinSize(signatureImpl)
            }
            FieldType.CHECKBOX -> {
                val checkboxImpl = impl as? KMPDFCheckboxWidgetImpl ?: return
                updateCheckBoxSetting(checkboxImpl, fieldSetting as CheckBoxSetting)
                updateReviewCheckStatus(checkboxImpl, widgetField)
                updateMinSize(checkboxImpl)
            }
            FieldType.RADIO -> {
                val checkboxImpl = impl as? KMPDFCheckboxWidgetImpl ?: return
                // The radio value comes from value?.toBoolean(). Any string other than "true"
                // (ignoring case) gives false, and a null value passes null.
                updateRadioButtonSetting(checkboxImpl, fieldSetting as RadioButtonSetting, value?.toBoolean())
                updateReviewCheckStatus(checkboxImpl, widgetField)
                updateMinSize(checkboxImpl)
            }
            else -> {}
        }
    }

    /**
     * 更新並儲存該簽名欄位的資料並改變狀態
     * @param setting: 要更新的簽名欄位設定
     * @param color 不為null就呼叫改變顏色
     */
    fun updateSignatureSetting(
        setting: SignatureSetting,
        color: Int? = null,
        defaultPlaceholder: String = defaultSignaturePlaceholder
    ) {
        val pageView: KMPDFPageView = getCurrentKMPDFPageView() ?: return
        // Only signature widgets on the current page are searched, matched by fieldName. If the
        // field is on another page, nothing happens.
        val kmPDFSignatureWidgetImpl = pageView.annotations?.firstOrNull {
            ((it as? KMAnnotImpl<*>)?.onGetAnnotation() as? KMPDFSignatureWidget)?.fieldName == setting.fieldName
        } as? KMPDFSignatureWidgetImpl ?: return
        val kmPDFWidget: KMPDFWidget = kmPDFSignatureWidgetImpl.onGetAnnotation() as? KMPDFWidget ?: return

        updateSignatureSetting(kmPDFSignatureWidgetImpl, setting, defaultPlaceholder = defaultPlaceholder)
        // The colour is changed only when one is given.
        if (color != null) changeWidgetColor(kmPDFWidget, color)
        pageView.refreshAppearance()
    }

    /**
     * 修改[impl]的placeholder與必填狀態
     * @param signatureFieldSetting: flutter側傳來的欄位設定
     * @param getShowPlaceholder: 判斷是否該更新placeholder，預設為true
     */
    private fun updateSignatureSetting(
        impl: KMPDFSignatureWidgetImpl,
        signatureFieldSetting: SignatureSetting,
        getShowPlaceholder: (String) -> Boolean = { true },
        defaultPlaceholder: String = defaultSignaturePlaceholder
    ) {
        // The placeholder is replaced only when getShowPlaceholder allows it for this field. A
        // null or empty placeholder falls back to defaultPlaceholder.
        if (getShowPlaceholder(signatureFieldSetting.fieldName)) {
            impl.placeholder = signatureFieldSetting.placeholder.ifNullOrEmpty {
                defaultPlaceholder
            }
        }
        // isRequired is always synced from the setting, and isDirty is always set, even when the
        // placeholder is left alone.
        impl.isRequired = signatureFieldSetting.isRequired
        impl.isDirty = true
    }

}
