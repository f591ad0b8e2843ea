/*
 * Shows template tag names in swipeable rows with a drag handle. The adapter keeps its own mutable
 * copy of the tags, filled from the constructor list (by default the tags SpUtils holds) and
 * replaced as a whole by setTags. The delete button in each row's swipe menu closes the menu and
 * passes the row's position and tag name to deleteListener. The adapter itself removes nothing.
 */
package com.briribex.android.signhere.screen.template.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.briribex.android.signhere.R
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.SwipeMenuLayout

import kotlinx.android.synthetic.main.template_tag_list_item.view.*

class TemplateTagListAdapter(
        val templateTags: List<String> = SpUtils.instance.templateTags,
        val deleteListener: ((position: Int, tagName: String?) -> (Unit))? = null
) : RecyclerView.Adapter<TemplateTagListAdapter.TemplateTagViewHolder>() {

    // This is the adapter's own copy, so edits here leave templateTags unchanged.
    val tags: MutableList<String> = mutableListOf()

    init {
        tags.addAll(templateTags)
    }

    override fun onBindViewHolder(holder: TemplateTagViewHolder, position: Int) {
        // An invalid position shows an empty name instead of failing.
        holder.nameView.text = tags.getOrNull(holder.adapterPosition) ?: ""
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateTagViewHolder {
        return TemplateTagViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.template_tag_list_item, parent, false))
    }

    override fun getItemCount() = tags.size

    // The parameter shadows the field, hence this.tags for the adapter's list; copying keeps the
    // caller's list separate.
    fun setTags(tags: List<String>) {
        this.tags.clear()
        this.tags.addAll(tags)
        notifyDataSetChanged()
    }

    /** A copy of the tags last set, the order shown before a drag moved the rows. */
    fun getLastTags(): List<String> = tags.toList()

    inner class TemplateTagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val swipeLayout: SwipeMenuLayout = itemView.id_template_tag_item_swipe
        val nameView: TextView = itemView.id_template_tag_item_name
        val dragView: ImageView = itemView.id_template_tag_item_drag

        init {
            // Set once per holder, so the handler reads adapterPosition at tap time; a row no
            // longer placed gives position -1 and a null name.
            itemView.id_swipeMenu_delete.withTrigger().clickWithTrigger {
                swipeLayout.closeMenu()
                deleteListener?.invoke(adapterPosition, tags.getOrNull(adapterPosition))
            }
        }
    }
}
