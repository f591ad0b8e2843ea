/*
 * Decides from the reader view model's sign-here mode and each field's settings whether a widget
 * annotation may be modified, edited or touched, or is read-only, and draws a hint image with text
 * beside a widget. Every check reaches the view model through WidgetHelper.flutterReaderView and
 * returns false when that chain is null. canModify, canEdit and canTouch follow one order: first a
 * controller flag, then a pass for any CustomWidget, then isMe on the field id.
 * drawReviewingBitmap keeps its bitmap, rect and paint in file-level state shared by all callers,
 * and each call overwrites the rect.
 */
package com.briribex.android.signhere.sdkwrapper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.briribex.android.signhere.R
import com.briribex.android.signhere.sdkwrapper.ext.id
import com.briribex.android.signhere.sdkwrapper.model.field.GroupWidgetField
import com.briribex.android.signhere.sdkwrapper.model.field.WidgetField
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.custom.CustomWidget
import com.briribex.kmpdfreader.utils.KMTextUtils

private const val REVIEWING_HINT_PADDING = 10
private const val REVIEWING_HINT_WIDTH = 130
private const val REVIEWING_HINT_HEIGHT = 48
private const val REVIEWING_HINT_FONT_SIZE = 12f
/**
 * Loaded on the first draw and then kept; it stays null when loading fails, so the next draw tries
 * again.
 */
private var bitmapReviewingHint: Bitmap? = null
private val reviewingHintRect = RectF()
/**
 * The text size is in unscaled units; drawReviewingBitmap scales the canvas before drawing the
 * text, so the text grows with zoom.
 */
private val reviewingPaint = TextPaint().apply {
    color = Color.WHITE
    isAntiAlias = true
    style = Paint.Style.FILL
    textAlign = Paint.Align.LEFT
    textSize = REVIEWING_HINT_FONT_SIZE
}

private fun getWidgetField(fieldName: String?): WidgetField? = fieldName?.let { WidgetHelper.flutterReaderView?.viewModel?.getWidgetFieldByName(it) }

private fun getGroupWidgetField(groupFieldName: String?): GroupWidgetField? = groupFieldName?.let { WidgetHelper.flutterReaderView?.viewModel?.getGroupWidgetFieldByName(it) }

/**
 * A null name or null mode gives false. SELF_SIGN and CREATE_FORM accept any name, REVIEWING needs
 * the field's reviewable flag, and FILL_FORM and MODIFYING need fillable. A name with no matching
 * field gives false, and so does any other mode.
 */
private fun isMe(fieldName: String?): Boolean {
    if (fieldName == null) return false
    when (WidgetHelper.flutterReaderView?.viewModel?.signHereMode ?: return false) {
        SignHereMode.SELF_SIGN -> return true
        SignHereMode.REVIEWING -> return getWidgetField(fieldName)?.reviewable == true
        SignHereMode.FILL_FORM,
        SignHereMode.MODIFYING ->
            return getWidgetField(fieldName)?.fillable == true
        SignHereMode.CREATE_FORM -> return true
        else -> return false
    }
}

/**
 * Any CustomWidget passes canModify, canEdit and canTouch without a field lookup.
 */
private fun isMyGroup(widget: KMPDFAnnotation): Boolean = widget is CustomWidget

/** 可修改 */
internal fun <T : KMAnnotImpl<*>> T.canModify(): Boolean {
    // The controller flag is checked first, so turning it off denies every widget, CustomWidget
    // included.
    if (!ReaderViewAnnotationController.isCreateAndModifyWidgetEnabled) return false
    val widget = this.onGetAnnotation() ?: return false
    if (isMyGroup(widget)) return true
    if (!isMe(widget.id)) return false
    return true
}

/** 編輯focused widget */
internal fun <T : KMAnnotImpl<*>> T.canEditWhileModify(): Boolean {
    // True only for a focused widget in CREATE_FORM mode, on a non-template document, whose field
    // id belongs to a widget group.
    val viewModel = WidgetHelper.flutterReaderView?.viewModel ?: return false
    if (viewModel.isTemplate) return false
    if (viewModel.signHereMode != SignHereMode.CREATE_FORM) return false
    val widget = this.onGetAnnotation() ?: return false
    if (!this.isFocused()) return false
    return WidgetHelper.getWidgetGroup(fieldName = widget.id) != null
}

