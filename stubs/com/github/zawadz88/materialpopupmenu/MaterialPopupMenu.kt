// Stand-in for material-popup-menu (com.github.zawadz88.materialpopupmenu), which no registry serves
// here: the builder that the app calls (popupMenu { section { item { label; callback } } }.show),
// shown through the platform's PopupMenu.
package com.github.zawadz88.materialpopupmenu

import android.content.Context
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.view.ContextThemeWrapper

fun popupMenu(init: MaterialPopupMenuBuilder.() -> Unit): MaterialPopupMenu =
    MaterialPopupMenuBuilder().apply(init).build()

class MaterialPopupMenuBuilder {
    var style: Int = 0
    var dropdownGravity: Int = Gravity.NO_GRAVITY
    private val sections = mutableListOf<SectionHolder>()

    fun section(init: SectionHolder.() -> Unit) {
        sections.add(SectionHolder().apply(init))
    }

    fun build() = MaterialPopupMenu(style, dropdownGravity, sections.map { it.items.toList() })

    class SectionHolder {
        internal val items = mutableListOf<ItemHolder>()

        fun item(init: ItemHolder.() -> Unit) {
            items.add(ItemHolder().apply(init))
        }
    }

    class ItemHolder {
        var label: String? = null
        var callback: () -> Unit = {}
    }
}

class MaterialPopupMenu internal constructor(
    private val style: Int,
    private val dropdownGravity: Int,
    private val sections: List<List<MaterialPopupMenuBuilder.ItemHolder>>
) {
    fun show(context: Context, anchor: View) {
        val themed = if (style != 0) ContextThemeWrapper(context, style) else context
        val popup = PopupMenu(themed, anchor, dropdownGravity)
        // Each section becomes one PopupMenu group, and group dividers are never enabled, so
        // sections show as one unbroken list, unlike the library, which draws a separator between
        // sections.
        sections.forEachIndexed { group, items ->
            items.forEach { item ->
                popup.menu.add(group, Menu.NONE, Menu.NONE, item.label).setOnMenuItemClickListener {
                    item.callback()
                    true
                }
            }
        }
        popup.show()
    }
}
