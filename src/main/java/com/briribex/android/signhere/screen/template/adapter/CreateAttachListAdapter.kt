/*
 * Keeps an editable list of attachment entries for a RecyclerView, each row showing a name and a
 * force switch. Entries arrive in bulk from server responses through addAttachments, or one at a
 * time through addAttach. renameItem and setItemForce change one entry in place and redraw only
 * that row. Deletion starts from the row's swipe menu and goes through removeItem, which refreshes
 * the list and then calls removeListener. The public attachList is the one store that both the
 * adapter callbacks and outside callers read and change.
 */
package com.briribex.android.signhere.screen.template.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.responses.ReceiveAttach
import com.briribex.android.signhere.screen.template.model.AttachBean
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.widget.SwipeMenuLayout

/**
 * removeListener is optional and is called only after an entry has actually been removed, so the
 * caller can react to the list getting shorter.
 */
class CreateAttachListAdapter(var removeListener: (() -> Unit)? = null) : RecyclerView.Adapter<CreateAttachListAdapter.CreateAttachViewHolder>() {

    val attachList: MutableList<AttachBean> = mutableListOf()

    private fun removeItem(index: Int) {
        // getOrNull guards against a stale or NO_POSITION (-1) adapterPosition, such as a click
        // that lands while the row is detached. Such an index removes nothing and skips the
        // listener.
        if (attachList.getOrNull(index) != null) {
            attachList.removeAt(index)
            notifyDataSetChanged()
            removeListener?.invoke()
        }
    }

    fun addAttachments(datas: List<ReceiveAttach>) {
        if (datas.isNotEmpty()) {
            // Each bean's first value is its index within this batch, counted from 0 for datas[0].
            datas.forEachIndexed { index, attach ->
                attachList.add(AttachBean(index, attach.file_name, attach.force))
            }
            notifyDataSetChanged()
        }
    }

    fun addAttach(name: String) {
        // Adding at size keeps the bean's first value equal to its row. With 3 entries, the new
        // bean gets 3 and row 3 is inserted.
        attachList.add(attachList.size, AttachBean(attachList.size, name, false))
        notifyItemInserted(attachList.size - 1)
    }

    fun renameItem(name: String, index: Int) {
        // The index must be in range, or the list access throws IndexOutOfBoundsException. The
        // same holds for setItemForce.
        attachList[index].name = name
        notifyItemChanged(index)
    }

    fun setItemForce(force: Boolean, index: Int) {
        attachList[index].force = force
        notifyItemChanged(index)
    }

    override fun getItemCount() = attachList.size

    override fun onBindViewHolder(holder: CreateAttachViewHolder, position: Int) {
        // Binds from holder.adapterPosition rather than position. If that index falls outside the
        // list, getOrNull skips binding.
        attachList.getOrNull(holder.adapterPosition)?.let { data ->
            holder.nameView.text = data.name
            holder.forceSwitch.isChecked = data.force
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreateAttachViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(2131493048, parent, false)
        return CreateAttachViewHolder(view)
    }

    inner class CreateAttachViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val swipeMenu: SwipeMenuLayout = itemView.findViewById(R.id.id_create_attach_item_swipe)
        val forceSwitch: Switch = itemView.findViewById(R.id.id_create_attach_item_force)
        val attachLayout: RelativeLayout = itemView.findViewById(R.id.id_create_attach_item_attach)
        val nameView: TextView = itemView.findViewById(R.id.id_create_attach_item_name)
        val dragView: ImageView = itemView.findViewById(R.id.id_create_attach_item_drag)
        private val deleteButton: ImageButton = itemView.findViewById(R.id.id_swipeMenu_attach_delete)

        init {
            // Close the swipe menu, then drop the item at this holder's position
            deleteButton.withTrigger().clickWithTrigger {
                swipeMenu.closeMenu()
                removeItem(adapterPosition)
            }
        }
    }
}