/** 可編輯 */
internal fun <T : KMAnnotImpl<*>> T.canEdit(): Boolean {
    // Same order as canModify, but gated by the fill flag.
    if (!ReaderViewAnnotationController.isFillWidgetEnabled) return false
    val widget = this.onGetAnnotation() ?: return false
    if (isMyGroup(widget)) return true
    if (!isMe(widget.id)) return false
    return true
}

/** 可觸控 */
internal fun <T : KMAnnotImpl<*>> T.canTouch(): Boolean {
    // Same order again, gated by the click flag.
    if (!ReaderViewAnnotationController.isClickWidgetEnabled) return false
    val widget = this.onGetAnnotation() ?: return false
    if (isMyGroup(widget)) return true
    if (!isMe(widget.id)) return false
    return true
}

/** 不可編輯 */
internal fun <T : KMAnnotImpl<*>> T.isReadOnly(): Boolean {
    val viewModel = WidgetHelper.flutterReaderView?.viewModel ?: return false
    // The listed modes never count as read-only; any other mode reads the field's
    // fieldSetting.isReadOnly, and an unknown field gives false.
    when (viewModel.signHereMode) {
        SignHereMode.READ_ONLY,
        SignHereMode.REVIEWED,
        SignHereMode.SELF_SIGN,
        SignHereMode.CREATE_FORM,
        SignHereMode.REVIEWING,
        SignHereMode.GUEST_SIGN -> return false

        else -> {
            val widget = this.onGetAnnotation() ?: return false
            val widgetField = viewModel.getWidgetFieldByName(widget.id)
            return widgetField?.fieldSetting?.isReadOnly == true
        }
    }
}

internal fun drawReviewingBitmap(context: Context?, canvas: Canvas?, rectF: RectF?, scale: Float) {
    context ?: return
    canvas ?: return
    rectF ?: return
    // Uses the cached bitmap or loads it; if loading fails the method returns before drawing the
    // text as well.
    bitmapReviewingHint = bitmapReviewingHint ?: WidgetHelper.getBitmap(R.drawable.ic_check_label) ?: return
    bitmapReviewingHint?.let {
        // Places the image left of the widget and centres it vertically. With left 200, top 100,
        // bottom 140 and scale 2, it spans -80 to 180 across and 72 to 168 down.
        reviewingHintRect.set(
            rectF.left - (REVIEWING_HINT_WIDTH + REVIEWING_HINT_PADDING) * scale,
            (rectF.top + rectF.bottom - REVIEWING_HINT_HEIGHT * scale) * 0.5f,
            rectF.left - REVIEWING_HINT_PADDING * scale,
            (rectF.top + rectF.bottom + REVIEWING_HINT_HEIGHT * scale) * 0.5f
        )
        canvas.drawBitmap(it, null, reviewingHintRect, null)
    }
    // The layout wraps at 130 unscaled units, and the canvas scale enlarges it afterwards.
    val staticLayout = KMTextUtils.getStaticLayout(context.getString(R.string.review_check_please_check_hint), reviewingPaint, REVIEWING_HINT_WIDTH, Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, true)
    // save and restore keep this translate and scale from affecting later drawing on the same
    // canvas.
    canvas.save()
    // x starts one padding further left than the image. y reduces to the widget's centre minus
    // half the scaled layout height, so a layout 30 high at scale 2 around centre 120 starts at
    // 90.
    canvas.translate(
        rectF.left - (REVIEWING_HINT_WIDTH + REVIEWING_HINT_PADDING + REVIEWING_HINT_PADDING) * scale,
        (rectF.top + rectF.bottom - REVIEWING_HINT_HEIGHT * scale + (REVIEWING_HINT_HEIGHT - staticLayout.height) * scale) * 0.5f
    )
    canvas.scale(scale, scale)
    staticLayout.draw(canvas)
    canvas.restore()
}
