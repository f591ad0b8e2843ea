/*
 * Sets how a signature widget responds to touch in the reader. A single tap inside the widget's
 * area takes the first action allowed (modify, edit, then touch) and shows the context menu, and
 * read-only fields get only a toast. During a touch, pressing down hides the menu and lifting up
 * shows it again and refreshes the widget's look. Each move tells the widget's group about the
 * change. A reviewing hint draws the base hint with a bitmap on top.
 */
package com.briribex.android.signhere.sdkwrapper

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.MotionEvent
import com.briribex.android.signhere.R
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl

open class BaseCustomKMPDFSignatureWidgetImpl : KMPDFSignatureWidgetImpl() {

    override fun onSingleTapUp(x: Float, y: Float): Boolean {
        if (this.area?.contains(x, y) == true) {
            if (!checkFocusable()) return false
            val pageView = pageView ?: return false
            val widget = onGetAnnotation() as? KMPDFSignatureWidget ?: return false
            val fieldName = widget.fieldName
            // 若非群組簽名圖章, isScaleEnabled = true
            val widgetGroup = WidgetHelper.getWidgetGroup(fieldName)
            // A widget outside any group can be scaled, and a grouped one cannot.
            isScaleEnabled = (widgetGroup == null)
            if (widget.isValid) {
                // The checks run in this order, so a widget that can be both modified and edited
                // takes the modify branch and gets focus. If no check passes, control falls
                // through to return false.
                when {
                    this.canModify() -> {
                        setFocused(true)
                        showContextMenu(readerView, pageView, area)
                        return true
                    }
                    this.canEdit() -> {
                        if (isReadOnly()) {
                            ToastUtil.showToast(R.string.the_field_is_read_only)
                            return true
                        }
                        showContextMenu(readerView, pageView, area)
                        return true
                    }
                    this.canTouch() -> {
                        if (isReadOnly()) {
                            ToastUtil.showToast(R.string.the_field_is_read_only)
                            return true
                        }
                        // Only the touch branch marks the widget as being reviewed before it shows
                        // the menu.
                        setReviewing(true)
                        showContextMenu(readerView, pageView, area)
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            dismissContextMenu(readerView)
        } else if (event?.action == MotionEvent.ACTION_UP) {
            when {
                this.canModify() || this.canEdit() -> showContextMenu(
                    readerView,
                    pageView,
                    area
                )
            }
            when (val widget = onGetAnnotation() as? KMPDFSignatureWidget) {
                null -> {
                }
                else -> if (widget.isSigned) {
                    refresh()
                } else {
                    widget.updateFormCustomAp(true)
                }
            }
        }
        // The base handler runs after the steps above, and its result is returned unchanged.
        val result = super.onTouchEvent(event)
        when (event?.action) {
            MotionEvent.ACTION_MOVE -> (onGetAnnotation() as? KMPDFSignatureWidget)?.let {
                val fieldName = it.fieldName
                // On each move, the widget's group, if there is one, updates from this member's
                // change.
                WidgetHelper.getWidgetGroup(fieldName)?.onItemWidgetChanged()
            }
        }
        return result
    }

    override fun drawReviewingHint(
        context: Context,
        canvas: Canvas,
        rectF: RectF,
        scale: Float
    ) {
        super.drawReviewingHint(context, canvas, rectF, scale)
        drawReviewingBitmap(context, canvas, rectF, scale)
    }
}
