/*
 * Draws a PDF link annotation on a reader page and acts on taps inside it. onInit stores the
 * annotation and sets up the paints. onAnnotAttrChange maps the annotation rect into unzoomed
 * page-view coordinates, reads the border and fill colours and the URI text, and works out a text
 * rotation. onDraw then paints that state at the current zoom scale, but only when isHighLight is
 * true. A tap inside the area jumps to a destination page, or shows a dialog for a URI, so
 * onAnnotAttrChange must have run before drawing or tapping has anything to work with.
 */
package com.briribex.android.signhere.sdkwrapper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.TextPaint
import android.view.MotionEvent

import androidx.appcompat.app.AlertDialog

import com.briribex.android.signhere.R
import com.briribex.kmpdfkit.annotation.KMPDFLinkAnnotation
import com.briribex.kmpdfkit.annotation.KMTextAlignment
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfkit.document.action.KMPDFAction
import com.briribex.kmpdfkit.document.action.KMPDFGoToAction
import com.briribex.kmpdfkit.document.action.KMPDFUriAction
import com.briribex.kmpdfkit.page.KMPDFPage
import com.briribex.kmpdfkit.utils.KMMathUtils
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.reader.IPDFErrorMessageCallback
import com.briribex.kmpdfreader.reader.KMPDFReaderView
import com.briribex.kmpdfreader.reader.PageView
import com.briribex.kmpdfreader.reader.ReaderView
import com.briribex.kmpdfreader.utils.KMCommomUtils
import com.briribex.kmpdfreader.utils.KMScreenUtils
import com.briribex.kmpdfreader.utils.KMTextUtils

import kotlin.math.abs

/**
 * Open for subclassing; all drawing state lives in Paint and RectF fields that are reused and
 * mutated in place on every draw rather than allocated per frame.
 */
open class DsKMPDFLinkWidgetImpl : KMAnnotImpl<KMPDFLinkAnnotation>() {

    /**
     * Degrees to turn the link text, matched in onDraw against 90, 180 and 270 with everything
     * else drawn unrotated; volatile so the value written in onAnnotAttrChange is seen by the
     * thread that runs onDraw.
     */
    @Volatile
    private var drawRotation = 0

    private var linkAnnotation: KMPDFLinkAnnotation? = null

    private var lineWidth = 0f
    private val paint = Paint()
    /**
     * Holds two coordinate systems in turn during onDraw: first the area scaled to view pixels for
     * the reviewing frame, then the unscaled area once the canvas itself carries the scale.
     */
    private val drawRect = RectF()

    private val linePaint = Paint()
    private val bgPaint = Paint()

    private var touchBounds = 0f

    private val framePaint = Paint()
    private val frameColor = Color.parseColor("#48B7F7")
    private val focusedDrawRect = RectF()
    private var frameLineWidth = 0f
    private var rename = 0f
    private val nodePaint = Paint()
    private val leftTopNode = RectF()
    private val rightTopNode = RectF()
    private val leftBottomNode = RectF()
    private val rightBottomNode = RectF()
    private val textPaint = TextPaint()
    private val textAlignment: KMTextAlignment = KMTextAlignment.ALIGNMENT_LEFT
    private val fontSize = DEFAULT_FONT_SIZE
    private val fontColor: Int = 0xFF0000FF.toInt()
    private var isMultiline = false
    /**
     * The link's URI, drawn as underlined text; it stays empty when the action is not a URI
     * action, and only then can the placeholder appear.
     */
    private var text = ""
    private val placeHolderPadding = 6.0f
    /**
     * Drawn in gray only while text is empty; in multiline mode it is split on newlines and each
     * piece gets its own line.
     */
    var placeholder = ""
    private val placeholderPaint = Paint()
    private val placeholderRect = RectF()
    private val placeholderBounds = Rect()
    private val fontMetrics = Paint.FontMetrics()
    private val textBounds = Rect()

    /**
     * Lazy, so it is computed on the first onDraw and never again; it reflects whatever annotation
     * WidgetHelper.getWidgetFiled sees at that moment, and onDraw draws nothing while it is false.
     */
    private val isHighLight by lazy {
        linkAnnotation?.let {
            WidgetHelper.getWidgetFiled(it)
        } != null
    }

