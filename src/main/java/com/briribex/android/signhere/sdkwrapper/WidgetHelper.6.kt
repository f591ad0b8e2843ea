package com.briribex.android.signhere.sdkwrapper

import com.briribex.android.signhere.screen.signreader.model.fieldsetting.DateFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.ImageFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.LinkFieldSetting
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.TextFieldSetting
import com.briribex.android.signhere.sdkwrapper.ext.id
import com.briribex.android.signhere.sdkwrapper.model.text.TextAlignment
import com.briribex.kmpdfkit.annotation.KMPDFLinkAnnotation
import com.briribex.kmpdfkit.annotation.KMTextAlignment
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.document.action.KMPDFUriAction
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl

// Pushes setting changes (placeholder, required flag, font, alignment, link action and
// colour) onto the image, date, text and link widgets found on the current page.
object WidgetHelper {

    private var defaultTextFieldPlaceholder: String = ""

    fun updateImageSetting(setting: ImageFieldSetting, color: Int? = null) {
        val pageView = getCurrentKMPDFPageView() ?: return
        val target = pageView.annotations?.find { item ->
            val impl = item as? KMAnnotImpl
            val annotation = impl?.onGetAnnotation()
            (annotation as? KMPDFSignatureWidget)?.fieldName == setting.fieldName
        }

        val impl = target as? KMPDFSignatureWidgetImpl ?: return
        val widget = impl.onGetAnnotation() as? KMPDFWidget ?: return

        updateImageSetting(impl, setting)
        // Colour is applied only when given, after the settings, so a null colour keeps the
        // widget's current one.
        color?.let { changeWidgetColor(widget, it) }
        // Image widgets redraw through refreshAppearance, while the other field types only
        // invalidate the page view.
        pageView.refreshAppearance()
    }

    private fun updateImageSetting(
        impl: KMPDFSignatureWidgetImpl,
        setting: ImageFieldSetting,
        shouldUpdatePlaceholder: (fieldName: String) -> Boolean = { true }
    ) {
        if (shouldUpdatePlaceholder(setting.fieldName)) {
            // A null or empty placeholder is stored as an empty string, which clears any earlier
            // one.
            val placeHolder = setting.placeholder.ifNullOrEmpty { "" }
            impl.setPlaceholder(placeHolder)
        }

        impl.isRequired = setting.isRequired

        // Marking the widget dirty is the image path's only change notification, where the text,
        // date and link paths call onAnnotAttrChange.
        impl.isDirty = true
    }

    fun updateDateFieldSetting(setting: DateFieldSetting, color: Int? = null) {
        val pageView = getCurrentKMPDFPageView() ?: return

        val target = pageView.annotations?.find { item ->
            val impl = item as? KMAnnotImpl
            val annotation = impl?.onGetAnnotation()
            (annotation as? KMPDFTextWidget)?.fieldName == setting.fieldName
        }
        val impl = target as? KMPDFTextWidgetImpl ?: return
        val widget = impl.onGetAnnotation()

        updateDateFieldSetting(impl, setting)
        color?.let { changeWidgetColor(widget, it) }
        pageView.invalidate()
    }

    private fun updateDateFieldSetting(
        impl: KMPDFTextWidgetImpl,
        setting: DateFieldSetting,
        shouldUpdatePlaceholder: (fieldName: String) -> Boolean = { true }
    ) {
        // Without a view model nothing is applied at all, not even the placeholder or the required
        // flag.
        val viewModel = getViewModel() ?: return

        impl.onGetAnnotation()?.apply {
            // A null font size falls back to 14.
            fontSize = setting.fontSize ?: 14
            isMultiLine = false
            // A null alignment uses the class default, and the when must cover every TextAlignment
            // value because it is used as an expression.
            justification = (setting.alignment ?: DateFieldSetting.DEFAULT_ALIGNMENT).let {
                when (it) {
                    TextAlignment.LEFT -> KMTextAlignment.ALIGNMENT_LEFT
                    TextAlignment.CENTER -> KMTextAlignment.ALIGNMENT_CENTER
                    TextAlignment.RIGHT -> KMTextAlignment.ALIGNMENT_RIGHT
                }
            }

            // Only in form-creation mode is the field's default value written into its text, so
            // settings pushed while in any other mode leave what the user typed untouched.
            if (viewModel.signHereMode == SignHereMode.CREATE_FORM) {
                text = setting.defaultValue
            }
        }

        if (shouldUpdatePlaceholder(setting.fieldName)) {
            val placeHolder = setting.placeholder.ifNullOrEmpty { "" }
            impl.setPlaceholder(placeHolder)
        }

        impl.isRequired = setting.isRequired
        impl.onAnnotAttrChange()
    }

