/*
 * Builds the context menus shown for widgets while the user signs a document. Every menu is
 * inflated from one shared layout whose delete button removes the widget and closes the menu. Text
 * widgets also show an edit button routed to a date or text callback, and checkbox groups show an
 * add button routed to onClickAddItemWidget. When the page view has no context, no menu is built
 * and null is returned.
 */
package com.briribex.android.signhere.sdkwrapper.contextmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.proxy.CustomGroupWidgetImpl
import com.briribex.android.signhere.sdkwrapper.WidgetContextMenuListener
import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.android.signhere.sdkwrapper.ext.isDateField
import com.briribex.android.signhere.sdkwrapper.model.field.FieldGroupType
import com.briribex.android.signhere.utils.extension.clickAlphaWithTrigger
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.kmpdfreader.reader.KMPDFReaderView

class SelfSignContextMenuListener(kmpdfReaderView: KMPDFReaderView) : WidgetContextMenuListener(kmpdfReaderView) {

    /**
     * 產生 Delete、Edit 的 context menu
     */
    private fun createContentView(context: Context, kmAnnotImpl: KMAnnotImpl<*>) =
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_context_menu_delete_edit_more, null).apply {
            // The delete handler captures the given widget impl, so each inflated menu deletes
            // only the widget it was built for.
            findViewById<ImageView>(R.id.btnDelete_contextMenu).clickAlphaWithTrigger {
                WidgetHelper.deleteWidgetImpl(kmAnnotImpl)
                dismissContextMenu()
            }
        }

    override fun createCheckboxWidgetImplContextMenuView(pageView: KMPDFPageView, checkboxWidgetImpl: KMPDFCheckboxWidgetImpl): View? {
        return pageView.context?.let { context -> createContentView(context, checkboxWidgetImpl) }
    }

    /**
     * Both default to no-ops and receive the text widget impl; which one runs depends on whether
     * its annotation is a date field.
     */
    var onClickDateFieldEdit: (KMPDFTextWidgetImpl) -> Unit = {}
    var onClickTextFieldEdit: (KMPDFTextWidgetImpl) -> Unit = {}

    override fun createTextWidgetImplContextMenuView(pageView: KMPDFPageView, textWidgetImpl: KMPDFTextWidgetImpl): View? {
        pageView.context?.let { context ->
            val textWidget = createContentView(context, textWidgetImpl)

            // The annotation is fetched once when the menu is built and captured by the click
            // handler; if it is null, the == true check fails and the text-field edit callback
            // runs.
            val textWidgetImplWidget = textWidgetImpl.onGetAnnotation()

            textWidget.findViewById<ImageView>(R.id.btnEdit_contextMenu).apply {
                // Only text widgets make the edit button visible here; the checkbox, signature and
                // group menus leave it as the layout sets it.
                visibility = View.VISIBLE
                clickAlphaWithTrigger {
                    if (textWidgetImplWidget?.isDateField() == true) {
                        onClickDateFieldEdit(textWidgetImpl)
                    } else {
                        onClickTextFieldEdit(textWidgetImpl)
                    }
                    dismissContextMenu()
                }
            }

            return textWidget
        }

        return null
    }

    override fun createSignatureWidgetImplContextMenuView(pageView: KMPDFPageView, signatureWidgetImpl: KMPDFSignatureWidgetImpl): View? {
        return pageView.context?.let { context -> createContentView(context, signatureWidgetImpl) }
    }

    var onClickAddItemWidget: (CustomGroupWidgetImpl) -> Unit = {}

    override fun createGroupWidgetImplContextMenuView(pageView: KMPDFPageView, customGroupWidgetImpl: CustomGroupWidgetImpl): View? {
        pageView.context?.let { context ->
            val groupWidget = createContentView(context, customGroupWidgetImpl)

            // Only checkbox groups get the add button; other group types show just the shared
            // menu.
            if (customGroupWidgetImpl.getFieldGroupType() == FieldGroupType.CHECKBOX) {
                groupWidget.findViewById<ImageView>(R.id.btnAdd_contextMenu).apply {
                    visibility = View.VISIBLE
                    // Unlike delete and edit, this handler does not call dismissContextMenu, so
                    // the menu stays open after the callback runs.
                    clickAlphaWithTrigger {
                        onClickAddItemWidget(customGroupWidgetImpl)
                    }
                }
            }

            return groupWidget
        }

        return null
    }
}
