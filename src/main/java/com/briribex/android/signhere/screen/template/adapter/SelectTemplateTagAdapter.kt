/*
 * Shows a list of named tags, each with a selected or unselected icon, and toggles a tag when its
 * row is tapped. setTags replaces the list with fresh TemplateTag entries. selectTags marks those
 * whose names appear in a given list, and getSelectedTags reads back the names currently set to
 * true. A tap goes from the view holder's click handler to toggleTag, which flips the flag and
 * redraws that row. The two icons are loaded lazily from the application context and reused for
 * every row.
 */
package com.briribex.android.signhere.screen.template.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.screen.template.model.TemplateTag
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger

class SelectTemplateTagAdapter : RecyclerView.Adapter<SelectTemplateTagAdapter.SelectTagViewHolder>() {

    private val tagList: MutableList<TemplateTag> = mutableListOf()

    /**
     * Loading is delayed until the first row binds, and then this one drawable serves all rows.
     */
    private val selectedImage: Drawable? by lazy {
        ContextCompat.getDrawable(DottedSignApplication.instance, R.drawable.ic_select_yes)
    }

    private val normalImage: Drawable? by lazy {
        ContextCompat.getDrawable(DottedSignApplication.instance, R.drawable.ic_select_no)
    }

    private fun toggleTag(index: Int) {
        tagList.getOrNull(index)?.let { tag ->
            tag.selected?.let { tag.selected = !it }
            notifyItemChanged(index)
        }
    }

    /**
     * Keeps list order, and a null flag counts as not selected.
     */
    fun getSelectedTags(): List<String> {
        val list = mutableListOf<String>()
        tagList.forEach {
            if (it.selected == true) {
                list.add(it.name)
            }
        }
        return list
    }

    override fun getItemCount() = tagList.size

    override fun onBindViewHolder(holder: SelectTagViewHolder, position: Int) {
        tagList.getOrNull(holder.adapterPosition)?.let { tag ->
            holder.nameView.text = tag.name
            // A null flag is drawn with the unselected icon.
            holder.setSelectedIcon(tag.selected ?: false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectTagViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_select_tag, parent, false)
        return SelectTagViewHolder(view)
    }

    fun setTags(list: List<String>) {
        tagList.clear()
        // Each tag gets its position in the given list, so ["a", "b"] gives 0 and 1.
        list.forEachIndexed { index, name ->
            tagList.add(TemplateTag(index, name))
        }
        notifyDataSetChanged()
    }

    /**
     * Only sets flags to true and never clears one. Matching is by exact name, and tags not named
     * in selectedTags keep their current state.
     */
    fun selectTags(selectedTags: List<String>) {
        tagList.forEach { tag ->
            if (selectedTags.contains(tag.name)) {
                tag.selected = true
            }
        }
    }

    inner class SelectTagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val selectIcon: ImageView = itemView.findViewById(R.id.id_select_tag_select)
        val nameView: TextView = itemView.findViewById(R.id.id_select_tag_name)

        init {
            // The whole row is the click target. adapterPosition is read when the click happens,
            // so the toggle acts on the row's current position.
            itemView.withTrigger().clickWithTrigger {
                toggleTag(adapterPosition)
            }
        }

        fun setSelectedIcon(selected: Boolean) {
            selectIcon.setImageDrawable(if (selected) selectedImage else normalImage)
        }
    }
}
