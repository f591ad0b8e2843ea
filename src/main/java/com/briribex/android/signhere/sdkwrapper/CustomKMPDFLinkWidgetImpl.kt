/*
 * Link widget controller whose tap handling follows the same modify, edit, touch order as the
 * checkbox but never changes a value. It opens the context menu instead, and the parent class
 * handles any tap that no check claims.
 */
package com.briribex.android.signhere.sdkwrapper

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF

import com.briribex.android.signhere.R
import com.briribex.android.signhere.sdkwrapper.ext.id
import com.briribex.android.signhere.utils.ToastUtil

class CustomKMPDFLinkWidgetImpl : DsKMPDFLinkWidgetImpl() {
    override fun onSingleTapUp(x: Float, y: Float): Boolean {
        area?.run {
            if (!contains(x, y)) return false
            if (!checkFocusable()) return false
            val pageView = pageView ?: return false
            val widget = onGetAnnotation() ?: return false

            // Group membership is looked up by widget.id here, and grouped widgets cannot be
            // scaled.
            this@CustomKMPDFLinkWidgetImpl.isScaleEnabled = WidgetHelper.getWidgetGroup(widget.id) == null

            if (widget.isValid()) {
                if (canModify()) {
                    isFocused = true
                    showContextMenu(readerView, pageView, area)
                } else if (canEdit()) {
                    // In edit mode a read-only field still opens the context menu after the toast,
                    // unlike in touch mode.
                    if (isReadOnly()) {
                        ToastUtil.showToast(R.string.the_field_is_read_only)
                        showContextMenu(readerView, pageView, area)
                        return true
                    }
                    showContextMenu(readerView, pageView, area)
                } else if (canTouch()) {
                    if (isReadOnly()) {
                        ToastUtil.showToast(R.string.the_field_is_read_only)
                        return true
                    }
                    setReviewing(true)
                    showContextMenu(readerView, pageView, area)
                } else {
                    // With no permission, or with an invalid widget below, the parent class
                    // handles the tap.
                    return super.onSingleTapUp(x, y)
                }
                return true
            }
            return super.onSingleTapUp(x, y)
        }
        // A null area returns false.
        return false
    }

    /**
     * Adds the same hint image and text as the checkbox.
     */
    override fun drawReviewingHint(context: Context?, canvas: Canvas?, rectF: RectF?, scale: Float) {
        super.drawReviewingHint(context, canvas, rectF, scale)
        drawReviewingBitmap(context, canvas, rectF, scale)
    }
}
