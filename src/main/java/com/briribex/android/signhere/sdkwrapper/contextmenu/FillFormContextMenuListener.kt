/*
 * Builds the popup menus shown for form widgets while a form is being filled, and places them on
 * screen. Text widgets are routed by field kind: an editable date field gets a date menu, a link
 * field gets a link menu with an open-link dialog, and any other field gets a general edit,
 * profile and clear menu. Signature widgets get a clear-only menu once they are signed. When a
 * date, link or signature field is still empty, its callback fires at once and null is returned
 * instead of a view. Most buttons run one of the callback properties and then call
 * dismissContextMenu, so the host must assign those properties for the buttons to have any effect.
 */
package com.briribex.android.signhere.sdkwrapper.contextmenu

import android.content.Context
import android.graphics.Point
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec.UNSPECIFIED
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.briribex.android.signhere.R
import com.briribex.android.signhere.sdkwrapper.WidgetContextMenuListener
import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.android.signhere.sdkwrapper.ext.id
import com.briribex.android.signhere.sdkwrapper.ext.isDateField
import com.briribex.android.signhere.sdkwrapper.ext.isLinkField
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.kmpdfreader.reader.KMPDFReaderView
import com.briribex.kmpdfreader.utils.KMCommomUtils

/**
 * Provides the context menus for text and signature widgets while filling a form
 */
