/*
 * Turns sign tasks into thumbnail cards showing a preview image, the file name, an expiration
 * badge and a bottom strip with the task's signers. Each holder builds its own
 * InboxThumbHeadsAdapter inside a horizontal RecyclerView once, in init. bind then resets the
 * status views, decides whether the bottom strip is shown, and reloads the thumbnail through
 * BitmapUtil. When the strip is shown, setBottomVisible reads the task again from signTasks by
 * adapterPosition and hands it to the heads adapter. It does not reuse the bean passed to bind.
 */
package com.briribex.android.signhere.screen.main.fragment.inbox.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.android.signhere.utils.DeadlineUtils
import com.briribex.android.signhere.widget.StartSnapHelper

class InboxThumbAdapter(dataBeanList: List<SignTaskBean> = listOf()) : RecyclerView.Adapter<InboxThumbAdapter.InboxViewHolder>() {
    /**
     * Public and reassignable. Both onBindViewHolder and setBottomVisible index into whatever list
     * is current.
     */
    var signTasks = dataBeanList

    /**
     * inbox viewholder
     */
    inner class InboxViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val context: Context = itemView.context
        private val thumb = itemView.findViewById<AppCompatImageView>(R.id.id_file_thumb)
        private val thumbStatus = itemView.findViewById<AppCompatImageView>(R.id.id_file_thumb_status)
        private val fileName = itemView.findViewById<TextView>(R.id.id_filename)
        private val statusCard = itemView.findViewById<MaterialCardView>(R.id.id_inbox_circle_status_mc)
        private val statusText = itemView.findViewById<TextView>(R.id.id_inbox_circle_status_tv)
        val moreButton = itemView.findViewById<AppCompatImageView>(R.id.id_list_more)!!
        private val bottomGroup = itemView.findViewById<Group>(R.id.id_bottom_group)
        /**
         * Lazy, but first touched in init, so each holder creates its heads adapter when it is
         * constructed.
         */
        private val headsAdapter by lazy { InboxThumbHeadsAdapter() }

        init {
            // Runs once per holder. Later binds only swap the data in headsAdapter, never the
            // layout manager or snap helper.
            itemView.findViewById<RecyclerView>(R.id.id_heads_recyclers).apply {
                // Tells the nested RecyclerView that adapter changes do not alter its own size, so
                // it skips re-measuring itself on updates.
                setHasFixedSize(true)
                val snapHelper = StartSnapHelper()
                snapHelper.attachToRecyclerView(this)
                layoutManager = LinearLayoutManager(context).apply {
                    orientation = LinearLayoutManager.HORIZONTAL
                }

                adapter = headsAdapter
            }
        }

        @SuppressLint("SetTextI18n")
        private fun bindThumbStatus(signTaskBean: SignTaskBean) {
            // Resets alpha and hides thumbStatus on every bind. A recycled card that showed an
            // expired task is not left dimmed for a task without an expiration.
            thumb.alpha = 1f
            thumbStatus.visibility = View.GONE
            if (signTaskBean.isNotSetExpired) {
                statusCard.visibility = View.GONE
                statusText.visibility = View.GONE
            } else {
                // Expired tasks show the thumbnail at 60% opacity. Tasks that have an expiration
                // but are not yet expired stay fully opaque.
                thumb.alpha = if (signTaskBean.isExpired) 0.6f else 1f
                statusCard.apply {
                    visibility = View.VISIBLE
                    setCardBackgroundColor(DeadlineUtils.getExpiresColor(this@InboxViewHolder.context, signTaskBean.expires_in_days ?: 0))
                }
                statusText.apply {
                    visibility = View.VISIBLE
                    text = DeadlineUtils.getExpiresText(this@InboxViewHolder.context, signTaskBean.expires_in_days ?: 0, false)
                    setTextColor(DeadlineUtils.getExpiresColor(this@InboxViewHolder.context, signTaskBean.expires_in_days ?: 0))
                }
            }
        }

        private fun setBottomVisible(visible: Boolean) {
            bottomGroup.visibility = if (visible) View.VISIBLE else View.GONE
            // Without the bottom group the thumb is constrained to the parent's bottom
            (thumb.layoutParams as ConstraintLayout.LayoutParams?)?.apply {
                bottomToBottom = if (visible) ConstraintSet.UNSET else ConstraintSet.PARENT_ID
            }

            if (visible) {
                // The heads adapter is refreshed only when the strip is shown. A hidden strip
                // keeps the previous signers, but they are not visible. getOrNull skips the
                // refresh when adapterPosition falls outside the list.
                signTasks.getOrNull(adapterPosition)?.let { headsAdapter.updateFromTask(it) }
            }
        }

        fun bind(signTaskBean: SignTaskBean) {
            bindThumbStatus(signTaskBean)

            fileName.text = signTaskBean.file_name
            // The strip shows only for tasks that are not sign-and-send, not drafts, and have at
            // least one detail entry. For example, a draft with two signers has no strip.
            val isOrderingNotInitiateVisible = signTaskBean.is_sign_and_send.not()
                    && signTaskBean.isDraft.not()
                    && signTaskBean.detail.isNullOrEmpty().not()
            setBottomVisible(isOrderingNotInitiateVisible)

            BitmapUtil.loadTaskThumbnail(signTaskBean, thumb)
        }
    }

    override fun onBindViewHolder(holder: InboxViewHolder, position: Int) {
        // Indexes the list directly, so holder.adapterPosition must be a valid index into
        // signTasks when this runs.
        holder.bind(signTasks[holder.adapterPosition])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InboxViewHolder {
        // attachToRoot is false because RecyclerView attaches the card itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_inbox_thumb, parent, false)
        return InboxViewHolder(view)
    }

    override fun getItemCount(): Int {
        return signTasks.size
    }
}
