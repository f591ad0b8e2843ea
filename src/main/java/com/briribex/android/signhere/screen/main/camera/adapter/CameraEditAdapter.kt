/*
 * Shows the taken photos as a grid and keeps their order and selection in a private copy of the
 * list. Changes reach that copy only through replacePhotos, selectAll, setSelectionMode and
 * onItemMoved. Taps are not acted on here but posted on the event bus with the tapped position.
 * The getters return new lists that still hold the same PhotosOverrideBean objects, so a later
 * change to a selected flag shows in lists handed out earlier.
 */
package com.briribex.android.signhere.screen.main.camera.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.screen.main.camera.bean.PhotosOverrideBean
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.glide.GlideApp
import java.io.File
import java.util.Collections

/**
 * The grid of taken photos. Outside selection mode a tap opens the photo for cropping
 * ("filter_image_edit_start" with its position); in selection mode a tap toggles it
 * ("all_not_select").
 */
class CameraEditAdapter(photos: List<PhotosOverrideBean>) : RecyclerView.Adapter<CameraEditAdapter.PhotoHolder>() {

    /**
     * Copied from the constructor argument, so later changes to the caller's list do not shift
     * positions the adapter has already reported.
     */
    private val photos: MutableList<PhotosOverrideBean> = photos.toMutableList()
    private var selectionMode = false

    class PhotoHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.camera_edit_item_image)
        val checkView: ImageView = view.findViewById(R.id.camera_edit_item_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoHolder {
        val holder = PhotoHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_camera_edit, parent, false))
        holder.itemView.clickWithTrigger {
            // The position is read at tap time rather than at bind time, because drags and
            // replacements move holders. NO_POSITION means the item is being removed or is not
            // laid out yet.
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return@clickWithTrigger
            if (selectionMode) {
                photos[position].selected = !photos[position].selected
                notifyItemChanged(position)
                // The event is posted after every toggle, whether the photo became selected or
                // unselected.
                EventBusUtils.instance.postEvent("all_not_select", position)
            } else {
                EventBusUtils.instance.postEvent("filter_image_edit_start", position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
        val photo = photos[position]
        GlideApp.with(holder.imageView).load(File(photo.path)).into(holder.imageView)
        holder.checkView.visibility = if (selectionMode) View.VISIBLE else View.GONE
        holder.checkView.setImageResource(if (photo.selected) R.drawable.ic_check_all_selected else R.drawable.ic_check_all_normal)
    }

    override fun getItemCount() = photos.size

    fun getPhotos(): List<PhotosOverrideBean> = photos.toList()

    fun getSelectedPhotos(): List<PhotosOverrideBean> = photos.filter { it.selected }

    fun getUnselectedPhotos(): List<PhotosOverrideBean> = photos.filterNot { it.selected }

    fun replacePhotos(newPhotos: List<PhotosOverrideBean>) {
        val copy = newPhotos.toList()
        photos.clear()
        photos.addAll(copy)
        notifyDataSetChanged()
    }

    fun selectAll(isSelected: Boolean) {
        photos.forEach { it.selected = isSelected }
        notifyDataSetChanged()
    }

    /** Leaving selection mode clears the selection. */
    fun setSelectionMode(isSelectionMode: Boolean) {
        selectionMode = isSelectionMode
        // Clearing on exit means a later return to selection mode starts with nothing checked.
        if (!isSelectionMode) photos.forEach { it.selected = false }
        notifyDataSetChanged()
    }

    /** Keeps the list in the order a drag left on screen. */
    fun onItemMoved(fromPosition: Int, toPosition: Int) {
        // Positions outside the list are ignored rather than thrown on.
        if (fromPosition !in photos.indices || toPosition !in photos.indices) return
        // Moving from 1 to 3 swaps 1 with 2, then 2 with 3, so the photo at 1 ends at 3 and the
        // two between move up by one. Moving from 3 to 1 swaps in the other direction. Nothing is
        // notified here, since the drag has already moved the views.
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) Collections.swap(photos, i, i + 1)
        } else {
            for (i in fromPosition downTo toPosition + 1) Collections.swap(photos, i, i - 1)
        }
    }
}