    override fun onInit(pdfView: ReaderView?,
                        pageView: PageView?,
                        widget: KMPDFPage?,
                        annotation: KMPDFLinkAnnotation?) {
        // Without a reader view, super.onInit is skipped as well, leaving the annotation unset and
        // the paints unconfigured.
        pdfView ?: return

        super.onInit(pdfView, pageView, widget, annotation)
        linkAnnotation = annotation

        paint.color = 0x1E0071EE
        paint.style = Paint.Style.FILL

        linePaint.style = Paint.Style.STROKE
        linePaint.isAntiAlias = true

        bgPaint.style = Paint.Style.FILL
        bgPaint.isAntiAlias = true
        bgPaint.alpha = 0

        textPaint.style = Paint.Style.FILL
        textPaint.isAntiAlias = true
        // ORs in the underline flag so the anti-alias flag set just above is kept.
        textPaint.flags = textPaint.flags or Paint.UNDERLINE_TEXT_FLAG

        // Converted from dp so the frame line and the touch and corner sizes keep the same
        // physical size at any screen density.
        frameLineWidth = KMScreenUtils.dp2px(pdfView.context, 1f).toFloat()
        touchBounds = KMScreenUtils.dp2px(pdfView.context, 20f).toFloat()
        rename = KMScreenUtils.dp2px(pdfView.context, 4f).toFloat()
        framePaint.apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = frameColor
            strokeWidth = frameLineWidth
            pathEffect = DashPathEffect(floatArrayOf(10f, 8f), 0f)
        }

