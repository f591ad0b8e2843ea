/*
 * Backs a single-choice list in which each row shows a title, an optional subtitle and a checked
 * or unchecked box, and tapping a row moves the check there. The chosen index lives in
 * selectedPosition. updateData replaces the rows, selection and callback together and rebinds
 * every row, while a row click rebinds only the old and new rows and reports the new index.
 */
package com.briribex.android.signhere.widget.radiobuttonlist

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger

class RadioButtonListAdapter(
    private val context: Context
) : RecyclerView.Adapter<RadioButtonListAdapter.RadioButtonListHolder>() {

    private var previousPosition = 0
    var selectedPosition = 0
    var onItemSelected: ((Int) -> Unit)? = null
        private set
    /**
     * Both drawables are loaded once at construction and shared by every row.
     */
    private val selectedDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_checkbox_selected)
    private val unselectedDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_checkbox_normal)
    private val items: MutableList<RadioButtonListItem> = mutableListOf()

    /**
     * Throws IndexOutOfBoundsException when the list is empty or selectedPosition is past its end.
     */
    val selectedItem: RadioButtonListItem
        get() = items[selectedPosition]

    class RadioButtonListHolder(val contentView: View) : RecyclerView.ViewHolder(contentView) {
        val checkImage: AppCompatImageView = contentView.findViewById(R.id.id_radio_button_check)
        val titleText: AppCompatTextView = contentView.findViewById(R.id.id_radio_button_title)
        val subtitleText: AppCompatTextView = contentView.findViewById(R.id.id_radio_button_subtitle)
    }

    override fun onBindViewHolder(holder: RadioButtonListHolder, position: Int) {
        val position = holder.adapterPosition

        holder.checkImage.setImageDrawable(
            if (position == selectedPosition) selectedDrawable else unselectedDrawable
        )
        holder.titleText.text = items[position].title
        // A null or empty subtitle hides the line; visibility is set in both branches because a
        // recycled holder keeps whatever the last row it showed left there.
        if (TextUtils.isEmpty(items[position].subtitle)) {
            holder.subtitleText.visibility = View.GONE
        } else {
            holder.subtitleText.visibility = View.VISIBLE
            holder.subtitleText.text = items[position].subtitle
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RadioButtonListHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_list_radio_button, parent, false)

        val holder = RadioButtonListHolder(view).apply {
            contentView.withTrigger().clickWithTrigger {
                // Example: with row 2 checked, tapping row 5 sets previousPosition to 2 and
                // selectedPosition to 5, rebinds rows 5 and 2 so the check moves, then reports 5.
                // Tapping the row already checked rebinds it twice and still reports it.
                previousPosition = selectedPosition
                selectedPosition = adapterPosition
                notifyItemChanged(selectedPosition)
                notifyItemChanged(previousPosition)
                onItemSelected?.invoke(selectedPosition)
            }
        }
        return holder
    }

    fun updateData(data: List<RadioButtonListItem>, position: Int, listener: ((Int) -> Unit)?) {
        items.clear()
        items.addAll(data)
        selectedPosition = position
        // The only place onItemSelected is assigned, since its setter is private.
        onItemSelected = listener
        notifyDataSetChanged()
    }
}
