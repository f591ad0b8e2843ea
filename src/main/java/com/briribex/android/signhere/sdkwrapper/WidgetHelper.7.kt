package com.briribex.android.signhere.sdkwrapper

import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderViewModel
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.CheckBoxSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.isDefaultChecked
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.RadioButtonSetting
import com.briribex.android.signhere.sdkwrapper.ext.id
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.KMPDFLinkAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.custom.CustomWidget
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl

class WidgetHelper {
//region update widget with setting

    fun updateRadioButtonSetting(setting: RadioButtonSetting, color: Int? = null) {
        // Only the page currently shown is searched, so a field on another page is not updated and
        // nothing is refreshed.
        val kmpdfPageView = getCurrentKMPDFPageView() ?: return
        // Widgets are matched by field name; if several share the name only the first on the page
        // is updated.
        val kmpdfCheckBoxWidgetImpl = kmpdfPageView.annotations
            ?.firstOrNull {
                (it as? KMAnnotImpl)?.onGetAnnotation()
                    ?.let { annotation -> annotation as? KMPDFCheckboxWidget }?.fieldName == setting.fieldName
            } as? KMPDFCheckboxWidgetImpl ?: return
        val kmpdfAnnotation = kmpdfCheckBoxWidgetImpl.onGetAnnotation() ?: return

        updateRadioButtonSetting(kmpdfCheckBoxWidgetImpl, setting)
        if (color != null) {
            changeWidgetColor(kmpdfAnnotation, color)
        }

        // Redraws the page so the new checked state, flags and color appear.
        kmpdfPageView.refreshAppearance()
    }

    private fun updateRadioButtonSetting(
        kmpdfCheckBoxWidgetImpl: KMPDFCheckboxWidgetImpl,
        radioButtonSetting: RadioButtonSetting,
        isChecked: Boolean? = null,
    ) {
        val flutterReaderViewModel = getViewModel() ?: return

        when (flutterReaderViewModel.signHereMode) {
            SignHereMode.MODIFYING, SignHereMode.FILL_FORM -> {
                // In these modes the stored checked state is only changed when a caller passes
                // isChecked; the public overload never does, so only the required and dirty flags
                // change here.
                isChecked?.let {
                    kmpdfCheckBoxWidgetImpl.onGetAnnotation()?.setChecked(isChecked)
                }
            }
            SignHereMode.CREATE_FORM -> {
                // While creating a form the checked state follows the setting's default, so
                // editing the default is reflected in the page at once.
                kmpdfCheckBoxWidgetImpl.onGetAnnotation()?.setChecked(radioButtonSetting.isDefaultChecked())
            }
            else -> { }
        }
        kmpdfCheckBoxWidgetImpl.isRequired = (radioButtonSetting.isRequired)
        // Marked dirty so the changed required flag and checked state are treated as modified.
        kmpdfCheckBoxWidgetImpl.isDirty = (true)

        val groupField = flutterReaderViewModel.groupWidgets
            .firstOrNull { groupWidgetField ->
                radioButtonSetting.fieldGroupObjectId == groupWidgetField.fieldSetting.fieldGroupObjectId
            }
        if (groupField != null) {
            // A matching group overrides the widget's own isRequired set above, so the group's
            // force option wins whenever the setting belongs to a group.
            kmpdfCheckBoxWidgetImpl.isRequired = (groupField.fieldSetting.options.force)
        }
    }

    fun updateCheckBoxSetting(setting: CheckBoxSetting, color: Int? = null) {
        val kmpdfPageView = getCurrentKMPDFPageView() ?: return
        val kmpdfCheckBoxWidgetImpl = kmpdfPageView.annotations
            ?.firstOrNull {
                (it as? KMAnnotImpl)?.onGetAnnotation()
                    ?.let { annotation -> annotation as? KMPDFCheckboxWidget }?.fieldName == setting.fieldName
            } as? KMPDFCheckboxWidgetImpl ?: return
        val kmpdfAnnotation = kmpdfCheckBoxWidgetImpl.onGetAnnotation() ?: return

        updateCheckBoxSetting(kmpdfCheckBoxWidgetImpl, setting)
        if (color != null) {
            changeWidgetColor(kmpdfAnnotation, color)
        }

        kmpdfPageView.refreshAppearance()
    }

