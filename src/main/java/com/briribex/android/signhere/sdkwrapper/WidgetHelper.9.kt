package com.briribex.android.signhere.sdkwrapper

import android.graphics.Bitmap
import android.util.SizeF
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.briribex.android.signhere.R
import com.briribex.android.signhere.screen.signreader.listener.OnDeleteAnnotationListener
import com.briribex.android.signhere.screen.signreader.model.fieldsetting.BaseFieldSetting
import com.briribex.android.signhere.sdkwrapper.ext.id
import com.briribex.android.signhere.sdkwrapper.model.date.DateFormat
import com.briribex.android.signhere.sdkwrapper.model.date.DateSetting
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.android.signhere.utils.DateUtils
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.custom.CustomWidget
import com.briribex.kmpdfreader.proxy.custom.CustomWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import java.util.Calendar
import java.util.Locale

class WidgetHelper {

    private fun checkDateSettingValidation(kmpdfTextWidgetImpl: KMPDFTextWidgetImpl, dateFieldSetting: BaseFieldSetting): Boolean {
        viewModel?.let {
            // Outside MODIFYING mode date limits are not enforced, and the field reports valid
            // without touching its icon.
            if (it.signHereMode != SignHereMode.MODIFYING) {
                return true
            }
            var checkAfterImg: Bitmap? = null
            val isDateValid = isDateSettingValid(kmpdfTextWidgetImpl.onGetAnnotation()?.text ?: "", dateFieldSetting)

            if (!isDateValid) {
                checkAfterImg = getInformationIconBitmap(InformationIconType.FIX)
            }
            // Passing null clears any icon left by an earlier failed check, so the icon always
            // reflects the latest text.
            kmpdfTextWidgetImpl.setInformationIcon(checkAfterImg)

            // The result follows the icon, so valid means no FIX icon was set.
            return checkAfterImg == null
        }

        // Without a view model nothing can be checked and the date is reported invalid, unlike the
        // non-MODIFYING case.
        return false
    }

    private fun isDateSettingValid(text: String, dateFieldSetting: BaseFieldSetting): Boolean {

        // An empty, optional field passes every date rule. An empty, required field goes on to
        // parsing and the limit checks.
        if (text.isEmpty() && !dateFieldSetting.isRequired) {
            return true
        }

        dateFieldSetting.dateSetting?.let { dateSetting ->
            // 如果是不設限就直接當作 true 就可以了
            if (dateSetting == DateSetting.NO_LIMIT) {
                return true
            }

            // 轉成 Calendar
            dateFieldSetting.dateFormat?.let { dateFormat ->
                val displayedTimeCalendar = DateUtils.getCalendar(
                    text,
                    when (dateFormat) {
                        // Each pair of formats shares one pattern, so two DateFormat values differ
                        // only in display and parse identically.
                        DateFormat.DATE_FORMAT_1, DateFormat.DATE_FORMAT_5 -> "yyyy/MM/dd"
                        DateFormat.DATE_FORMAT_2, DateFormat.DATE_FORMAT_6 -> "dd/MM/yyyy"
                        DateFormat.DATE_FORMAT_3, DateFormat.DATE_FORMAT_7 -> "yyyy-MM-dd"
                        DateFormat.DATE_FORMAT_4, DateFormat.DATE_FORMAT_8 -> "MM-dd-yyyy"
                    }
                )

                val nowTimeCalendar = Calendar.getInstance()
                nowTimeCalendar.timeInMillis = System.currentTimeMillis()

                // Two dates count as the same day only when both year and day-of-year match.
                // Comparing the fields ignores the time of day, which the parsed text usually
                // lacks.
                val isCurrent = displayedTimeCalendar[Calendar.YEAR] == nowTimeCalendar[Calendar.YEAR] && displayedTimeCalendar[Calendar.DAY_OF_YEAR] == nowTimeCalendar[Calendar.DAY_OF_YEAR]

                return when (dateSetting) {
                    DateSetting.CURRENT_ONLY -> isCurrent
                    // Today is allowed explicitly because the parsed date may carry a time that
                    // falls after "now" on the same day. Without this, before() alone could reject
                    // today.
                    DateSetting.PAST_ENABLE -> if (isCurrent) {
                        true
                    } else {
                        // before() compares full instants, so any earlier day passes.
                        displayedTimeCalendar.before(nowTimeCalendar)
                    }
                    // Today is allowed explicitly because a parsed time earlier than "now" on the
                    // same day would fail after().
                    DateSetting.FUTURE_ENABLE -> if (isCurrent) {
                        true
                    } else {
                        displayedTimeCalendar.after(nowTimeCalendar)
                    }
                    else -> true
                }
            }

        }

        // Reached when no date setting or no date format is configured. Either case counts as
        // valid.
        return true
    }

