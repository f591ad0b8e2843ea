package com.briribex.android.signhere.sdkwrapper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import androidx.core.content.res.ResourcesCompat
import com.briribex.android.signhere.DottedSignApplication
import com.briribex.android.signhere.R
import com.briribex.android.signhere.flutter.pigeon.ReviewCheckState
import com.briribex.android.signhere.flutter.screen.reader.FlutterReaderView
import com.briribex.android.signhere.proxy.CustomGroupWidgetImpl
import com.briribex.android.signhere.sdkwrapper.ext.id
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.android.signhere.utils.ScreenUtils
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfkit.page.KMPDFPage
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView

object WidgetHelper {
    var flutterReaderView: FlutterReaderView? = null

    private const val MAX_GROUP_ITEM_COUNT = 50
    private const val DEFAULT_FORM_WIDTH = 100f
    private const val DEFAULT_FORM_HEIGHT = 28f
    private const val DEFAULT_FORM_CIRCLE_SIZE = 28f

    private var bitmapCheckPoint: Bitmap? = null
    private var bitmapFail: Bitmap? = null
    private var bitmapFix: Bitmap? = null
    private var bitmapPass: Bitmap? = null
    private var bitmapPassWithOpacity: Bitmap? = null

    enum class InformationIconType(val resId: Int) {
        CHECK_POINT(R.drawable.ic_check_point),
        PASS(R.drawable.ic_check_pass_round),
        PASS_WITH_OPACITY(R.drawable.ic_check_pass_round_with_opacity),
        FAIL(R.drawable.ic_check_fall_round),
        FIX(R.drawable.ic_check_fix_round),
    }