    private fun updateCheckBoxSetting(
        kmpdfCheckBoxWidgetImpl: KMPDFCheckboxWidgetImpl,
        checkBoxSetting: CheckBoxSetting,
    ) {
        val flutterReaderViewModel = getViewModel() ?: return

        // Only in form creation does the default checked state get pushed to the page; in other
        // modes the user's current value is kept.
        if (flutterReaderViewModel.signHereMode == SignHereMode.CREATE_FORM) {
            kmpdfCheckBoxWidgetImpl.onGetAnnotation()?.setChecked(checkBoxSetting.isDefaultChecked())
        }
        kmpdfCheckBoxWidgetImpl.isRequired = (checkBoxSetting.isRequired)
        kmpdfCheckBoxWidgetImpl.isDirty = (true)

        val groupField = flutterReaderViewModel.groupWidgets
            .firstOrNull { groupWidgetField ->
                checkBoxSetting.fieldGroupObjectId == groupWidgetField.fieldSetting.fieldGroupObjectId
            }
        if (groupField != null) {
            // The group's force option overrides the checkbox's own isRequired flag set above
            // whenever a group with the same fieldGroupObjectId exists.
            kmpdfCheckBoxWidgetImpl.isRequired = (groupField.fieldSetting.options.force)
        }
    }

    /**
     * Update the widget's review check state.
     */
    private fun updateReviewCheckStatus(
        kmpdfSignatureWidgetImpl: KMPDFSignatureWidgetImpl,
        widgetField: WidgetField,
    ): Boolean {
        // When the check state is hidden the icon is left as it is and the widget counts as having
        // no icon.
        if (widgetField.checkStateVisible.not()) {
            return true
        }

        val checkBitmap = getReviewCheckBitmap(widgetField.checkState)
        kmpdfSignatureWidgetImpl.setInformationIcon(checkBitmap)
        // True means no icon was set, either because none is shown or because no bitmap exists for
        // this check state.
        return checkBitmap == null
    }

    /**
     * Update the widget's review check state.
     */
    private fun updateReviewCheckStatus(
        kmpdfTextWidgetImpl: KMPDFTextWidgetImpl,
        widgetField: WidgetField,
    ): Boolean {
        if (widgetField.checkStateVisible.not()) {
            return true
        }

        val checkBitmap = getReviewCheckBitmap(widgetField.checkState)
        kmpdfTextWidgetImpl.setInformationIcon(checkBitmap)
        return checkBitmap == null
    }

    /**
     * Update the widget's review check state.
     */
    private fun updateReviewCheckStatus(
        customKMPDFLinkWidgetImpl: CustomKMPDFLinkWidgetImpl,
        widgetField: WidgetField,
    ): Boolean {
        if (widgetField.checkStateVisible.not()) {
            return true
        }

        val checkBitmap = getReviewCheckBitmap(widgetField.checkState)
        customKMPDFLinkWidgetImpl.setInformationIcon(checkBitmap)
        return checkBitmap == null
    }

    /**
     * Update the widget's review check state.
     */
    private fun updateReviewCheckStatus(
        kmpdfCheckBoxWidgetImpl: KMPDFCheckboxWidgetImpl,
        widgetField: WidgetField,
    ): Boolean {
        if (widgetField.checkStateVisible.not()) {
            return true
        }

        val checkBitmap = getReviewCheckBitmap(widgetField.checkState)
        kmpdfCheckBoxWidgetImpl.setInformationIcon(checkBitmap)
        return checkBitmap == null
    }

//endregion

//region change widget color

    fun changeWidgetsColor(): Boolean {
        val flutterReaderViewModel = getViewModel() ?: return false
        // Read-only widgets yield null, which makes the bulk pass below leave their color
        // unchanged.
        val provideColor: (String) -> Int? = { widgetName ->
            flutterReaderViewModel.getWidgetFieldByName(widgetName)
                ?.takeUnless { isReadOnly(flutterReaderViewModel, widgetName) }
                ?.color
        }
        // Fill uses 0.3 alpha so page content stays visible under the colored widgets; custom
        // widgets still use 0.1.
        return changeWidgetsColor(
            provideColor = { provideColor(it) },
            filledTransparency = 0.3f,
        )
    }

    /**
     * Check if the widget is read-only.
     *
     * @param flutterReaderViewModel The view model the widget fields are taken from.
     * @param widgetName The name of the widget to check.
     *
     * @return True if the widget's field setting marks it read-only, False otherwise.
     */
    private fun isReadOnly(flutterReaderViewModel: FlutterReaderViewModel, widgetName: String?): Boolean {
        // Conditions are checked in order, so a mode listed below makes every widget editable even
        // if its field setting says read-only.
        return when {
            // Early return when no widget name is given.
            widgetName == null -> false

            // No widget is read-only in these modes.
            flutterReaderViewModel.signHereMode in listOf(
                SignHereMode.REVIEWED,
                SignHereMode.CREATE_FORM,
                SignHereMode.SELF_SIGN,
                SignHereMode.GUEST_SIGN,
                SignHereMode.READ_ONLY,
            ) -> false

            // A widget that isn't enabled is not read-only.
            flutterReaderViewModel.enabledFieldNames.contains(widgetName).not() -> false

            else -> flutterReaderViewModel.getWidgetFieldByName(widgetName)
                ?.fieldSetting?.isReadOnly
                ?: false
        }
    }