    fun updateTextFieldSetting(setting: TextFieldSetting, color: Int? = null, defaultPlaceholder: String = defaultTextFieldPlaceholder) {
        val pageView = getCurrentKMPDFPageView() ?: return
        val target = pageView.annotations?.find { item ->
            val impl = item as? KMAnnotImpl
            val annotation = impl?.onGetAnnotation()
            (annotation as? KMPDFTextWidget)?.fieldName == setting.fieldName
        }
        val impl = target as? KMPDFTextWidgetImpl ?: return
        val widget = impl.onGetAnnotation() ?: return

        updateTextFieldSetting(impl, setting, defaultPlaceholder = defaultPlaceholder)
        color?.let { changeWidgetColor(widget, it) }
        pageView.invalidate()
    }

    private fun updateTextFieldSetting(
        impl: KMPDFTextWidgetImpl,
        setting: TextFieldSetting,
        shouldUpdatePlaceholder: (fieldName: String) -> Boolean = { true },
        defaultPlaceholder: String = defaultTextFieldPlaceholder
    ) {
        val viewModel = getViewModel() ?: return

        impl.onGetAnnotation()?.apply {
            fontSize = setting.fontSize ?: 14
            // A null isMultiLine means multi-line, whereas date fields are always forced to a
            // single line.
            isMultiLine = setting.isMultiLine ?: true
            justification = (setting.alignment ?: TextFieldSetting.DEFAULT_ALIGNMENT).let {
                when (it) {
                    TextAlignment.LEFT -> KMTextAlignment.ALIGNMENT_LEFT
                    TextAlignment.CENTER -> KMTextAlignment.ALIGNMENT_CENTER
                    TextAlignment.RIGHT -> KMTextAlignment.ALIGNMENT_RIGHT
                }
            }

            if (viewModel.signHereMode == SignHereMode.CREATE_FORM) {
                text = setting.defaultValue
            }
        }

        if (shouldUpdatePlaceholder(setting.fieldName)) {
            // Unlike the image, date and link variants, an empty or null placeholder here falls
            // back to defaultPlaceholder, which is the private defaultTextFieldPlaceholder unless
            // the caller passes one.
            val placeHolder = setting.placeholder.ifNullOrEmpty { defaultPlaceholder }
            impl.setPlaceholder(placeHolder)
        }

        impl.isRequired = setting.isRequired
        impl.onAnnotAttrChange()
    }

    fun updateLinkFieldSetting(setting: LinkFieldSetting, color: Int? = null) {
        val pageView = getCurrentKMPDFPageView() ?: return
        val target = pageView.annotations?.find { item ->
            val impl = item as? KMAnnotImpl
            val annotation = impl?.onGetAnnotation()
            (annotation as? KMPDFLinkAnnotation)?.id == setting.fieldName
        }

        // A link annotation that is not wrapped in CustomKMPDFLinkWidgetImpl is silently skipped,
        // as is any field whose name matches nothing on the current page.
        val impl = target as? CustomKMPDFLinkWidgetImpl ?: return
        val annotation = impl.onGetAnnotation() ?: return

        updateLinkFieldSetting(impl, setting)
        color?.let { changeWidgetColor(annotation, it) }
        pageView.invalidate()
    }

    private fun updateLinkFieldSetting(
        impl: CustomKMPDFLinkWidgetImpl,
        setting: LinkFieldSetting,
        shouldUpdatePlaceholder: (fieldName: String) -> Boolean = { true }
    ) {
        val viewModel = getViewModel() ?: return

        impl.onGetAnnotation()?.apply {
            // The URI action is rebuilt from defaultValue only in form-creation mode; in other
            // modes the existing action is kept.
            if (viewModel.signHereMode == SignHereMode.CREATE_FORM) {
                linkAction = KMPDFUriAction().also {
                    it.uri = setting.defaultValue
                }
            }
        }

        if (shouldUpdatePlaceholder(setting.fieldName)) {
            val placeHolder = setting.placeholder.ifNullOrEmpty { "" }
            impl.setPlaceholder(placeHolder)
        }

        impl.isRequired = setting.isRequired
        impl.onAnnotAttrChange()
    }

}