class FillFormContextMenuListener(
    kmpdfReaderView: KMPDFReaderView,
    private val isFronted: Boolean
) : WidgetContextMenuListener(kmpdfReaderView) {

    /**
     * Each callback starts as a no-op, so a tap on a button whose callback was never assigned only
     * dismisses the menu.
     */
    var onEditSignature: (signatureWidgetImpl: KMPDFSignatureWidgetImpl) -> Unit = { }
    var onSelectDate: (textWidgetImpl: KMPDFTextWidgetImpl) -> Unit = { }
    var onEditDateSetting: (textWidgetImpl: KMPDFTextWidgetImpl) -> Unit = { }
    var onEditText: (textWidgetImpl: KMPDFTextWidgetImpl) -> Unit = { }
    var onClickProfile: (textWidgetImpl: KMPDFTextWidgetImpl) -> Unit = { }
    /**
     * Typed as KMAnnotImpl<*> because both the text menus and the signature menu pass their own
     * widget impl to the same clear handler.
     */
    var onClickClear: (clearTextWidgetImpl: KMAnnotImpl<*>) -> Unit = { }

    override fun createTextWidgetImplContextMenuView(pageView: KMPDFPageView, textWidgetImpl: KMPDFTextWidgetImpl): View? {

        // A missing context or annotation yields no menu view at all.
        val context = pageView.context ?: return null
        val widget = textWidgetImpl.onGetAnnotation() ?: return null

        // The value is null when the reader view, its view model or the named field is absent. The
        // date check below treats that null as editable, while the button checks further down need
        // an explicit false.
        val isReadOnly = WidgetHelper.flutterReaderView?.viewModel?.getWidgetFieldByName(widget.id)?.fieldSetting?.isReadOnly

        // The date check runs before the link check, so a field that is both goes to the date
        // menu. A read-only date field falls through to the link or general menu instead.
        if (widget.isDateField() && isReadOnly != true) {
            return createDateFieldContextMenuView(context, textWidgetImpl)
        }

        if (widget.isLinkField()) {
            return createLinkWidgetImplContextMenuView(context, textWidgetImpl)
        }

        // The menu is inflated with no parent, so it is free to be placed in a popup window by the
        // caller.
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contextMenuView = layoutInflater.inflate(R.layout.view_context_menu_edit_profile_clear, null)

        val editBtn = contextMenuView.findViewById<TextView>(R.id.btnEdit_contextMenu)
        editBtn.setOnClickListener {
            onEditText.invoke(textWidgetImpl)
            dismissContextMenu()
        }

        val profileBtn = contextMenuView.findViewById<TextView>(R.id.btnProfile_contextMenu)
        profileBtn.setOnClickListener {
            onClickProfile.invoke(textWidgetImpl)
            dismissContextMenu()
        }
        // This visibility is overwritten below by the stricter rule that also requires the field
        // to be editable.
        profileBtn.visibility = if (!isFronted) View.VISIBLE else View.GONE

        val openLinkBtn = contextMenuView.findViewById<TextView>(R.id.btnOpenLink_contextMenu)
        openLinkBtn.visibility = View.GONE

        // The three buttons below are shown only when the field is known to be editable, that is
        // when isReadOnly is exactly false. The profile button also stays hidden when isFronted is
        // set.
        profileBtn.visibility = View.VISIBLE
        profileBtn.visibility = if (!isFronted && WidgetHelper.flutterReaderView?.viewModel?.getWidgetFieldByName(textWidgetImpl.onGetAnnotation().id)?.fieldSetting?.isReadOnly == false) View.VISIBLE else View.GONE

        editBtn.visibility = View.VISIBLE
        editBtn.visibility = if (WidgetHelper.flutterReaderView?.viewModel?.getWidgetFieldByName(textWidgetImpl.onGetAnnotation().id)?.fieldSetting?.isReadOnly == false) View.VISIBLE else View.GONE

        val clearBtn = contextMenuView.findViewById<TextView>(R.id.btnClear_contextMenu)
        clearBtn.visibility = View.VISIBLE
        clearBtn.visibility = if (WidgetHelper.flutterReaderView?.viewModel?.getWidgetFieldByName(textWidgetImpl.onGetAnnotation().id)?.fieldSetting?.isReadOnly == false) View.VISIBLE else View.GONE
        clearBtn.setOnClickListener {
            onClickClear.invoke(textWidgetImpl)
            dismissContextMenu()
        }

        return contextMenuView
    }

    /**
     * Reuses the general menu layout, but shows open-link and hides profile. Edit and clear follow
     * the same read-only rule as the general menu.
     */
    private fun createLinkWidgetImplContextMenuView(context: Context, textWidgetImpl: KMPDFTextWidgetImpl): View? {

        val widget = textWidgetImpl.onGetAnnotation() ?: return null

        // An empty link field skips the menu and goes straight to text editing, so the user is
        // asked for a URL first.
        if (widget.text.isNullOrEmpty()) {
            onEditText.invoke(textWidgetImpl)
            return null
        }

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contextMenuView = layoutInflater.inflate(R.layout.view_context_menu_edit_profile_clear, null)

        val editBtn = contextMenuView.findViewById<TextView>(R.id.btnEdit_contextMenu)
        editBtn.setOnClickListener {
            onEditText.invoke(textWidgetImpl)
            dismissContextMenu()
        }

        val profileBtn = contextMenuView.findViewById<TextView>(R.id.btnProfile_contextMenu)
        profileBtn.visibility = View.GONE

        editBtn.visibility = View.VISIBLE
        editBtn.visibility = if (WidgetHelper.flutterReaderView?.viewModel?.getWidgetFieldByName(textWidgetImpl.onGetAnnotation().id)?.fieldSetting?.isReadOnly == false) View.VISIBLE else View.GONE

        val clearBtn = contextMenuView.findViewById<TextView>(R.id.btnClear_contextMenu)
        clearBtn.visibility = View.VISIBLE
        clearBtn.visibility = if (WidgetHelper.flutterReaderView?.viewModel?.getWidgetFieldByName(textWidgetImpl.onGetAnnotation().id)?.fieldSetting?.isReadOnly == false) View.VISIBLE else View.GONE

        val openLinkBtn = contextMenuView.findViewById<TextView>(R.id.btnOpenLink_contextMenu)
        openLinkBtn.visibility = View.VISIBLE
        openLinkBtn.setOnClickListener {
            val textWidget = textWidgetImpl.onGetAnnotation()
            if (textWidget != null) {
                if (textWidget.text.startsWith("http://") || textWidget.text.startsWith("https://")) {
                    AlertDialog.Builder(context)
                        .setMessage(textWidget.text)
                        .setTitle(R.string.open_link)
                        .setPositiveButton(R.string.dialog_ok) { _, _ ->
                            KMCommomUtils.doUriAction(context, textWidget.text, object : KMCommomUtils.OnUriActionCallback {
                                override fun onGotoWebsiteSucc() {}
                                override fun onGotoWebsiteFailed() {}
                                override fun onGotoEmailSucc() {}
                                override fun onGotoEmailFailed() {}
                            })
                        }
                        .setNegativeButton(R.string.dialog_cancel) { _, _ -> }
                        .create()
                        .show()
                } else {
                    // The resource string and the field text are joined with no separator added.
                    AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.cant_open_url) + textWidget.text)
                        .setTitle(R.string.invalid_url)
                        .setPositiveButton(R.string.dialog_ok) { _, _ -> }
                        .create()
                        .show()
                }
            }
            // The menu is dismissed once the dialog is up, whichever dialog was chosen, and also
            // when the annotation has become null.
            dismissContextMenu()
        }

        clearBtn.setOnClickListener {
            onClickClear.invoke(textWidgetImpl)
            dismissContextMenu()
        }

        return contextMenuView
    }

    private fun createDateFieldContextMenuView(context: Context, textWidgetImpl: KMPDFTextWidgetImpl): View? {

        val widget = textWidgetImpl.onGetAnnotation() ?: return null

        // An empty date field opens date selection directly instead of showing a menu.
        if (widget.text.isNullOrEmpty()) {
            onSelectDate.invoke(textWidgetImpl)
            return null
        }

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contextMenuView = layoutInflater.inflate(R.layout.view_context_menu_edit_profile_clear, null)

        val editBtn = contextMenuView.findViewById<TextView>(R.id.btnEdit_contextMenu)
        editBtn.setOnClickListener {
            // On a date field, edit opens the date-setting callback rather than free text editing.
            onEditDateSetting.invoke(textWidgetImpl)
            dismissContextMenu()
        }

        val profileBtn = contextMenuView.findViewById<TextView>(R.id.btnProfile_contextMenu)
        profileBtn.visibility = View.GONE

        val openLinkBtn = contextMenuView.findViewById<TextView>(R.id.btnOpenLink_contextMenu)
        openLinkBtn.visibility = View.GONE

        val clearBtn = contextMenuView.findViewById<TextView>(R.id.btnClear_contextMenu)
        clearBtn.setOnClickListener {
            onClickClear.invoke(textWidgetImpl)
            dismissContextMenu()
        }

        return contextMenuView
    }

    override fun createSignatureWidgetImplContextMenuView(pageView: KMPDFPageView, signatureWidgetImpl: KMPDFSignatureWidgetImpl): View? {

        val context = pageView.context ?: return null

        // A safe cast, so an annotation that is not a signature widget yields no menu.
        val widget = (signatureWidgetImpl.onGetAnnotation() as? KMPDFSignatureWidget) ?: return null

        // An unsigned signature has nothing to clear, so the signature editor opens directly.
        if (!widget.isSigned) {
            onEditSignature.invoke(signatureWidgetImpl)
            return null
        }

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Uses a separate layout that holds only the clear button.
        val clearMenuView = layoutInflater.inflate(R.layout.view_context_menu_clear, null)
        clearMenuView.findViewById<TextView>(R.id.btnClear_contextMenu).setOnClickListener {
            onClickClear.invoke(signatureWidgetImpl)
            dismissContextMenu()
        }

        return clearMenuView
    }

    /**
     * Measures the menu and returns its top-left screen point. The area is scaled and offset by
     * the view's screen position, centred horizontally on the widget and placed above it when
     * there is room.
     */
    override fun calculateContextMenuShowPosition(context: Context, kmpdfReaderView: KMPDFReaderView, view: View, contentView: View, area: RectF): Point {

        // Passing UNSPECIFIED for both dimensions lets the menu report its natural size, which is
        // needed before its width and height can be read.
        contentView.measure(UNSPECIFIED, UNSPECIFIED)
        val contentWidth = contentView.measuredWidth
        val contentHeight = contentView.measuredHeight
        val marginPX = context.getDP(R.dimen.reader_context_menu_window_position_margin)
        val offset = context.getDP(R.dimen.reader_context_menu_window_position_offset)

        val point = intArrayOf(0, 0)
        view.getLocationOnScreen(point)
        // Area coordinates are multiplied by this scale to turn them into pixels on screen.
        val scale = kmpdfReaderView.getPDFScale(0)
        val displayHeightPX = context.resources.displayMetrics.heightPixels
        val widgetWidth = area.width() * scale

        // Example: with screen y 200, scale 2, area.top 50, menu height 80 and offset 10, top =
        // 200 + 100 - 80 - 10 = 210. With area.bottom 90, bottom = 200 + 180 + 10 = 390.
        var top = (point[1] + scale * area.top - contentHeight - offset).toInt()
        val bottom = (point[1] + scale * area.bottom + offset).toInt()

        // Not enough room above the widget: show below it, or centered if that doesn't fit either
        if (top - marginPX <= 0) {
            // Example: with top 5 and margin 16, 5 - 16 ≤ 0, so the fallback applies. With a
            // display height of 1000, 1000 - 80 - 390 - 16 = 514 > 0, so top becomes 390.
            // Otherwise it would be the midpoint (5 + 390) / 2 = 197.
            top = if (displayHeightPX - contentHeight - bottom - marginPX > 0) {
                bottom
            } else {
                (top + bottom) / 2
            }
        }

        // Example: with screen x 0, area.left 40 and width 60 at scale 2, the widget spans 80 to
        // 200. A menu 200 wide gives left = 80 - (200 - 120) * 0.5 = 40, so both centres sit at
        // 140. No clamping is applied, so a wide menu near an edge can get a negative left.
        val left = (point[0] + scale * area.left - (contentWidth - widgetWidth) * 0.5f).toInt()

        return Point(left, top)
    }
}