    private fun checkTextLengthAndTextValidation(kmpdfTextWidgetImpl: KMPDFTextWidgetImpl, textFieldSetting: BaseFieldSetting) {
        viewModel?.let {
            if (it.signHereMode == SignHereMode.FILL_FORM || it.signHereMode == SignHereMode.MODIFYING) {
                var checkAfterImg: Bitmap? = null
                val text = kmpdfTextWidgetImpl.onGetAnnotation()?.text ?: ""

                // The length check runs first, and the regex is only compiled when the length
                // passes.
                val isValid = isTextLengthValid(text, textFieldSetting) && isTextContentValid(text, textFieldSetting)

                val isCurrentInValid = !isValid
                if (isCurrentInValid) {
                    checkAfterImg = getInformationIconBitmap(InformationIconType.FIX)
                }
                kmpdfTextWidgetImpl.setInformationIcon(checkAfterImg)
            }
        }
    }

    public fun checkLinkValidation(kmpdfTextWidgetImpl: KMPDFTextWidgetImpl) {
        viewModel?.let {
            if (it.signHereMode == SignHereMode.FILL_FORM || it.signHereMode == SignHereMode.MODIFYING || it.signHereMode == SignHereMode.SELF_SIGN) {
                var checkAfterImg: Bitmap? = null
                val text = kmpdfTextWidgetImpl.onGetAnnotation()?.text ?: ""
                // An empty link is accepted here even though isLinkValid also accepts it. The
                // field counts as optional in every mode listed.
                val isContentValid = text.isEmpty() || isLinkValid(text)

                val isCurrentInValid = !isContentValid
                if (isCurrentInValid) {
                    checkAfterImg = getInformationIconBitmap(InformationIconType.FIX)
                }
                kmpdfTextWidgetImpl.setInformationIcon(checkAfterImg)
            }
        }
    }

    fun isTextLengthValid(text: String, setting: BaseFieldSetting): Boolean {
        // Without a configured length, 500 characters is the cap. A length of 0 allows only empty
        // text.
        return text.length <= (setting.length ?: 500)
    }

    fun isTextContentValid(text: String, setting: BaseFieldSetting): Boolean {
        if (text.isEmpty() && !setting.isRequired) {
            return true
        }

        // 沒有 regex 的情況算通過
        val regex = setting.validation?.regex ?: setting.validationRegex ?: return true

        return try {
            // containsMatchIn passes when the pattern matches any substring. A full-text rule must
            // anchor itself with ^ and $.
            Regex(regex).containsMatchIn(text)
        } catch (ex: Throwable) {
            // 這邊會 Crash，全部回復成 false 就好
            false
        }
    }

    fun isLinkValid(text: String): Boolean {
        return text.isEmpty() || text.startsWith("http://") || text.startsWith("https://")
    }

    fun getWidgetFiled(annotation: KMPDFAnnotation): WidgetField? {
        return viewModel?.getWidgetFieldByName(annotation.id)
    }

    fun getGroupWidgetField(annotation: KMPDFAnnotation): GroupWidgetField? {
        return viewModel?.getGroupWidgetFieldByName(annotation.id)
    }

    /**
     * Clears the focus first, while flutterReaderView is still set. It also drops the cached icon
     * bitmaps and listener held in the companion, which are shared by every instance.
     */
    fun reset() {
        removeAllAnnotFocus()
        flutterReaderView = null
        customWidgetImplList.clear()
        onDeleteAnnotationListener = null
        bitmapCheckPoint = null
        bitmapFail = null
        bitmapFix = null
        bitmapPass = null
        bitmapPassWithOpacity = null
    }

