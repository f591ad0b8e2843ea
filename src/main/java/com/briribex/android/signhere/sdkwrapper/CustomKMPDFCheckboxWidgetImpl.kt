/*
 * Checkbox widget controller that toggles the checked state on taps, as the shared permission
 * checks allow, and tells a tap apart from a drag. onTouchEvent copies area into startRect on
 * ACTION_DOWN. On ACTION_UP, when modify or edit is allowed and the centre moved less than
 * MOVEMENT_THRESHOLD, it sets noMovementWhenFocused and calls onSingleTapUp again with page
 * coordinates. That flag is the only way a box is toggled while being edited in create-form mode.
 * changeChecked flips the value, refreshes the appearance, marks the widget dirty, redraws the
 * page and notifies the reader view.
 */
package com.briribex.android.signhere.sdkwrapper

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.MotionEvent

import com.briribex.android.signhere.R
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView

class CustomKMPDFCheckboxWidgetImpl : KMPDFCheckboxWidgetImpl() {

    init {
        // 縮放時保持長寬比
        isKeepingAspectRatio = true
    }

    /**
     * Copy of area taken at ACTION_DOWN and compared with area at ACTION_UP.
     */
    var startRect = RectF()

    /** 放開時與startRect距離小於MOVEMENT_THRESHOLD視為沒有移動 */
    var noMovementWhenFocused: Boolean = false

    /**
     * Checks run in the order modify, edit, touch. A read-only field shows a toast but still
     * consumes the tap by returning true.
     */
    override fun onSingleTapUp(x: Float, y: Float): Boolean {
        area?.run {
            if (!contains(x, y)) return false
            if (!checkFocusable()) return false
            val pageView = pageView as? KMPDFPageView ?: return false
            val widget = onGetAnnotation() ?: return false

            // Widgets that belong to a group cannot be scaled.
            this@CustomKMPDFCheckboxWidgetImpl.isScaleEnabled = WidgetHelper.getWidgetGroup(widget.getFieldName()) == null

            if (widget.isValid()) {
                if (canModify()) {
                    isFocused = true
                    if (canEditWhileModify()) {
                        // Toggles only after a touch that did not move, so dragging a box in
                        // create-form mode leaves its value alone.
                        if (noMovementWhenFocused) changeChecked(widget, pageView)
                    }
                    showContextMenu(readerView, pageView, area)
                } else if (canEdit()) {
                    if (isReadOnly()) {
                        ToastUtil.showToast(R.string.the_field_is_read_only)
                        return true
                    }
                    changeChecked(widget, pageView)
                } else if (canTouch()) {
                    if (isReadOnly()) {
                        ToastUtil.showToast(R.string.the_field_is_read_only)
                        return true
                    }
                    // Touch-only access marks the widget as reviewing instead of toggling it.
                    setReviewing(true)
                    showContextMenu(readerView, pageView, area)
                } else {
                    return false
                }
                return true
            }
        } ?: return false
        return false
    }

    private fun changeChecked(widget: KMPDFCheckboxWidget, pageView: KMPDFPageView) {
        widget.isChecked = widget.isChecked.not()
        // Refreshes the appearance before the invalidate, so the redraw shows the new state.
        widget.updateFormCustomAp(true)
        isDirty = true
        pageView.invalidate()
        (readerView as? DSReaderView)?.onAnnotContentChanged?.invoke(this)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val handled = when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                dismissContextMenu(readerView)
                // A new RectF is needed because area keeps changing while the widget is dragged.
                startRect = RectF(area)
                noMovementWhenFocused = false
                super.onTouchEvent(event)
            }

            MotionEvent.ACTION_UP -> {
                if (canModify() || canEdit()) {
                    showContextMenu(readerView, pageView, area)

                    // Example with a threshold of 10: moves of 6 and 7 give 85, under 100, which
                    // counts as no movement; moves of 8 and 7 give 113, which counts as a drag.
                    val distanceX = (startRect.centerX() - area.centerX())
                    val distanceY = (startRect.centerY() - area.centerY())
                    val distanceSquare = distanceX * distanceX + distanceY * distanceY

                    if (distanceSquare < MOVEMENT_THRESHOLD * MOVEMENT_THRESHOLD) {
                        // Event coordinates are in view pixels; dividing by the page scale gives
                        // the page units that area uses, so x 300 at scale 2 becomes 150.
                        val scale = pageView.scaleValue
                        noMovementWhenFocused = true
                        onSingleTapUp(event.x / scale, event.y / scale)
                    }
                }
                (onGetAnnotation() as? KMPDFWidget)?.updateFormCustomAp(true)
                val result = super.onTouchEvent(event)
                result
            }

            MotionEvent.ACTION_MOVE -> {
                super.onTouchEvent(event).also {
                    val widget = onGetAnnotation()
                    // After each move, the widget's group, if it has one, is told that its item
                    // changed.
                    WidgetHelper.getWidgetGroup(widget.getFieldName())?.onItemWidgetChanged()
                }
            }

            else -> super.onTouchEvent(event)
        }
        return handled
    }

    /**
     * Draws the library's hint first, then the shared image and text on top.
     */
    override fun drawReviewingHint(context: Context?, canvas: Canvas?, rectF: RectF?, scale: Float) {
        super.drawReviewingHint(context, canvas, rectF, scale)
        drawReviewingBitmap(context, canvas, rectF, scale)
    }

    companion object {
        /**
         * Measured in the same page units as area.
         */
        private const val MOVEMENT_THRESHOLD = 10
    }
}
