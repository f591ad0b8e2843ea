/*
 * Binds a list of sign-task templates into rows that show a thumbnail and a title with the search
 * match coloured. Each row also shows either a more button or a selection checkbox, depending on
 * the manage mode. Data enters through setItems, which replaces the whole list. Each bean carries
 * its own isSelected flag, so a new list brings its own selection state. In EDIT mode a row tap
 * flips that flag through toggleSelection, which redraws the row with a string payload and then
 * reports whether every row is selected and how many are; the payload overload of onBindViewHolder
 * maps those strings to checkbox drawables.
 */
package com.briribex.android.signhere.screen.template.adapter

import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.android.signhere.utils.extension.setOnClickListeners

import kotlinx.android.synthetic.main.base_template_item.view.*

class TemplateListAdapter(private var manageType: ManageType = ManageType.NORMAL) :
        RecyclerView.Adapter<TemplateListAdapter.TemplateViewHolder>() {

    // Called after each single-row toggle with the number of selected rows; selectAll does not
    // call it.
    var selectionCountListener: ((selectedCount: Int) -> (Unit))? = null

    var moreClickListener: ((bean: SignTaskBean, view: View) -> (Unit))? = null

    // Called after each single-row toggle: with 3 of 3 rows selected it gets true, with 2 of 3 it
    // gets false.
    var selectAllListener: ((isSelectedAll: Boolean) -> (Unit))? = null

    // Receives the tapped template's id in any mode other than EDIT.
    var itemClickListener: ((tempid: Int) -> (Unit))? = null

    // Read only during a full bind, so a new keyword shows only in rows that are rebound.
    var searchKeyword: String = ""

    val items: MutableList<SignTaskBean> = mutableListOf()

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
        // Looks up the bean by the holder's current adapter position; if that is not a valid
        // index, getOrNull yields null and the row is left unbound.
        items.getOrNull(holder.adapterPosition)?.apply {
            file_name?.let { holder.highlightTitle(it, searchKeyword) }
            holder.moreButton.isVisible = manageType == ManageType.NORMAL
            holder.selectButton.isVisible = manageType != ManageType.NORMAL
            holder.setSelectedState(isSelected)
            val view = holder.thumbnailView
            val coverUrl = thumbnail?.cover_275
            // Joins the cover URL and the template id with an underscore, so "c.png" and 7 give
            // "c.png_7"; a null URL is appended as the text "null".
            val cacheKey = StringBuilder().append(coverUrl).append('_').append(template_id).toString()
            with(BitmapUtil) { view.onLoadPDFThumb(coverUrl, cacheKey) }
            // Listeners are set again on every bind, so the id and more-button callbacks use this
            // bind's bean, while toggleSelection reads the position at tap time.
            holder.itemView.context.setOnClickListeners(
                    {
                        when (it) {
                            holder.itemView -> {
                                // In EDIT mode a row tap only toggles selection and never fires
                                // itemClickListener.
                                if (manageType == ManageType.EDIT) {
                                    toggleSelection(holder.adapterPosition)
                                } else {
                                    itemClickListener?.invoke(this.template_id)
                                }
                            }
                            holder.moreButton -> moreClickListener?.invoke(this, holder.moreButton)
                        }
                    },
                    holder.itemView,
                    holder.moreButton)
        }
    }

    @Synchronized
    fun setItems(list: List<SignTaskBean>) {
        // Copies the given elements, so later changes to the caller's list do not reach the
        // adapter.
        items.apply {
            clear()
            addAll(list)
        }
        notifyDataSetChanged()
    }

    @Synchronized
    private fun toggleSelection(position: Int) {
        items.getOrNull(position)?.apply {
            isSelected = !isSelected
        }
        // The payload must match a string handled in the payload overload of onBindViewHolder,
        // which sets the checkbox from the bean's flag.
        notifyItemChanged(position, "item is isChecked")

        // getSelectedCount scans the whole list, so this reports true only when no row is left
        // unselected.
        if (getSelectedCount() == itemCount) {
            selectAllListener?.invoke(true)
        } else {
            selectAllListener?.invoke(false)
        }

        selectionCountListener?.invoke(getSelectedCount())
    }

    @Synchronized
    fun selectAll(selected: Boolean) {
        // Sets the flag on every bean, then redraws all rows with a payload naming the state;
        // unlike toggleSelection, it invokes no listener.
        items.forEach { it.isSelected = selected }
        notifyItemRangeChanged(0, itemCount, if (selected) "items is selected all" else "items is unselected all")
    }

    fun getSelectedCount(): Int {
        return items.filter { it.isSelected }.size
    }

    // Returns ids in list order, one for each selected bean.
    fun getSelectedTemplateIds(): List<Int> {
        return items.filter { it.isSelected }.map { it.template_id }
    }

    override fun onBindViewHolder(holder: TemplateViewHolder, position: Int, payloads: MutableList<Any>) {
        // RecyclerView's default for this overload calls the two-argument bind, so the full bind
        // runs before any payload is handled.
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // Several payloads may be merged for one row; each is applied in turn, so the last one
            // decides the checkbox.
            payloads.forEach { payload ->
                if (payload is String) {
                    when (payload) {
                        "items is selected all" -> holder.setSelectedState(true)
                        "items is unselected all" -> holder.setSelectedState(false)
                        "item is isChecked" -> items.getOrNull(holder.adapterPosition)?.apply {
                            holder.setSelectedState(isSelected)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.base_template_item, parent, false)
        return TemplateViewHolder(view)
    }

    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val selectedDrawable: Drawable? by lazy {
            ContextCompat.getDrawable(itemView.context, R.drawable.all_custom_checkbox)
        }

        private val normalDrawable: Drawable? by lazy {
            ContextCompat.getDrawable(itemView.context, R.drawable.all_custom_checkbox_empty)
        }

        val thumbnailView: AppCompatImageView = itemView.id_base_template_item_thumb
        private val titleView: TextView = itemView.id_base_template_item_title
        val moreButton: ImageView = itemView.id_base_template_item_more
        val selectButton: ImageView = itemView.id_base_template_item_select

        // Highlights the first occurrence of the search keyword in the title.
        fun highlightTitle(title: String, search: String) {
            if (title.toLowerCase().contains(search.toLowerCase())) {
                // Finds the index in the lower-cased, trimmed title, and the span covers the
                // trimmed keyword's length: "Lease Form" with "form" gives index 6 and a span from
                // 6 to 10.
                val indexOf = title.toLowerCase().trim().indexOf(search.toLowerCase().trim())
                SpannableString(title.trim()).apply {
                    setSpan(
                            BackgroundColorSpan(ContextCompat.getColor(titleView.context, R.color.colorSearchRelative)),
                            indexOf,
                            indexOf + search.trim().length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(
                            ForegroundColorSpan(ContextCompat.getColor(titleView.context, R.color.colorPrimary)),
                            indexOf,
                            indexOf + search.trim().length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }.let {
                    // Both colour spans cover the same range, so the match shows coloured text on
                    // a highlighted background.
                    titleView.text = it
                }
            } else {
                // With no match, the title is shown plain and untrimmed.
                titleView.text = title
            }
        }

        fun setSelectedState(selected: Boolean) {
            // Each drawable is loaded lazily on first use per holder and reused afterwards.
            selectButton.setImageDrawable(if (selected) selectedDrawable else normalDrawable)
        }

    }

    // NORMAL shows the more button and any other value shows the checkbox; only EDIT makes a row
    // tap toggle selection.
    enum class ManageType {
        NORMAL,
        EDIT
    }
}
