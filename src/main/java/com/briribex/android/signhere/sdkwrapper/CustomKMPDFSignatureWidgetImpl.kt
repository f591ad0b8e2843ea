/*
 * Shrinks a signature widget's on-screen rectangle so it keeps the aspect ratio of the field's
 * maximum signature size, centred inside the original box.
 */
package com.briribex.android.signhere.sdkwrapper

import android.graphics.RectF

import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import kotlin.math.min

class CustomKMPDFSignatureWidgetImpl : BaseCustomKMPDFSignatureWidgetImpl() {
    override fun modifyDisplayRect(rectF: RectF?) {
        rectF ?: return
        val signatureWidget = onGetAnnotation() as? KMPDFSignatureWidget ?: return
        val readerView = readerView as? DSReaderView ?: return
        val pageScale = readerView.getPDFScale(readerView.pageNum)
        val pageRotation = signatureWidget.runCatching { kmpdfPage.rotation }.getOrDefault(0)
        // A page rotated 90 or 270 degrees has its width and height swapped, so the maximum size's
        // axes are swapped below.
        val isHorizontalPage = pageRotation == 90 || pageRotation == 270

        // Without a provider, or with no size for this field, the rectangle is left unchanged.
        val maxSize = readerView.signatureMaxSizeProvider?.provideSignatureMaxSize(
            signatureWidget.fieldName
        ) ?: return
        val realMaxWidth = pageScale * (if (isHorizontalPage) maxSize.height else maxSize.width)
        val realMaxHeight = pageScale * (if (isHorizontalPage) maxSize.width else maxSize.height)
        val scaleX = rectF.width() / realMaxWidth
        val scaleY = rectF.height() / realMaxHeight
        // The scale is capped at 1 so the box is only ever shrunk. With page scale 1, a 200x100
        // box and a 100x100 maximum give scale 1, so 50 is trimmed from each side horizontally and
        // nothing vertically.
        val scale = min(scaleX, scaleY).coerceAtMost(1f)
        (rectF.width() - realMaxWidth * scale).times(0.5f).let {
            rectF.left += it
            rectF.right -= it
        }
        (rectF.height() - realMaxHeight * scale).times(0.5f).let {
            rectF.top += it
            rectF.bottom -= it
        }
    }
}