    /**
     * Limits recoloring to text, checkbox, signature, custom and link annotations; any other
     * annotation on the page is skipped.
     */
    private fun isAvailable(
        annotation: KMPDFAnnotation,
    ): Boolean {
        return when {
            annotation is KMPDFTextWidget -> true

            annotation is KMPDFCheckboxWidget -> true

            annotation is KMPDFSignatureWidget -> true

            annotation is CustomWidget -> true

            annotation is KMPDFLinkAnnotation -> true

            else -> false
        }
    }

    /**
     * Change the color of all available widgets in the document.
     *
     * @param provideColor Provide the widget color for an annotation id.
     * Annotations without a color (null) are left unchanged.
     *
     * @param provideBackgroundColor Provide the widget background color for an annotation id,
     * falling back to the widget color.
     *
     * @param filledTransparency The fill transparency (from 0.0 transparent to 1.0 opaque).
     * Custom widgets always use 0.1.
     *
     * @return False if there is no document, True otherwise.
     */
    private fun changeWidgetsColor(
        provideColor: (String) -> Int?,
        provideBackgroundColor: ((String) -> Int?)? = null,
        filledTransparency: Float = 1.0f,
    ): Boolean {
        val kmpdfDocument = getViewModel()?.kmpdfDocument ?: return false

        // Walks every page of the document, not only the current one, so widgets on unopened pages
        // are recolored too.
        for (pageIndex in 0 until kmpdfDocument.pageCount) {
            val page = kmpdfDocument.pageAtIndex(pageIndex)
            page.annotations
                ?.forEach { annotation ->
                    if (annotation != null && isAvailable(annotation)) {
                        // A null color skips the annotation entirely, which is how read-only or
                        // unknown widgets keep their appearance.
                        provideColor(annotation.id)
                            ?.let { color ->
                                val backgroundColor = provideBackgroundColor
                                    ?.invoke(annotation.id)
                                    ?: color
                                // Custom widgets are always filled at 0.1 alpha regardless of
                                // filledTransparency.
                                val alpha = when (annotation) {
                                    is CustomWidget -> 0.1f

                                    else -> filledTransparency
                                }

                                // Both branches pass the same arguments; the type check picks the
                                // KMPDFWidget overload for widgets and the general one otherwise.
                                when (annotation) {
                                    is KMPDFWidget -> changeWidgetColor(annotation, color, backgroundColor, alpha)

                                    else -> changeWidgetColor(annotation, color, backgroundColor, alpha)
                                }
                            }
                    }
                }
        }

        return true
    }

    /**
     * Change the color of the widget of [widgetField] to the field's color.
     *
     * @param forceInvalidate pass false to not invalidate the page view here.
     */
    fun changeWidgetColor(
        widgetField: WidgetField,
        forceInvalidate: Boolean = true,
    ) {
        val kmpdfPageView = getKMPDFPageView(widgetField.page) ?: return

        // The first widget on the field's page whose field name matches is used; without a match
        // nothing changes.
        val kmpdfWidget = kmpdfPageView.annotations.firstOrNull { kmpdfAnnotationImpl ->
            (kmpdfAnnotationImpl.onGetAnnotation() as? KMPDFWidget)
                ?.fieldName == widgetField.fieldName
        } ?: return

        val kmpdfAnnotation = kmpdfWidget.onGetAnnotation() ?: return
        val color = widgetField.color

        // Non-widget annotations with a matching name cannot occur here but are still guarded, and
        // are left untouched.
        if (kmpdfAnnotation is KMPDFWidget) {
            changeWidgetColor(
                kmpdfAnnotation,
                color,
                color,
                0.3f,
            )

            // Notifies the annotation view that attributes changed before the page is redrawn.
            kmpdfWidget.onAnnotAttrChange()

            // Callers recoloring many widgets can pass false and invalidate the page once at the
            // end.
            if (forceInvalidate) {
                kmpdfPageView.invalidate()
            }
        }
    }

    /**
     * @see [changeWidgetColor]
     */
    fun changeGroupWidgetColor(
        groupWidgetField: GroupWidgetField,
        forceInvalidate: Boolean = true,
    ) {
        // A group without a page cannot be located and is skipped.
        val kmpdfPageView = getKMPDFPageView(groupWidgetField.page ?: return) ?: return

        val kmpdfWidget = kmpdfPageView.annotations.firstOrNull { kmpdfAnnotationImpl ->
            (kmpdfAnnotationImpl.onGetAnnotation() as? KMPDFWidget)
                ?.fieldName == groupWidgetField.fieldName
        } ?: return

        val kmpdfAnnotation = kmpdfWidget.onGetAnnotation() ?: return
        val color = groupWidgetField.color

        if (kmpdfAnnotation is KMPDFWidget) {
            changeWidgetColor(
                kmpdfAnnotation,
                color,
                color,
                0.3f,
            )

            kmpdfWidget.onAnnotAttrChange()

            if (forceInvalidate) {
                kmpdfPageView.invalidate()
            }
        }
    }

//endregion

}
