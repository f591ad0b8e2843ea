/*
 * Text form widget that opens a context menu on tap and picks its reaction from canModify, canEdit
 * and canTouch, checked in that order. Touch events close the menu on press. On release they
 * reopen it for modifiable or editable widgets and rebuild the widget's appearance. Moves are
 * dropped unless the widget can be modified. After a permitted move, the widget group holding this
 * field, if any, is told that one of its items changed.
 */
package com.briribex.android.signhere.sdkwrapper

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.MotionEvent

import com.briribex.android.signhere.R
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.PageView

/**
 * 修改了onSingleTapUp 单击出现菜单弹窗
 */
class CustomKMPDFTextWidgetImpl : KMPDFTextWidgetImpl() {
    init {
        setDrawHighlight(false)
    }

    /**
     * Only taps inside the widget's area are handled. A modifiable widget gets focus and the menu.
     * An editable one gets the menu, with a read-only toast first when needed. A touch-only one
     * enters review mode with the menu unless it is read-only.
     */
    override fun onSingleTapUp(x: Float, y: Float): Boolean {
        if (area?.contains(x, y) == true) {
            if (!checkFocusable()) return false
            val pageView: PageView = this.pageView ?: return false
            val signatureWidget = onGetAnnotation() ?: return false
            // Scaling is turned off whenever the field belongs to a widget group.
            isScaleEnabled = WidgetHelper.getWidgetGroup(signatureWidget.fieldName) == null
            if (signatureWidget.isValid && canModify()) {
                isFocused = true
                showContextMenu(readerView, pageView, area)
                return true
            } else if (signatureWidget.isValid && canEdit()) {
                if (isReadOnly()) {
                    ToastUtil.showToast(R.string.the_field_is_read_only)
                    showContextMenu(readerView, pageView, area)
                    return true
                } else {
                    showContextMenu(readerView, pageView, area)
                    return true
                }
            } else if (signatureWidget.isValid && canTouch()) {
                // For a touch-only widget, read-only means a toast and a consumed tap, with no
                // review mode and no menu.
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

    override fun onTextWidgetFocused() {
        // Text-entry focus reaches the base class only when the widget is editable.
        if (!canEdit()) return
        super.onTextWidgetFocused()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            dismissContextMenu(readerView)
        } else if (event?.action == MotionEvent.ACTION_UP) {
            if (canModify() || canEdit()) {
                showContextMenu(readerView, pageView, area)
            }
            val signatureWidget = onGetAnnotation() as? KMPDFWidget
            signatureWidget?.updateFormCustomAp(true)
        } else if (event?.action == MotionEvent.ACTION_MOVE) {
            // Returning before the base handler means a move on a non-modifiable widget never
            // resizes or drags it.
            if (!canModify()) {
                return false
            }
        }
        // The base handler runs for presses, releases and permitted moves, and its result is
        // returned unchanged.
        val isResizing = super.onTouchEvent(event)
        if (event?.action == MotionEvent.ACTION_MOVE) {
            val widget = onGetAnnotation()
            WidgetHelper.getWidgetGroup(widget.fieldName)?.onItemWidgetChanged()
        }
        return isResizing
    }

    /**
     * Draws the base reviewing hint first, then the reviewing bitmap on top of it.
     */
    override fun drawReviewingHint(context: Context, canvas: Canvas, rect: RectF, scale: Float) {
        super.drawReviewingHint(context, canvas, rect, scale)
        drawReviewingBitmap(context, canvas, rect, scale)
    }
}
