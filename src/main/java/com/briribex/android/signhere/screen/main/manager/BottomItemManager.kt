package com.briribex.android.signhere.screen.main.manager

import android.app.Activity
import android.view.View
import com.briribex.android.signhere.R
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.widget.BottomMenuItem

/**
 * The home screen's bottom bar: the inbox, search and timeline tabs (one checked at a time), the
 * menu, the template button and the add-document button. The inbox is checked at the start.
 */
class BottomItemManager(activity: Activity, private var listener: Listener?) {

    interface Listener {
        fun onInbox(view: View)
        fun onSearch(view: View)
        fun onTimeLine(view: View)
        fun onMenu(view: View)
        fun onTemplateClick()
        fun onAddDocumentClick()
    }

    private val tabs: List<BottomMenuItem> =
        listOf(R.id.id_bottom_inbox, R.id.id_bottom_search, R.id.id_bottom_timeline).map { activity.findViewById(it) }
    private val menu: View = activity.findViewById(R.id.id_bottom_menu)
    private val template: View = activity.findViewById(R.id.id_bottom_template)
    private val addDocument: View = activity.findViewById(R.id.id_bottom_add_document)

    init {
        tabs.forEach { tab -> tab.clickWithTrigger { select(it) } }
        menu.clickWithTrigger { listener?.onMenu(it) }
        template.clickWithTrigger { listener?.onTemplateClick() }
        addDocument.clickWithTrigger { listener?.onAddDocumentClick() }
        select(tabs.first())
    }

    private fun select(tab: BottomMenuItem) {
        tabs.forEach { it.setChecked(it == tab) }
        when (tab.id) {
            R.id.id_bottom_search -> listener?.onSearch(tab)
            R.id.id_bottom_timeline -> listener?.onTimeLine(tab)
            else -> listener?.onInbox(tab)
        }
    }

    /** A disabled bar (while the e-mail is not verified) takes no taps. */
    fun setEnabled(enabled: Boolean) {
        (tabs + listOf(menu, template, addDocument)).forEach { it.isEnabled = enabled }
    }

    fun release() {
        listener = null
    }
}
