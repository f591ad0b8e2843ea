/*
 * Builds the popup views shown when a form field is tapped while filling a form, and routes each
 * choice to a callback set by the caller. The five function properties default to no-ops, so a
 * caller assigns only the ones it needs. For signature and text fields, the override either
 * inflates a menu whose buttons fire a callback and then call dismissMenu, or fires a callback
 * directly and returns null. A signed signature and a non-date text field get a menu, while an
 * unsigned signature and a date field go straight to their callback.
 */
package com.briribex.sdkwrapper.contextmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.kmpdfreader.reader.KMPDFReaderView
import com.briribex.sdkwrapper.BaseContextMenuListener
import com.briribex.sdkwrapper.R
import com.briribex.sdkwrapper.SignHereMode

class FillFormContextMenuListener(
    kmpdfReaderView: KMPDFReaderView
) : BaseContextMenuListener(kmpdfReaderView) {

    /**
     * Called straight from createSignatureMenuView, with no menu view built, whenever the tapped
     * signature field is not yet signed.
     */
    var onEditSignature: (signatureWidget: KMPDFSignatureWidgetImpl) -> Unit = {}
    /**
     * Called directly, with no menu view built, when a text field's special type is the date kind.
     */
    var onEditDate: (textWidget: KMPDFTextWidgetImpl) -> Unit = {}
    /**
     * onEditText and onClickProfile are fired only by the edit and profile buttons of the non-date
     * text menu.
     */
    var onEditText: (textWidget: KMPDFTextWidgetImpl) -> Unit = {}
    var onClickProfile: (textWidget: KMPDFTextWidgetImpl) -> Unit = {}
    /**
     * Takes the general KMAnnotImpl because both the signed-signature menu and the text menu send
     * their clear button here, passing either a signature impl or a text widget impl.
     */
    var onClickClear: (signature: KMAnnotImpl<*>) -> Unit = {}

    override fun createSignatureMenuView(
        mode: SignHereMode,
        pageView: KMPDFPageView,
        signatureWidget: KMPDFSignatureWidgetImpl
    ): View? {
        // Yields null when the page view has no context, or when the wrapped annotation is not a
        // KMPDFSignatureWidget. In that second case neither callback fires.
        return pageView.context?.let { context ->
            (signatureWidget.onGetAnnotation() as? KMPDFSignatureWidget)?.let { widget ->
                if (widget.isSigned()) {
                    // Show the menu for user to clear.
                    val inflater =
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val menuView = inflater.inflate(R.layout.layout_menu_sign_filled, null)
                    // The callback runs before dismissMenu, so if onClickClear throws, dismissMenu
                    // is not reached.
                    menuView.findViewById<TextView>(R.id.clear).setOnClickListener {
                        onClickClear(signatureWidget)
                        dismissMenu()
                    }
                    menuView
                } else {
                    // An unsigned field is handed to the caller for editing instead of showing a menu.
                    onEditSignature(signatureWidget)
                    null
                }
            }
        }
    }

    override fun createTextMenuView(
        mode: SignHereMode,
        pageView: KMPDFPageView,
        textWidget: KMPDFTextWidgetImpl
    ): View? {
        // Returns null without firing any callback when there is no context or when the annotation
        // is not a KMPDFTextWidget.
        return pageView.context?.let { context ->
            (textWidget.onGetAnnotation() as? KMPDFTextWidget)?.let { widget ->
                if (widget.textFieldSpecial == KMPDFTextWidget.PSOTextFiledSpecial.PSO_TextField_Date) {
                    // A date field is handed to the caller for editing instead of showing a menu.
                    onEditDate(textWidget)
                    null
                } else {
                    // Show the menu for user to edit, pick a profile or clear.
                    val inflater =
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    // Every text field that is not a date field gets this three-button menu,
                    // including fields with any other special type.
                    val menuView = inflater.inflate(R.layout.layout_menu_sign_text_filled, null)
                    menuView.findViewById<AppCompatTextView>(R.id.edit).setOnClickListener {
                        onEditText(textWidget)
                        dismissMenu()
                    }
                    menuView.findViewById<AppCompatTextView>(R.id.profile).setOnClickListener {
                        onClickProfile(textWidget)
                        dismissMenu()
                    }
                    menuView.findViewById<TextView>(R.id.clear).setOnClickListener {
                        onClickClear(textWidget)
                        dismissMenu()
                    }
                    menuView
                }
            }
        }
    }
}
