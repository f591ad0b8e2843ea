/*
 * Turns a list of sign tasks into rows of the inbox list, one row per task. onCreateViewHolder
 * inflates a row, and onBindViewHolder fills in the file name, a line naming the first signer's
 * email, an expiration badge and, for guest tasks only, the avatar of the last signer.
 * getItemCount reads signTasks, which callers may replace at any time. After replacing it, they
 * must notify the adapter before RecyclerView sees the new size. The holder exposes moreButton,
 * but nothing in this adapter attaches a listener to it.
 */
package com.briribex.android.signhere.screen.main.fragment.inbox.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.card.MaterialCardView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.utils.DeadlineUtils
import com.briribex.android.signhere.utils.glide.GlideApp

import de.hdodenhof.circleimageview.CircleImageView

class InboxListAdapter(dataBeanList: List<SignTaskBean> = listOf()) : RecyclerView.Adapter<InboxListAdapter.InboxViewHolder>() {
    /**
     * Public and reassignable. Each bind and count reads whatever list is assigned at that moment,
     * and nothing here copies it.
     */
    var signTasks = dataBeanList

    /**
     * inbox viewholder
     */
    inner class InboxViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The non-null assertions make a layout that lacks one of these ids fail as soon as the
         * holder is built, not later during a bind.
         */
        private val cardStatus = itemView.findViewById<MaterialCardView>(R.id.id_inbox_circle_status_mc)!!
        private val statusText = itemView.findViewById<TextView>(R.id.id_inbox_circle_status_tv)!!
        val moreButton = itemView.findViewById<ImageView>(R.id.id_list_more)!!
        val fileName = itemView.findViewById<TextView>(R.id.id_list_filename)!!
        val contentText = itemView.findViewById<TextView>(R.id.id_list_content)!!
        val headImage = itemView.findViewById<CircleImageView>(R.id.id_head_img)!!

        @SuppressLint("SetTextI18n")
        fun bindExpiration(signTaskBean: SignTaskBean) {
            cardStatus.apply {
                if (signTaskBean.isNotSetExpired) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    setCardBackgroundColor(DeadlineUtils.getExpiresColor(context, signTaskBean.expires_in_days ?: 0))
                }
            }
            statusText.apply {
                if (signTaskBean.isNotSetExpired) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    text = DeadlineUtils.getExpiresText(context, signTaskBean.expires_in_days ?: 0, false)
                    setTextColor(DeadlineUtils.getExpiresColor(context, signTaskBean.expires_in_days ?: 0))
                }
            }
        }
    }

    override fun onBindViewHolder(holder: InboxViewHolder, position: Int) {
        // Reads holder.adapterPosition instead of the position argument. getOrNull makes an index
        // outside the list (such as RecyclerView's -1 for no position) bind nothing, so the row
        // keeps whatever it last showed.
        signTasks.getOrNull(holder.adapterPosition)?.let { bean ->
            holder.fileName.text = bean.file_name
            holder.bindExpiration(bean)

            holder.contentText.apply {
                // Drafts hide the pending line. Every other task shows it, and every branch sets
                // visibility, so a recycled row never keeps the previous task's state.
                if (bean.isDraft) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    // Uses the email of the first detail entry. A null or empty detail list, or a
                    // null email, puts an empty string into the format string.
                    text = context.getString(R.string.inbox_PendingSBsign, bean.detail?.getOrNull(0)?.email ?: "")
                }
            }

            holder.headImage.apply {
                if (bean.isGuestTask) {
                    visibility = View.VISIBLE
                    // The guest is the last signer of the task
                    val signer = bean.detail?.getOrNull((bean.detail?.size ?: 0) - 1)
                    val url = signer?.icon_info?.icon_url?.url100
                    if (url == null) {
                        // Clearing the view's pending Glide request first stops a late load,
                        // started for a recycled row's earlier task, from replacing the default
                        // icon.
                        GlideApp.with(this).clear(this)
                        setImageResource(R.drawable.default_icon_guest)
                    } else {
                        // The cache signature combines the URL with the view's measured size at
                        // bind time. The same URL at a different size (or at 0×0 before the first
                        // layout) gets its own cache entry.
                        GlideApp.with(this)
                            .asBitmap()
                            .load(url)
                            .signature(ObjectKey("$url ${this.measuredWidth} ${this.measuredHeight}"))
                            .placeholder(R.drawable.default_icon_guest)
                            .error(R.drawable.default_icon_guest)
                            .into(this)
                    }
                } else {
                    visibility = View.GONE
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InboxViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_inbox_list, parent, false)
        return InboxViewHolder(view)
    }

    override fun getItemCount(): Int {
        return signTasks.size
    }
}
