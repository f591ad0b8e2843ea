/*
 * Shows a floating context menu for PDF form widgets, placed near the widget's area on screen. The
 * reader calls showContextMenu. It returns early in crop mode, on a null argument, or while a menu
 * is already open, and otherwise notifies the status listener and dispatches by widget type.
 * showWidgetContextMenu builds the content through overridable factory methods, computes a screen
 * point, and shows a PopupWindow once the page view has a window token. popupWindow is the shared
 * gate: dismissContextMenu must clear it before another menu can open.
 */
package com.briribex.android.signhere.sdkwrapper

import android.content.Context
import android.graphics.Point
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.briribex.android.signhere.R
import com.briribex.android.signhere.proxy.CustomGroupWidgetImpl
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation
import com.briribex.kmpdfkit.document.KMPDFDocument
import com.briribex.kmpdfreader.contextmenu.IKMContextMenuShowListener
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFWidgetDefaultImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.kmpdfreader.reader.KMPDFReaderView

/**
 * Subclasses supply the menu views by overriding the create methods, and may override the
 * placement calculation.
 */
abstract class WidgetContextMenuListener(private val kmpdfReaderView: KMPDFReaderView) :
    IKMContextMenuShowListener {

    interface OnContextMenuStatusChangedListener {
        fun onContextMenuShow(kmpdfWidget: KMPDFAnnotation)
        fun onContextMenuHide()
    }

    /**
     * Taken from the reader at construction time; subclasses can replace it through
     * setKmpdfDocument.
     */
    private var kmpdfDocument: KMPDFDocument? = kmpdfReaderView.kmpdfDocument
    /**
     * Non-null from the moment a popup is created until dismissContextMenu runs, including while
     * the popup waits for the anchor to attach.
     */
    private var popupWindow: PopupWindow? = null

    protected fun getKmpdfReaderView() = kmpdfReaderView
    protected fun getKmpdfDocument() = kmpdfDocument
    protected fun setKmpdfDocument(kmpdfDocument: KMPDFDocument?) {
        this.kmpdfDocument = kmpdfDocument
    }

    private var onContextMenuStatusChangedListener: OnContextMenuStatusChangedListener? = null

    fun setOnContextMenuStatusChangedListener(listener: OnContextMenuStatusChangedListener) {
        onContextMenuStatusChangedListener = listener
    }

    override fun showContextMenu(
        pageView: KMPDFPageView?,
        annotImpl: BaseAnnotImpl<*>?,
        area: RectF?
    ) {
        // In crop mode the method returns before the listener is notified, so no menu events fire.
        if (kmpdfReaderView.isCropMode) {
            return
        }

        annotImpl ?: return
        pageView ?: return
        area ?: return

        // A second request is ignored rather than replacing the open menu.
        if (popupWindow != null) {
            // should dismiss previous popupwindow first
            return
        }

        // The listener is told before the type dispatch, so it fires whenever onGetAnnotation is
        // non-null, whether or not a content view is later produced.
        val kmpdfWidget: KMPDFAnnotation? = annotImpl.onGetAnnotation()
        if (kmpdfWidget != null) {
            onContextMenuStatusChangedListener?.onContextMenuShow(kmpdfWidget)
        }

        // Annotation types not listed here fall through without a menu.
        when (annotImpl) {
            is KMPDFWidgetDefaultImpl -> showWidgetContextMenu(pageView, annotImpl, area)
            is KMPDFCheckboxWidgetImpl -> showWidgetContextMenu(pageView, annotImpl, area)
            is KMPDFTextWidgetImpl -> showWidgetContextMenu(pageView, annotImpl, area)
            is CustomGroupWidgetImpl -> showWidgetContextMenu(pageView, annotImpl, area)
            is CustomKMPDFLinkWidgetImpl -> showWidgetContextMenu(pageView, annotImpl, area)
        }
    }

    /**
     * onContextMenuHide fires only if a popup existed; clearing the field afterwards reopens the
     * gate checked in showContextMenu.
     */
    override fun dismissContextMenu() {
        if (popupWindow != null) {
            onContextMenuStatusChangedListener?.onContextMenuHide()
            popupWindow?.dismiss()
        }
        popupWindow = null
    }

    /**
     * Menus keyed by ContextMenuType are not handled by this listener.
     */
    override fun showContextMenu(pageView: KMPDFPageView?, contextMenuType: IKMContextMenuShowListener.ContextMenuType?, area: RectF?) {
        // do nothing
    }


    /**
     * If the matching factory returns null, nothing is shown and popupWindow stays null.
     */
    protected open fun showWidgetContextMenu(pageView: KMPDFPageView, annotImpl: KMAnnotImpl<*>, area: RectF) {
        val context = pageView.context ?: return
        val contentView = when (annotImpl) {
            is KMPDFCheckboxWidgetImpl -> createCheckboxWidgetImplContextMenuView(pageView, annotImpl)
            is KMPDFTextWidgetImpl -> createTextWidgetImplContextMenuView(pageView, annotImpl)
            is KMPDFSignatureWidgetImpl -> createSignatureWidgetImplContextMenuView(pageView, annotImpl)
            is CustomGroupWidgetImpl -> createGroupWidgetImplContextMenuView(pageView, annotImpl)
            is CustomKMPDFLinkWidgetImpl -> createLinkWidgetImplContextMenuView(pageView, annotImpl)
            else -> null
        } ?: return

        showContextMenu(context, pageView, contentView, area)
    }

    private fun showContextMenu(context: Context, pageView: KMPDFPageView, contentView: View, area: RectF) {
        val anchor = pageView as View
        val position = calculateContextMenuShowPosition(
            context = context,
            kmpdfReaderView = kmpdfReaderView,
            view = anchor,
            contentView = contentView,
            area = area
        )

        // The popup is stored before it is shown, so the guard in showContextMenu already blocks
        // new requests while it waits for attachment.
        popupWindow = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            elevation = context.resources.getDimension(R.dimen.reader_context_menu_window_elevation)
            isOutsideTouchable = false
            // This overrides the focusable value passed to the constructor, so the popup ends up
            // not focusable.
            isFocusable = false
        }

        // wait until the anchor is attached to a window, then show window
        tryToShowPopupWindow(anchor, position)
    }

    /**
     * If the anchor already has a window token, the popup is shown at once; otherwise a one-shot
     * attach listener shows it and then removes itself.
     */
    private fun tryToShowPopupWindow(anchor: View, position: Point) {
        if (anchor.windowToken != null) {
            showPopupWindow(anchor, position)
            return
        }

        anchor.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(anchor: View) {
                if (anchor.windowToken != null) {
                    showPopupWindow(anchor, position)
                    anchor.removeOnAttachStateChangeListener(this)
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
            }

        })
    }

    private fun showPopupWindow(anchor: View, position: Point) {
        // Posting defers the show to the anchor's message queue. popupWindow is read when the post
        // runs, so a dismiss in between leaves nothing to show, and any exception from
        // showAtLocation is printed instead of propagating.
        anchor.post {
            try {
                popupWindow?.showAtLocation(anchor, Gravity.TOP or Gravity.LEFT, position.x, position.y)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns the dimension resource converted to whole pixels.
     */
    protected fun Context.getDP(resId: Int) = resources.getDimensionPixelSize(resId)

    /**
     * calculate the show position of pop up window
     */
    protected open fun calculateContextMenuShowPosition(context: Context,
                                                        kmpdfReaderView: KMPDFReaderView,
                                                        view: View,
                                                        contentView: View,
                                                        area: RectF): Point {
        // An unspecified measure gives the content's natural height before it has been laid out.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val contextMenuContentHeight = contentView.measuredHeight

        val margin = context.getDP(R.dimen.reader_context_menu_window_margin)
        val itemHalfWidth = context.getDP(R.dimen.reader_context_menu_item_size) / 2
        val itemHalfHeight = context.getDP(R.dimen.reader_context_menu_item_size) / 2

        val hGap = itemHalfWidth + margin
        // With margin 16 and item size 48, vGap = 16 - 24 = -8, so the menu overlaps the area edge
        // by 8 px.
        val vGap = margin - itemHalfHeight

        val contentViewLocationOnScreen = intArrayOf(0, 0)
        view.getLocationOnScreen(contentViewLocationOnScreen)

        // Area coordinates are page units scaled by the reader's scale for page 0.
        val zoomScale = kmpdfReaderView.getPDFScale(0)
        val screenHeight = context.resources.displayMetrics.heightPixels

        // Example: area.top 100, scale 2, view top 300, menu height 120, vGap -8 gives y = 200 +
        // 300 - 120 + 8 = 388, so the menu sits above the area.
        var y = (area.top * zoomScale + contentViewLocationOnScreen[1] - contextMenuContentHeight - vGap).toInt()
        val topAreaBottomY = (area.bottom * zoomScale + contentViewLocationOnScreen[1] + vGap).toInt()

        // Example: area.top 20 and area.bottom 60 with view top 0 gives y = -72 and topAreaBottomY
        // = 112. With screen height 1920, 1920 - 120 - 112 - 16 > 0, so the menu moves below the
        // area to y = 112.
        if (y - margin <= 0) { // not enough top space
            if ((screenHeight - contextMenuContentHeight - topAreaBottomY - margin) > 0) {
                // select area bottom, with gap
                y = topAreaBottomY
            } else {
                // When there is room neither above nor below, the two candidate positions are
                // averaged.
                y += topAreaBottomY
                y /= 2
            }
        }

        // The menu's left edge is shifted left of the area by hGap; the result can be negative
        // near the screen edge.
        val x = (area.left * zoomScale + contentViewLocationOnScreen[0] - hGap).toInt()
        return Point(x, y)
    }

    /**
     * Each factory returns null by default, which suppresses the menu for that widget type until a
     * subclass overrides it.
     */
    protected open fun createCheckboxWidgetImplContextMenuView(pageView: KMPDFPageView, checkboxWidgetImpl: KMPDFCheckboxWidgetImpl): View? = null

    protected open fun createTextWidgetImplContextMenuView(pageView: KMPDFPageView, textWidgetImpl: KMPDFTextWidgetImpl): View? = null

    protected open fun createSignatureWidgetImplContextMenuView(pageView: KMPDFPageView, signatureWidgetImpl: KMPDFSignatureWidgetImpl): View? = null

    protected open fun createGroupWidgetImplContextMenuView(pageView: KMPDFPageView, customGroupWidgetImpl: CustomGroupWidgetImpl): View? = null

    protected open fun createLinkWidgetImplContextMenuView(pageView: KMPDFPageView, customKMPDFLinkWidgetImpl: CustomKMPDFLinkWidgetImpl): View? = null

}
