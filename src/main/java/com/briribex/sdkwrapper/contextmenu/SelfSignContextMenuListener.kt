/*
 * Extends the guest-sign context menus for self signing and changes only the text field menu. It
 * inherits the delete-only menus for signatures, checkboxes and radio buttons, along with
 * onEditText and onClickDelete. A date text field still gets just the delete button. Any other
 * text field gets edit, font size and delete buttons, and each one fires its callback and then
 * calls dismissMenu.
 */
package com.briribex.sdkwrapper.contextmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.kmpdfreader.reader.KMPDFReaderView
import com.briribex.sdkwrapper.R
import com.briribex.sdkwrapper.SignHereMode

class SelfSignContextMenuListener(
    kmpdfReaderView: KMPDFReaderView
) : GuestSignContextMenuListener(kmpdfReaderView) {

    /**
     * A no-op by default. It is fired only by the size button, which exists only in the non-date
     * text menu.
     */
    var onEditFontSize: (textWidget: KMPDFTextWidgetImpl) -> Unit = {}

    override fun createTextMenuView(
        mode: SignHereMode,
        pageView: KMPDFPageView,
        textWidget: KMPDFTextWidgetImpl
    ): View? {
        // The null cases match the guest version: there is no context, or the annotation is not a
        // KMPDFTextWidget.
        return pageView.context?.let { context ->
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            (textWidget.onGetAnnotation() as? KMPDFTextWidget)?.let { widget ->
                val menuView = if (widget.textFieldSpecial == KMPDFTextWidget.PSOTextFiledSpecial.PSO_TextField_Date) {
                    // Self sign does not support edit date.
                    inflater.inflate(R.layout.layout_context_menu_delete, null)
                } else {
                    // Self sign supports editing text and font size.
                    inflater.inflate(R.layout.layout_context_menu_edit_size_delete, null).apply {
                        findViewById<AppCompatTextView>(R.id.edit).setOnClickListener {
                            onEditText(textWidget)
                            dismissMenu()
                        }
                        findViewById<AppCompatTextView>(R.id.size).setOnClickListener {
                            onEditFontSize(textWidget)
                            dismissMenu()
                        }
                    }
                }
                // Wired after the branch, so both the delete-only layout and the edit-size-delete
                // layout must contain a TextView with id delete.
                menuView.findViewById<TextView>(R.id.delete).setOnClickListener {
                    onClickDelete(textWidget)
                    dismissMenu()
                }
                menuView
            }
        }
    }
}
