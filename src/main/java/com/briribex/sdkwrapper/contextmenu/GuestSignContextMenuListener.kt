/*
 * Builds the popup views for tapped form fields in guest signing, where most fields offer only
 * deletion. Signature, checkbox and radio button fields each inflate the same single-button delete
 * layout. Its button passes the field to onClickDelete and then calls dismissMenu. Text fields
 * also get the delete button, plus an edit button unless the field is a date field. The class is
 * open and its callbacks are public vars, so the self-sign variant reuses them and overrides only
 * the text menu.
 */
package com.briribex.sdkwrapper.contextmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFRadiobuttonWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.kmpdfreader.reader.KMPDFReaderView
import com.briribex.sdkwrapper.BaseContextMenuListener
import com.briribex.sdkwrapper.R
import com.briribex.sdkwrapper.SignHereMode

/**
 * Each override returns null when the page view has no context. Otherwise it returns a freshly
 * inflated view that is not attached to any parent.
 */
open class GuestSignContextMenuListener(
    kmpdfReaderView: KMPDFReaderView
) : BaseContextMenuListener(kmpdfReaderView) {

    /**
     * Fired only from the edit button of a non-date text field's menu, so date fields never reach
     * it.
     */
    var onEditText: (textWidget: KMPDFTextWidgetImpl) -> Unit = {}
    /**
     * Shared by every field type, so the callback receives the general KMAnnotImpl and must tell
     * the kinds apart itself.
     */
    var onClickDelete: (widget: KMAnnotImpl<*>) -> Unit = {}

    override fun createSignatureMenuView(
        mode: SignHereMode,
        pageView: KMPDFPageView,
        signatureWidget: KMPDFSignatureWidgetImpl
    ): View? {
        // The signed state is not checked here, so signed and unsigned signature fields get the
        // same delete menu.
        return pageView.context?.let { context ->
            // Guest sign does not support edit signature.
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val menuView = inflater.inflate(R.layout.layout_context_menu_delete, null)
            // The callback runs before dismissMenu, so if onClickDelete throws, dismissMenu is not
            // reached.
            menuView.findViewById<TextView>(R.id.delete).setOnClickListener {
                onClickDelete(signatureWidget)
                dismissMenu()
            }
            menuView
        }
    }

    override fun createCheckboxMenuView(
        mode: SignHereMode,
        pageView: KMPDFPageView,
        checkboxWidget: KMPDFCheckboxWidgetImpl
    ): View? {
        // Same delete-only menu as for signatures. The checkbox's checked state is not consulted.
        return pageView.context?.let { context ->
            // Guest sign does not support edit checkbox.
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val menuView = inflater.inflate(R.layout.layout_context_menu_delete, null)
            menuView.findViewById<TextView>(R.id.delete).setOnClickListener {
                onClickDelete(checkboxWidget)
                dismissMenu()
            }
            menuView
        }
    }

    override fun createRadioButtonMenuView(
        mode: SignHereMode,
        pageView: KMPDFPageView,
        radiobuttonWidget: KMPDFRadiobuttonWidgetImpl
    ): View? {
        // Radio buttons follow the same pattern, passing the radio button impl to onClickDelete.
        return pageView.context?.let { context ->
            // Guest sign does not support edit radiobutton.
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val menuView = inflater.inflate(R.layout.layout_context_menu_delete, null)
            menuView.findViewById<TextView>(R.id.delete).setOnClickListener {
                onClickDelete(radiobuttonWidget)
                dismissMenu()
            }
            menuView
        }
    }

    override fun createTextMenuView(
        mode: SignHereMode,
        pageView: KMPDFPageView,
        textWidget: KMPDFTextWidgetImpl
    ): View? {
        // The inflater is fetched before the cast, but the result is still null if the annotation
        // is not a KMPDFTextWidget.
        return pageView.context?.let { context ->
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            (textWidget.onGetAnnotation() as? KMPDFTextWidget)?.let { widget ->
                val menuView = if (widget.textFieldSpecial == KMPDFTextWidget.PSOTextFiledSpecial.PSO_TextField_Date) {
                    // Guest sign does not support edit date.
                    inflater.inflate(R.layout.layout_context_menu_delete, null)
                } else {
                    // Guest sign only supports editing text, not font size.
                    inflater.inflate(R.layout.layout_context_menu_edit_delete, null).apply {
                        findViewById<AppCompatTextView>(R.id.edit).setOnClickListener {
                            onEditText(textWidget)
                            dismissMenu()
                        }
                    }
                }
                // The delete handler is wired once after the branch, so both the delete and
                // edit-delete layouts must provide a TextView with id delete.
                menuView.findViewById<TextView>(R.id.delete).setOnClickListener {
                    onClickDelete(textWidget)
                    dismissMenu()
                }
                menuView
            }
        }
    }
}
