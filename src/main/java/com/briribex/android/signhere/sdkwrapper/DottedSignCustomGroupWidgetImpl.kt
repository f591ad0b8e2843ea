/*
 * Group form widget that keeps its aspect ratio, is set to stay at the bottom, and reacts to taps
 * by permission. A modifiable group takes focus and shows the context menu. An editable one
 * rebuilds its appearance in place and reports through the reader view's content callback. A
 * touch-only one enters review mode. Any press first closes an open menu. Its field type is
 * derived from the first item in its list.
 */
package com.briribex.android.signhere.sdkwrapper

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.MotionEvent

import com.briribex.android.signhere.R
import com.briribex.android.signhere.proxy.CustomGroupWidgetImpl
import com.briribex.android.signhere.sdkwrapper.ext.isCheckBox
import com.briribex.android.signhere.sdkwrapper.ext.isDateField
import com.briribex.android.signhere.sdkwrapper.model.field.FieldType
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.kmpdfkit.annotation.KMPDFLinkAnnotation
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.reader.PageView

class DottedSignCustomGroupWidgetImpl : CustomGroupWidgetImpl() {
    init {
        isKeepingAspectRatio = true
        setAlwaysAtBottom(true)
    }

    override fun onSingleTapUp(x: Float, y: Float): Boolean {
        if (area.contains(x, y)) {
            if (!checkFocusable()) return false
            val pageView: PageView = this.pageView ?: return false
            val signatureWidget = onGetAnnotation() ?: return false
            if (signatureWidget.isValid && canModify()) {
                isFocused = true
                showContextMenu(readerView, pageView, area)
                return true
            } else if (signatureWidget.isValid && canEdit()) {
                // A read-only field shows a toast and still consumes the tap, so no later branch
                // or handler acts on it.
                if (isReadOnly()) {
                    ToastUtil.showToast(R.string.the_field_is_read_only)
                    return true
                }
                // An editable tap changes content without a menu: the appearance is rebuilt, the
                // widget is marked dirty, the page is redrawn, and then onAnnotContentChanged is
                // called with this widget.
                signatureWidget.updateFormCustomAp(true)
                isDirty = true
                pageView.invalidate()
                val view =  readerView as? DSReaderView
                view?.onAnnotContentChanged?.invoke(this)
                return true
            } else if (signatureWidget.isValid && canTouch()) {
                if (isReadOnly()) {
                    ToastUtil.showToast(R.string.the_field_is_read_only)
                    return true
                }
                isReviewing = true
                showContextMenu(readerView, pageView, area)
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A press closes any open context menu before the base class handles the gesture.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            dismissContextMenu(readerView)
        }
        return super.onTouchEvent(event)
    }

    /**
     * Draws the base reviewing hint first, then the reviewing bitmap on top of it.
     */
    override fun drawReviewingHint(context: Context, canvas: Canvas, rect: RectF, scale: Float) {
        super.drawReviewingHint(context, canvas, rect, scale)
        drawReviewingBitmap(context, canvas, rect, scale)
    }

    /**
     * Null when the list is empty or its first item is not a KMAnnotImpl, because let then passes
     * null to when, which falls to else. Any other annotation type also gives null.
     */
    val itemWidgetFieldType: FieldType?
        get() = (list.firstOrNull() as? KMAnnotImpl<*>)?.onGetAnnotation().let {
            // Text widgets split into date or text fields by isDateField, and checkbox widgets
            // into checkbox or radio by isCheckBox.
            when (it) {
                is KMPDFSignatureWidget -> FieldType.SIGNATURE
                is KMPDFTextWidget -> if (it.isDateField())
                    FieldType.DATE_FIELD else FieldType.TEXT_FIELD
                is KMPDFCheckboxWidget -> if (it.isCheckBox())
                    FieldType.CHECKBOX else FieldType.RADIO
                is KMPDFLinkAnnotation -> FieldType.LINK
                else -> null
            }
        }
}