    /**
     * Renders a drawable into a new ARGB_8888 bitmap whose size is the intrinsic size times scale.
     * A 24x24 drawable at scale 2 gives a 48x48 bitmap. Returns null when the resource does not
     * resolve to a drawable.
     */
    fun getBitmap(resId: Int, scale: Float = 1f): Bitmap? {
        val drawable = ResourcesCompat.getDrawable(DottedSignApplication.context.resources, resId, null) ?: return null
        drawable.isFilterBitmap = true

        val bitmap = Bitmap.createBitmap(
            (drawable.intrinsicWidth * scale).toInt(), (drawable.intrinsicHeight * scale).toInt(),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        // The bounds are set to fill the whole canvas so the drawable stretches to the scaled size
        // instead of drawing at its intrinsic size.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun getCurrentKMPDFPageView(): KMPDFPageView? {
        // Every current-page lookup returns null while no reader view is attached.
        val pageIndex = flutterReaderView?.readerView?.pageNum ?: return null
        return getKMPDFPageView(pageIndex)
    }

    fun getKMPDFPageView(pageIndex: Int): KMPDFPageView? {
        val readerView = flutterReaderView?.readerView ?: return null
        return readerView.getChild(pageIndex) as? KMPDFPageView
    }

    fun getKMPDFPage(pageIndex: Int): KMPDFPage? {
        val readerView = flutterReaderView?.readerView ?: return null
        val kmpdfDocument = readerView.kmpdfDocument ?: return null
        return kmpdfDocument.pageAtIndex(pageIndex)
    }

    private fun getCurrentKMPDFPage(): KMPDFPage? {
        val pageIndex = flutterReaderView?.readerView?.pageNum ?: return null
        return getKMPDFPage(pageIndex)
    }

    fun getWidgetImplByFieldName(pageNum: Int, fieldName: String?): KMAnnotImpl<*>? {
        if (fieldName == null) return null
        val kmpdfPageView = getKMPDFPageView(pageNum) ?: return null
        val informationIcon = kmpdfPageView.annotations.firstOrNull {
            // Non-KMAnnotImpl annotations give a null id, so they never match and are skipped.
            it.let { it as? KMAnnotImpl<*> }?.onGetAnnotation()?.id == fieldName
        }
        return (informationIcon as? KMAnnotImpl<*>)
    }

    private fun getReviewCheckBitmap(reviewCheckStatus: ReviewCheckState): Bitmap? {
        val viewModel = getViewModel() ?: return null
        // The icon depends on the sign-here mode first and the check state second. REVIEWED always
        // shows the faded pass icon, while MODIFYING hides the icon for unchecked and NONE states.
        val resId = when (viewModel.signHereMode) {
            SignHereMode.REVIEWED -> InformationIconType.PASS_WITH_OPACITY
            SignHereMode.MODIFYING -> {
                when (reviewCheckStatus) {
                    ReviewCheckState.UNCHECKED, ReviewCheckState.NONE -> null
                    ReviewCheckState.PASSED -> InformationIconType.PASS_WITH_OPACITY
                    ReviewCheckState.FAILED -> InformationIconType.FIX
                }
            }
            else -> {
                when (reviewCheckStatus) {
                    ReviewCheckState.UNCHECKED -> InformationIconType.CHECK_POINT
                    ReviewCheckState.PASSED -> InformationIconType.PASS
                    ReviewCheckState.FAILED -> InformationIconType.FAIL
                    ReviewCheckState.NONE -> null
                }
            }
        }
        // A null type means no icon is drawn, and the helper returns null.
        return getInformationIconBitmap(resId)
    }

    private fun getInformationIconBitmap(type: InformationIconType?): Bitmap? {
        if (type == null) return null
        return when (type) {
            // Each icon bitmap is decoded once and cached in its own field. If decoding fails,
            // nothing is cached and the next call tries again.
            InformationIconType.CHECK_POINT -> bitmapCheckPoint ?: getBitmap(type.resId)?.also {
                bitmapCheckPoint = it
            }
            InformationIconType.PASS -> bitmapPass ?: getBitmap(type.resId)?.also {
                bitmapPass = it
            }
            InformationIconType.PASS_WITH_OPACITY -> bitmapPassWithOpacity ?: getBitmap(type.resId)?.also {
                bitmapPassWithOpacity = it
            }
            InformationIconType.FAIL -> bitmapFail ?: getBitmap(type.resId)?.also {
                bitmapFail = it
            }
            InformationIconType.FIX -> bitmapFix ?: getBitmap(type.resId)?.also {
                bitmapFix = it
            }
        }
    }

    fun getKMPDFWidgetColor(kmpdfWidget: KMPDFWidget): Int {
        return when (kmpdfWidget.widgetType) {
            KMPDFWidget.PSOWidgetType.CHECKBOX -> {
                (kmpdfWidget as? KMPDFCheckboxWidget)?.widgetBgRGBColor
            }
            KMPDFWidget.PSOWidgetType.SIGNATURE -> {
                (kmpdfWidget as? KMPDFSignatureWidget)?.widgetBgRGBColor
            }
            KMPDFWidget.PSOWidgetType.TEXT -> {
                (kmpdfWidget as? KMPDFTextWidget)?.widgetBgRGBColor
            }
            else -> {
                null
            }
        } ?: Color.BLACK
    }

    fun getGroupRectToPlace(): RectF? {
        // The group placement rect is a square: DEFAULT_FORM_WIDTH is passed for both sides, so at
        // a pdfScale of 2 it is 200 by 200 view pixels.
        return getFormRectToPlace(DEFAULT_FORM_WIDTH, DEFAULT_FORM_WIDTH)
    }

    fun getFormRectToPlace(fieldType: FieldType): RectF? {
        return when (fieldType) {
            FieldType.SIGNATURE, FieldType.DATE_FIELD, FieldType.TEXT_FIELD, FieldType.LINK, FieldType.IMAGE -> {
                getFormRectToPlace(DEFAULT_FORM_WIDTH, DEFAULT_FORM_HEIGHT)
            }
            FieldType.CHECKBOX, FieldType.RADIO -> {
                getFormRectToPlace(DEFAULT_FORM_CIRCLE_SIZE, DEFAULT_FORM_CIRCLE_SIZE)
            }
        }
    }

    // Returns a rect of the given PDF size, scaled to the current page and centred on the screen,
    // in the coordinates of the current page view.
    fun getFormRectToPlace(width: Float, height: Float): RectF? {
        val readerView = flutterReaderView?.readerView ?: return null
        val pageNum = readerView.pageNum

        val pdfScale = readerView.getPDFScale(pageNum)
        val context = readerView.context
        val kmpdfPageView = readerView.getChild(pageNum) as? KMPDFPageView ?: return null
        // Half the screen width minus the page view's left edge puts the screen centre into
        // page-view coordinates. With a 1080 px screen and left = -200 this gives 540 + 200 = 740.
        val pageSizeX = ScreenUtils.getScreenWidth(context) * 0.5f - kmpdfPageView.left
        val pageSizeY = ScreenUtils.getScreenHeight(context) * 0.5f - kmpdfPageView.top
        // The size is given in PDF units and multiplied by the page's PDF scale. A 100-wide field
        // at scale 1.5 spans 150 px, so 75 px sits on each side of the centre.
        val halfFormWidth = width * pdfScale * 0.5f
        val halfFormHeight = height * pdfScale * 0.5f
        return RectF(
            pageSizeX - halfFormWidth,
            pageSizeY - halfFormHeight,
            pageSizeX + halfFormWidth,
            pageSizeY + halfFormHeight,
        )
    }

    fun addWidgetGroup(
        groupWidgetField: GroupWidgetField,
        rectF: RectF? = groupWidgetField.coordinates,
    ): Boolean? {
        fun createWidgets(groupWidgetImpl: CustomGroupWidgetImpl) {
            // Items are added without focus, so building a group does not move focus through each
            // of its items.
            groupWidgetField.widgetFields.forEach { addItemWidget(groupWidgetImpl, it, false) }
        }
        return addGroup(rectF, groupWidgetField, ::createWidgets)
    }

    fun addItemWidget(
        groupWidgetImpl: CustomGroupWidgetImpl,
        widgetField: WidgetField,
        isFocused: Boolean = true,
    ) {
        val page = getCurrentKMPDFPageView() ?: return
        // Only DottedSignCustomGroupWidgetImpl groups accept items. Any other implementation makes
        // this call do nothing.
        if (groupWidgetImpl !is DottedSignCustomGroupWidgetImpl) return
        // A group holds at most MAX_GROUP_ITEM_COUNT items. Any further item is dropped without
        // notice.
        if (groupWidgetImpl.itemCount >= MAX_GROUP_ITEM_COUNT) return
        val fieldType = widgetField.fieldType
        // Stored coordinates take priority. A field without them gets a default-sized rect centred
        // on the screen, and if that fails too because no reader or page view exists, nothing is
        // added.
        val coordinates = widgetField.coordinates ?: getFormRectToPlace(fieldType) ?: return
        when (fieldType) {
            FieldType.SIGNATURE, FieldType.IMAGE -> addSignatureWidget(widgetField, coordinates, false)
            FieldType.DATE_FIELD, FieldType.TEXT_FIELD, FieldType.LINK -> addTextWidget(widgetField, coordinates, false)
            FieldType.CHECKBOX -> addCheckBoxWidget(coordinates, widgetField, widgetField.value == "true", false)
            FieldType.RADIO -> addRadioButtonWidget(coordinates, widgetField, widgetField.value == "true", false)
        }
        // The widget added above is looked up again by field name. Its id must match
        // widgetField.fieldName, otherwise it is never attached to the group, focused or locked
        // against scaling.
        val kmWidgetImplItem = page.annotations.firstOrNull {
            it?.onGetAnnotation()?.id == widgetField.fieldName
        } as? KMAnnotImpl<*> ?: return
        // Scaling stays off for widgets inside a group.
        kmWidgetImplItem.setScaleEnabled(false)
        groupWidgetImpl.addItemWidget(kmWidgetImplItem)
        if (isFocused) {
            page.setFocusedAnnotation(kmWidgetImplItem)
        }
    }
}
