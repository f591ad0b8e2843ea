/*
 * Builds the context-menu views that a PDF reader shows for form widgets. Each override inflates
 * one shared layout whose delete button removes the widget and closes the menu. It then reveals
 * "more" or "add" buttons that hand the widget to the callback properties below. The callbacks
 * default to no-ops, so the caller assigns them before the menu opens. A null return, when the
 * page view has no context or the widget has no annotation, means no menu is shown.
 */
package com.briribex.android.signhere.sdkwrapper.contextmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import com.briribex.android.signhere.R
import com.briribex.android.signhere.proxy.CustomGroupWidgetImpl
import com.briribex.android.signhere.sdkwrapper.WidgetContextMenuListener
import com.briribex.android.signhere.sdkwrapper.WidgetHelper
import com.briribex.android.signhere.sdkwrapper.ext.isDateField
import com.briribex.android.signhere.sdkwrapper.ext.isRadioButton
import com.briribex.android.signhere.utils.extension.clickAlphaWithTrigger
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget
import com.briribex.kmpdfreader.proxy.KMAnnotImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl
import com.briribex.kmpdfreader.reader.KMPDFPageView
import com.briribex.kmpdfreader.reader.KMPDFReaderView

class CreateFormContextMenuListener(kmpdfReaderView: KMPDFReaderView) : WidgetContextMenuListener(kmpdfReaderView) {

    /**
     * Each callback gets the widget whose menu was opened and runs only from that menu's More or
     * Add button.
     */
    var onClickSignatureMore: (KMPDFWidget) -> Unit = {}
    var onClickDateFieldMore: (KMPDFWidget) -> Unit = {}
    var onClickTextFieldMore: (KMPDFWidget) -> Unit = {}
    var onClickCheckBoxMore: (KMPDFWidget) -> Unit = {}
    var onClickRadioButtonMore: (KMPDFWidget) -> Unit = {}
    var onClickGroupMore: (CustomGroupWidgetImpl) -> Unit = {}
    var onClickAddItemWidget: (CustomGroupWidgetImpl) -> Unit = {}

    /**
     * Shared by every override, so delete is shown by default and only hidden afterwards; the
     * layout is inflated with a null parent, and the click deletes through WidgetHelper before
     * dismissing the menu.
     */
    private fun createContentView(context: Context, widget: KMAnnotImpl<*>): View {
        val service: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = service.inflate(R.layout.view_context_menu_delete_edit_more, null)
        view.findViewById<ImageView>(R.id.btnDelete_contextMenu).clickAlphaWithTrigger {
            WidgetHelper.deleteWidgetImpl(widget)
            dismissContextMenu()
        }
        return view
    }

    override fun createCheckboxWidgetImplContextMenuView(
        pageView: KMPDFPageView,
        checkboxWidgetImpl: KMPDFCheckboxWidgetImpl,
    ): View? {
        val context = pageView.context ?: return null
        val widgetImpl = checkboxWidgetImpl.onGetAnnotation() ?: return null
        val fieldName = widgetImpl.fieldName
        // Looking up the group by field name decides the branch: a checkbox outside any group gets
        // a More button, while one inside a group gets none.
        val widgetGroup = WidgetHelper.getWidgetGroup(fieldName)

        val v = createContentView(context, checkboxWidgetImpl)
        if (widgetGroup == null) {
            val btnMore = v.findViewById<ImageView>(R.id.btnMore_contextMenu)
            btnMore.isVisible = true
            btnMore.clickAlphaWithTrigger {
                onClickCheckBoxMore.invoke(widgetImpl)
            }
        } else {
            // For a radio group with 2 items the delete button is hidden, and with 3 it stays
            // visible; a grouped checkbox that is not a radio button keeps delete whatever the
            // count.
            if (widgetGroup.getItemCount() <= 2 && widgetImpl.isRadioButton()) {
                // RadioButton Group，有2個item以上時可以刪除
                v.findViewById<ImageView>(R.id.btnDelete_contextMenu).isVisible = false
            }
        }
        return v
    }

    override fun createTextWidgetImplContextMenuView(
        pageView: KMPDFPageView,
        textWidgetImpl: KMPDFTextWidgetImpl
    ): View? {
        val context = pageView.context ?: return null
        // The annotation must be a KMPDFWidget, since the callbacks take that type; otherwise no
        // menu is built.
        val widget = textWidgetImpl.onGetAnnotation() as? KMPDFWidget ?: return null

        val contentView = createContentView(context, textWidgetImpl)
        // This is read again without the cast only to test for a date field; if it is null, the
        // test below is false and the text-field callback runs.
        val widgetImpl = textWidgetImpl.onGetAnnotation()
        contentView.findViewById<ImageView>(R.id.btnMore_contextMenu).apply {
            isVisible = true
            clickAlphaWithTrigger {
                // Date and text fields share this menu, so the field type is checked on each click
                // to pick the callback.
                if (widgetImpl?.isDateField() == true) {
                    onClickDateFieldMore.invoke(widget)
                } else {
                    onClickTextFieldMore.invoke(widget)
                }
            }
        }
        return contentView
    }

    override fun createSignatureWidgetImplContextMenuView(
        pageView: KMPDFPageView,
        signatureWidgetImpl: KMPDFSignatureWidgetImpl
    ): View? {
        val context = pageView.context ?: return null
        // As with text widgets, a signature annotation that is not a KMPDFWidget yields no menu.
        val widget = signatureWidgetImpl.onGetAnnotation() as? KMPDFWidget ?: return null
        val contentView = createContentView(context, signatureWidgetImpl)
        contentView.findViewById<ImageView>(R.id.btnMore_contextMenu).apply {
            isVisible = true
            clickAlphaWithTrigger {
                onClickSignatureMore.invoke(widget)
            }
        }
        return contentView
    }

    override fun createGroupWidgetImplContextMenuView(
        pageView: KMPDFPageView,
        customGroupWidgetImpl: CustomGroupWidgetImpl
    ): View? {
        val context = pageView.context ?: return null
        // Delete here passes the whole group object to WidgetHelper.deleteWidgetImpl.
        val contentView = createContentView(context, customGroupWidgetImpl)

        // Only group menus reveal the Add button, which passes the group to onClickAddItemWidget.
        contentView.findViewById<ImageView>(R.id.btnAdd_contextMenu).apply {
            isVisible = true
            clickAlphaWithTrigger {
                onClickAddItemWidget.invoke(customGroupWidgetImpl)
            }
        }

        contentView.findViewById<ImageView>(R.id.btnMore_contextMenu).apply {
            isVisible = true
            clickAlphaWithTrigger {
                onClickGroupMore.invoke(customGroupWidgetImpl)
            }
        }
        return contentView
    }
}
