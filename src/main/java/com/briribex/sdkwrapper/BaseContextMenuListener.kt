package com.briribex.sdkwrapper

import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.briribex.kmpdfreader.contextmenu.IKMContextMenuShowListener
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFRadiobuttonWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.kmpdfreader.reader.KMPDFReaderView

/**
 * The old reader's widget menu: above a widget that was tapped or just added, it shows the view
 * that the mode's menu builds for the widget's type, one menu at a time. A hook that returns null
 * shows nothing. The menus override the create*MenuView hooks, the create-form menu the
 * create*View ones; the first that gives a view is shown.
 */
abstract class BaseContextMenuListener(private val kmpdfReaderView: KMPDFReaderView) : IKMContextMenuShowListener {

    private var popupWindow: PopupWindow? = null

    /** Whether the widget of the menu being built is a required field. */
    protected var isSelected = false
        private set

    override fun showContextMenu(pageView: KMPDFPageView?, annotImpl: BaseAnnotImpl<*>?, contextMenuShowRect: RectF?) {
        pageView ?: return
        contextMenuShowRect ?: return
        val mode = WidgetHelper.getSignMode() ?: return
        dismissMenu()
        isSelected = (annotImpl as? KMAnnotImpl<*>)?.isRequired == true
        val contentView = when (annotImpl) {
            is KMPDFCheckboxWidgetImpl -> createCheckboxMenuView(mode, pageView, annotImpl) ?: createCheckboxView(mode, pageView, annotImpl)
            is KMPDFRadiobuttonWidgetImpl -> createRadioButtonMenuView(mode, pageView, annotImpl) ?: createRadioButtonView(mode, pageView, annotImpl)
            is KMPDFSignatureWidgetImpl -> createSignatureMenuView(mode, pageView, annotImpl) ?: createSignatureView(mode, pageView, annotImpl)
            is KMPDFTextWidgetImpl -> createTextMenuView(mode, pageView, annotImpl) ?: createTextView(mode, pageView, annotImpl)
            else -> null
        } ?: return

        // Centred above the widget, whose rect is in page-view units before zoom.
        val scale = kmpdfReaderView.getPDFScale(pageView.pageNum)
        val location = IntArray(2).also { pageView.getLocationInWindow(it) }
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val x = (contextMenuShowRect.centerX() * scale + location[0] - contentView.measuredWidth / 2).toInt()
        val y = (contextMenuShowRect.top * scale + location[1] - contentView.measuredHeight).toInt()
        popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
            elevation = pageView.resources.getDimension(R.dimen.reader_context_menu_window_elevation)
            if (pageView.isAttachedToWindow) showAtLocation(pageView, Gravity.TOP or Gravity.START, x, y)
        }
    }

    override fun showContextMenu(pageView: KMPDFPageView?, contextMenuType: IKMContextMenuShowListener.ContextMenuType?, contextMenuShowRect: RectF?) {
        // Long presses and text selections have no menu here.
    }

    override fun dismissContextMenu() = dismissMenu()

    fun dismissMenu() {
        popupWindow?.dismiss()
        popupWindow = null
    }

    open fun clear() {
        dismissMenu()
    }

    open fun createCheckboxView(mode: SignHereMode, pageView: KMPDFPageView, checkboxWidgetImpl: KMPDFCheckboxWidgetImpl): View? = null

    open fun createRadioButtonView(mode: SignHereMode, pageView: KMPDFPageView, radiobuttonWidgetImpl: KMPDFRadiobuttonWidgetImpl): View? = null

    open fun createSignatureView(mode: SignHereMode, pageView: KMPDFPageView, signatureWidgetImpl: KMPDFSignatureWidgetImpl): View? = null

    open fun createTextView(mode: SignHereMode, pageView: KMPDFPageView, textWidgetImpl: KMPDFTextWidgetImpl): View? = null

    open fun createCheckboxMenuView(mode: SignHereMode, pageView: KMPDFPageView, checkboxWidget: KMPDFCheckboxWidgetImpl): View? = null

    open fun createRadioButtonMenuView(mode: SignHereMode, pageView: KMPDFPageView, radiobuttonWidget: KMPDFRadiobuttonWidgetImpl): View? = null

    open fun createSignatureMenuView(mode: SignHereMode, pageView: KMPDFPageView, signatureWidget: KMPDFSignatureWidgetImpl): View? = null

    open fun createTextMenuView(mode: SignHereMode, pageView: KMPDFPageView, textWidget: KMPDFTextWidgetImpl): View? = null
}