        // This stroke width is only a starting value; onDraw replaces it with 3 * scale each time
        // the reviewing frame is drawn.
        reviewingPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = Color.BLACK
            strokeWidth = KMScreenUtils.dp2px(pdfView.context, 2f).toFloat()
            val lineCorner = KMScreenUtils.dp2px(pdfView.context, 3f).toFloat()
            pathEffect = CornerPathEffect(lineCorner)
        }
        nodePaint.apply {
            isAntiAlias = true
            color = frameColor
            style = Paint.Style.FILL
        }

        placeholderPaint.apply {
            color = Color.GRAY
        }
    }

    override fun onGetAnnotation(): KMPDFLinkAnnotation? {
        return linkAnnotation
    }

    override fun onAnnotAttrChange() {
        readerView ?: return
        pageView ?: return

        // Uses the page size without zoom, so area is stored unzoomed and onDraw applies the zoom
        // through its scale argument; an empty size leaves area, paints and text as they were.
        val pageSize = readerView.getPageNoZoomSize(pageView.pageNum)
        if (pageSize.isEmpty) {
            return
        }

        area.set(
            kmpdfPage.convertRectFromPage(readerView.isCropMode, pageSize.width(), pageSize.height(), linkAnnotation?.rect)
        )

        val lineRgb = linkAnnotation?.bordorRGBColor
        if (lineRgb != null && lineRgb.size >= 3) {
            // Colour components run from 0 to 1 and are scaled to bytes, e.g. [0.5, 0, 1] gives
            // rgb(127, 0, 255); Color.rgb is fully opaque.
            linePaint.color = Color.rgb((lineRgb[0] * 255f).toInt(), (lineRgb[1] * 255f).toInt(), (lineRgb[2] * 255f).toInt())
        } else {
            // Only the alpha is cleared, so with no border colour the border is drawn fully
            // transparent in whatever colour the paint had.
            linePaint.alpha = 0
        }
        lineWidth = linkAnnotation?.borderWidth ?: 0f
        linePaint.strokeWidth = lineWidth

        val bgRgb = linkAnnotation?.bgRGBColor
        if (bgRgb != null && bgRgb.size >= 3) {
            bgPaint.color = Color.rgb((bgRgb[0] * 255f).toInt(), (bgRgb[1] * 255f).toInt(), (bgRgb[2] * 255f).toInt())
            // Must follow setting the colour, because setting a colour also resets alpha; a
            // transparency of 0.5 gives alpha 127, and a missing transparency gives 0, which hides
            // the fill.
            bgPaint.alpha = (255f * (linkAnnotation?.filledTransparency ?: 0f)).toInt()
        } else {
            bgPaint.alpha = 0
        }

        val rotation = kmpdfPage.rotation
        val hasAp = linkAnnotation != null && (linkAnnotation?.hasAp() ?: false)
        // The annotation's own apRotation is used only when it has no appearance stream; otherwise
        // apRotation equals the page rotation and drawRotation comes out 0.
        val apRotation = if (!hasAp && linkAnnotation != null) linkAnnotation?.apRotation ?: rotation else rotation
        // Example: page rotation 0 with apRotation 90 gives (0 + 360) - 90 = 270, while page
        // rotation 90 with apRotation 0 gives 90.
        drawRotation = if (rotation < apRotation) {
            (rotation + 360) - apRotation
        } else {
            rotation - apRotation
        } % 360

        // Any action other than a URI action leaves text empty, which the placeholder logic treats
        // as "no text".
        text = (linkAnnotation?.linkAction as? KMPDFUriAction)?.uri ?: ""
        textPaint.typeface = Typeface.DEFAULT
        textPaint.color = fontColor
        textPaint.textSize = fontSize.toFloat()
    }

    override fun onDraw(context: Context?, canvas: Canvas, scale: Float) {
        if (!isHighLight) return
        // Scales the stored area into view pixels only so the reviewing frame can be drawn on the
        // unscaled canvas.
        KMMathUtils.scaleRectF(area, drawRect, scale)

        if (isReviewing) {
            reviewingPaint.strokeWidth = 3f * scale
            focusedDrawRect.set(drawRect)
            // The frame sits outside the link by half the border plus 3 and a further 6, all
            // scaled; e.g. lineWidth 2 at scale 2 gives 5 * 2 * 0.5 + 12 = 17 px on each side.
            val xMargin = (lineWidth + 3f) * scale * .5f + 6f * scale
            val yMargin = (lineWidth + 3f) * scale * .5f + 6f * scale
            focusedDrawRect.set(
                focusedDrawRect.left - xMargin, focusedDrawRect.top - yMargin,
                focusedDrawRect.right + xMargin, focusedDrawRect.bottom + yMargin
            )
            canvas.drawRect(focusedDrawRect, reviewingPaint)

            // The four corner node rects are zeroed while the reviewing frame is shown.
            leftTopNode.set(0f, 0f, 0f, 0f)
            rightTopNode.set(0f, 0f, 0f, 0f)
            leftBottomNode.set(0f, 0f, 0f, 0f)
            rightBottomNode.set(0f, 0f, 0f, 0f)
            drawReviewingHint(context, canvas, focusedDrawRect, scale)
        }

        // From here on the canvas carries the zoom, so drawRect is reset to the unscaled area and
        // the border width and text size apply in page units.
        canvas.save()
        canvas.scale(scale, scale)

        KMMathUtils.scaleRectF(area, drawRect, 1f)

        // The fill is drawn before the border so the border stays on top.
        canvas.drawRect(drawRect, bgPaint)
        canvas.drawRect(drawRect, linePaint)

        val textBoxWidth: Float
        var drawXOffset = 0.0f // handle text alignment
        if (isMultiline) {
            textBoxWidth = when (drawRotation) {
                90, 270 -> abs(drawRect.height())
                else -> abs(drawRect.width())
            }.toFloat()
        } else {
            // Single line: the layout box is twice the measured text width so the text doesn't wrap.
            textPaint.getTextBounds(text, 0, text.length, textBounds)
            textBoxWidth = (textBounds.width() * 2).toFloat()
            // Example: text 50 wide gives a 100-wide box; in an 80-wide rect, centering shifts it
            // by (80 - 100) * 0.5 = -10 and right alignment by -20.
            when (textAlignment) {
                KMTextAlignment.ALIGNMENT_CENTER -> drawXOffset += (drawRect.width() - textBoxWidth) * .5f
                KMTextAlignment.ALIGNMENT_RIGHT -> drawXOffset += (drawRect.width() - textBoxWidth)
                else -> drawXOffset = 0.0f
            }
        }

        val alignment = when (textAlignment) {
            KMTextAlignment.ALIGNMENT_RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
            KMTextAlignment.ALIGNMENT_CENTER -> Layout.Alignment.ALIGN_CENTER
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        // When no layout can be built, the canvas is restored and only the overlays are drawn, so
        // no link text appears.
        val layout = KMTextUtils.getStaticLayout(text, textPaint, textBoxWidth.toInt(), alignment, 1f, 0f, true)
        if (layout == null) {
            canvas.restore()
            drawPlaceholder(canvas, area, scale)
            drawRequiredSign(canvas, area, scale)
            drawWarningIcon(canvas, area, scale)
            return
        } else {
            // Despite its name, this is the layout's height, used to centre the single-line text
            // across the rect.
            val textWidget = layout.height.toFloat()
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Clipping to the rect keeps the text, including the double-width single-line box,
                // from spilling outside the link.
                canvas.clipRect(drawRect)
            } else {
                @Suppress("DEPRECATION")
                canvas.clipRect(drawRect, Region.Op.INTERSECT)
            }
            // Moves the origin to the corner the text starts from for each rotation, so that after
            // canvas.rotate the lines run along the rect; a single line is centred across it with
            // half the layout height, e.g. rotation 0 starts at centerY - height / 2.
            when (drawRotation) {
                90 -> canvas.translate(if (isMultiline) drawRect.right else drawRect.centerX() + textWidget / 2,
                    drawRect.top + drawXOffset)
                180 -> canvas.translate(drawRect.right + drawXOffset,
                    if (isMultiline) drawRect.bottom else drawRect.centerY() + textWidget / 2)
                270 -> canvas.translate(if (isMultiline) drawRect.left else drawRect.centerX() - textWidget / 2,
                    drawRect.bottom + drawXOffset)
                else -> canvas.translate(drawRect.left + drawXOffset,
                    if (isMultiline) drawRect.top else drawRect.centerY() - textWidget / 2)
            }
            canvas.rotate(drawRotation.toFloat())
            layout.draw(canvas)
            canvas.restore()
            // The placeholder and the signs are drawn after restore, on the unscaled canvas, so
            // each scales its own rect.
            drawPlaceholder(canvas, area, scale)
            drawRequiredSign(canvas, area, scale)
            drawWarningIcon(canvas, area, scale)
        }
    }

    private fun drawPlaceholder(canvas: Canvas, area: RectF, scale: Float) {
        if (placeholder.isEmpty()) {
            return
        }

        if (text.isNotEmpty()) {
            return
        }

        // The placeholder is drawn in view pixels, so both its rect and its text size are
        // multiplied by scale.
        KMMathUtils.scaleRectF(area, placeholderRect, scale)
        placeholderPaint.textSize = fontSize * scale
        placeholderPaint.getFontMetrics(fontMetrics)

        // Trailing empty pieces are dropped, so "a\n" yields one label and not two.
        val labels = if (isMultiline) placeholder.split("\n".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray() else arrayOf(placeholder)
        // The multiline case starts one padded ascent below the top; the single-line case centres
        // the glyphs vertically, e.g. height 40, ascent -11 and descent 3 give a baseline at top +
        // 0.5 * (40 - 3 + 11) = top + 24.
        var yOffset = if (isMultiline) {
            placeholderRect.top + placeHolderPadding * scale - fontMetrics.ascent
        } else {
            // draw placeholder text middle offset
            placeholderRect.top + 0.5f * (placeholderRect.height() - fontMetrics.descent - fontMetrics.ascent)
        }
        canvas.save()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipRect(placeholderRect)
        } else {
            @Suppress("DEPRECATION")
            canvas.clipRect(placeholderRect, Region.Op.INTERSECT)
        }
        for (label in labels) {
            placeholderPaint.getTextBounds(label, 0, label.length, placeholderBounds)
            val xOffset = when (textAlignment) {
                KMTextAlignment.ALIGNMENT_RIGHT -> placeholderRect.right - placeHolderPadding * scale - placeholderBounds.width()
                KMTextAlignment.ALIGNMENT_LEFT -> placeholderRect.left + placeHolderPadding * scale
                else -> placeholderRect.left + 0.5f * (placeholderRect.width() - placeholderBounds.width())
            }
            canvas.drawText(label, xOffset, yOffset, placeholderPaint)
            // top - bottom is negative, so subtracting it moves the baseline down by one full line
            // height.
            yOffset -= fontMetrics.top - fontMetrics.bottom
        }
        canvas.restore()
    }

    override fun onSingleTapUp(x: Float, y: Float): Boolean {
        // Focus is cleared on every tap, whether or not the tap hits the link.
        setFocused(false)
        // Returns true only if the tap is inside the area and both a link and a KMPDFReaderView
        // are present; otherwise the tap is left for other handlers.
        if (area != null && area.contains(x, y)) {
            val link = linkAnnotation ?: return false
            val pdfView = readerView as? KMPDFReaderView ?: return false
            val pdfDocument = pdfView.kmpdfDocument
            doAction(pdfDocument, link)
            return true
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning true always claims the event; taps are acted on only in onSingleTapUp.
        return true
    }

    private fun doAction(document: KMPDFDocument, link: KMPDFLinkAnnotation) {
        // A resolvable destination takes priority, and the link's action is then ignored entirely.
        val destination = link.getDestination(document)
        if (destination != null) {
            readerView.setDisplayPageIndex(destination.pageIndex)
            return
        }
        link.linkAction?.apply {
            when (actionType) {
                KMPDFAction.ActionType.PSO_PDFActionType_URI -> {
                    val uriAction = this as KMPDFUriAction
                    // Only http and https URIs get the confirmation dialog; any other scheme, such
                    // as mailto, falls to the invalid-URL dialog. The email callbacks are wired up
                    // here as well.
                    if (uriAction.uri.startsWith("http://")
                        || uriAction.uri.startsWith("https://")) {
                        val builder = AlertDialog.Builder(readerView.context)
                        builder.setMessage(uriAction.uri)
                            .setTitle(R.string.open_link)
                            .setPositiveButton(R.string.dialog_ok) { _, _ ->
                                KMCommomUtils.doUriAction(readerView.context,
                                    uriAction.uri,
                                    object : KMCommomUtils.OnUriActionCallback {
                                        override fun onGotoWebsiteSucc() {
                                        }

                                        override fun onGotoEmailSucc() {
                                        }

                                        override fun onGotoEmailFailed() {
                                            if (readerView != null && readerView is KMPDFReaderView) {
                                                (readerView as KMPDFReaderView).pdfErrorMessageCallback
                                                    ?.onError(IPDFErrorMessageCallback.ErrorId.NO_EMAIL_APP)
                                            }
                                        }

                                        override fun onGotoWebsiteFailed() {
                                            if (readerView != null && readerView is KMPDFReaderView) {
                                                (readerView as KMPDFReaderView).pdfErrorMessageCallback
                                                    ?.onError(IPDFErrorMessageCallback.ErrorId.NO_BROWSE_APP)
                                            }
                                        }
                                    })
                            }
                            .setNegativeButton(R.string.dialog_cancel) { dialogInterface, i ->

                            }

                        val dialog = builder.create()
                        dialog.show()
                    } else {
                        val builder = AlertDialog.Builder(readerView.context)
                        // The message is cant_open_url followed directly by the URI, with no
                        // separator added.
                        builder.setMessage(readerView.context.getString(R.string.cant_open_url) + uriAction.uri)
                            .setTitle(R.string.invalid_url)
                            .setPositiveButton(R.string.dialog_ok) { _, _ ->

                            }
                        val dialog = builder.create()
                        dialog.show()
                    }
                }
                KMPDFAction.ActionType.PSO_PDFActionType_GoTo -> {
                    // A GoTo whose destination cannot be resolved does nothing; other action types
                    // are ignored.
                    val pageNum = (this as KMPDFGoToAction).getDestination(document)?.pageIndex
                    if (pageNum != null) {
                        readerView.setDisplayPageIndex(pageNum)
                    }
                }
                else -> {
                }
            }
        }
    }

    companion object {
        /**
         * Text size in page units for the link text; the placeholder multiplies it by the current
         * scale.
         */
        const val DEFAULT_FONT_SIZE = 14
    }
}