    /**
     * The sizes here must stay in step with updateMinSize, which applies the same values.
     */
    fun KMAnnotImpl<*>.getMinSize() = when(this) {
        is KMPDFSignatureWidgetImpl -> SizeF(
            (30f),
            (20f)
        )
        is KMPDFTextWidgetImpl -> SizeF(
            (30f),
            (20f)
        )
        is KMPDFCheckboxWidgetImpl -> SizeF(
            (20f),
            (20f)
        )
        is CustomWidgetImpl -> SizeF(
            (100f),
            (100f)
        )
        else -> SizeF(
            (30f),
            (20f)
        )
    }

    private fun KMPDFWidget.initWidgetColor(
        @ColorInt color: Int
    ){
        // CustomWidget exteriors use a lighter 0.1 transparency, and other widgets use 0.3.
        val defaultExteriorTransparency = if(this is CustomWidget){
            0.1f
        }else{
            0.3f
        }
        changeWidgetColor(
            this,
            color,
            color,
            defaultExteriorTransparency
        )
    }

    private fun KMAnnotImpl<*>.updateMinSize(){
        when(this){
            is KMPDFSignatureWidgetImpl -> {
                setMinWidth(30f)
                setMinHeight(20f)
            }
            is KMPDFTextWidgetImpl -> {
                setMinWidth(30f)
                setMinHeight(20f)
            }
            is KMPDFCheckboxWidgetImpl -> {
                setMinWidth(20f)
                setMinHeight(20f)
            }
            is CustomWidgetImpl -> {
                setMinWidth(100f)
                setMinHeight(100f)
            }
        }
    }

    private fun String?.ifNullOrEmpty(defaultValue: () -> String): String {
        return if(isNullOrEmpty()){
            defaultValue.invoke()
        }else{
            this
        }
    }

    /**
     * Produces a name such as DottedSign_20240105093007_1234. The last four digits come from
     * System.nanoTime() % 10000, which lowers the chance of a clash for calls within the same
     * second but does not rule one out.
     */
    fun generateName(): String{
        val calendar = Calendar.getInstance()
        return String.format(
            Locale.US,
            "%s_%04d%02d%02d%02d%02d%02d_%04d",
            "DottedSign",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND),
            System.nanoTime() % 10000)
    }

    private fun KMPDFWidget.initFieldName(fieldName: String? = null){
        // An empty string is kept as a name, and only null falls back to a generated one.
        setFieldName(fieldName ?: generateName())
    }

    private fun isLinkFieldValid(widgetField: WidgetField): Boolean {
        val isLinkType = widgetField.fieldType == FieldType.LINK

        if (!isLinkType) {
            return false
        }

        val isLinkSigned = widgetField.hasSigned

        if (!isLinkSigned) {
            return false
        }

        // Links placed by someone other than the current user are valid once signed, whatever the
        // mode.
        val isLinkFromAnnotate = !widgetField.isMe

        if (isLinkFromAnnotate) {
            return true
        }

        // With no view model, let receives null and the result is false.
        return viewModel?.signHereMode.let {
            it == SignHereMode.READ_ONLY || it == SignHereMode.REVIEWED || it == SignHereMode.REVIEWING
        }
    }

    fun focusWidget(widgetImpl: BaseAnnotImpl<*>, pageIdx: Int) {
        // If the page view is unavailable, the focus is left unchanged.
        val pageView = getKMPDFPageView(pageIdx) ?: return
        pageView.focusedAnnotation = widgetImpl
    }

    companion object {

        private var bitmapCheckPoint: Bitmap? = null
        private var bitmapFail: Bitmap? = null
        private var bitmapFix: Bitmap? = null
        private var bitmapPass: Bitmap? = null
        private var bitmapPassWithOpacity: Bitmap? = null
        private var onDeleteAnnotationListener: OnDeleteAnnotationListener? = null
        private val customWidgetImplList = mutableListOf<CustomWidgetImpl>()
    }

    enum class InformationIconType(@DrawableRes val resId: Int) {
        CHECK_POINT(R.drawable.ic_check_point),
        PASS(R.drawable.ic_check_pass_round),
        PASS_WITH_OPACITY(R.drawable.ic_check_pass_round_with_opacity),
        FAIL(R.drawable.ic_check_fall_round),
        FIX(R.drawable.ic_check_fix_round)
    }
}
