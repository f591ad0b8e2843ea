/*
 * Draws a task's signers as a horizontal chain: each signer has an avatar, a name and a status
 * label, with connector lines to its neighbours. updateFromTask replaces the signer list and the
 * has_order flag, which every holder reads during binding. Then it redraws all items. bind sets
 * the name, avatar and status, then the line visibility and colours. The lines depend on the
 * neighbouring signer's action_type, which is looked up by adapterPosition. The action types
 * "done" and "send" count as completed for both line rules.
 */
package com.briribex.android.signhere.screen.main.fragment.inbox.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.signature.ObjectKey
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.responses.SignerBean
import com.briribex.android.signhere.utils.extension.colorByResId
import com.briribex.android.signhere.utils.glide.GlideApp

import de.hdodenhof.circleimageview.CircleImageView

class InboxThumbHeadsAdapter : RecyclerView.Adapter<InboxThumbHeadsAdapter.ViewHolder>() {
    /**
     * Replaced as a whole by updateFromTask, never edited in place.
     */
    private var signers = listOf<SignerBean>()
    /**
     * When true, every connector inside the chain is drawn, and its colour shows progress. When
     * false, lines appear only next to completed signers.
     */
    private var hasOrder = false

    @SuppressLint("NotifyDataSetChanged")
    fun updateFromTask(signTaskBean: SignTaskBean) {
        signers = signTaskBean.detail ?: listOf()
        hasOrder = signTaskBean.has_order
        // The whole list and the ordering flag change at once, so a full refresh is used in place
        // of per-item notifications.
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val leftLine = itemView.findViewById<View>(R.id.id_left_line)
        private val rightLine = itemView.findViewById<View>(R.id.id_right_line)
        private val statusText = itemView.findViewById<AppCompatTextView>(R.id.id_head_status_tv)
        private val headImage = itemView.findViewById<CircleImageView>(R.id.id_head_img)
        private val nameText = itemView.findViewById<AppCompatTextView>(R.id.id_head_name)!!
        private val context = itemView.context

        private fun SignerBean.isCompletedAction(): Boolean {
            val type = action_type
            return (type == "done" || type == "send")
        }

        private fun isPreviousCompleted(): Boolean {
            // The first signer has no predecessor. An adapterPosition of -1 (no position) also
            // returns false here.
            if (adapterPosition < 1) return false
            return (signers.getOrNull(adapterPosition - 1)?.isCompletedAction()
                ?: false)
        }

        private fun updateLines(bean: SignerBean) {
            // Example without order, signers [done, processing, pending]: 0 shows only its right
            // line, 1 shows only its left line (its predecessor is done), and 2 shows neither. So
            // only the link between 0 and 1 is drawn. The first item never has a left line and the
            // last never has a right line.
            val isLeftLineVisible = adapterPosition != 0 &&
                    (hasOrder || bean.isCompletedAction() || isPreviousCompleted())
            val isRightLineVisible = adapterPosition != itemCount - 1 &&
                    (bean.isCompletedAction() || hasOrder)
            // INVISIBLE instead of GONE keeps each line's space, so avatars stay aligned whether
            // or not lines show.
            leftLine.visibility = if (isLeftLineVisible) View.VISIBLE else View.INVISIBLE
            rightLine.visibility = if (isRightLineVisible) View.VISIBLE else View.INVISIBLE
        }

        private fun updateLineColors(bean: SignerBean) {
            // Ordered example, signers [done, processing, pending]: item 0 gets both lines
            // white_two. Item 1 gets a white_two left line (its predecessor is done) and an unused
            // right line. Item 2 gets both lines unused. Unordered signers always get white_two,
            // because only lines next to completed signers are visible.
            if (hasOrder && bean.isCompletedAction().not()) {
                leftLine.setBackgroundColor(context.colorByResId(if (isPreviousCompleted()) {
                        R.color.white_two_color
                    } else {
                        R.color.unused_color
                    }))

                rightLine.setBackgroundColor(context.colorByResId(R.color.unused_color))
            } else {
                leftLine.setBackgroundColor(context.colorByResId(R.color.white_two_color))

                rightLine.setBackgroundColor(context.colorByResId(R.color.white_two_color))
            }
        }

        private fun loadIcon(bean: SignerBean?) {
            // Posting waits for the view's next message-queue turn, typically after layout, so the
            // size used in the cache signature is less likely to be 0×0.
            headImage.post {
                val url = bean?.icon_info?.icon_url?.url100
                if (url == null) {
                    // Clearing cancels a pending load from this recycled view's earlier signer
                    // before the default guest icon is set.
                    GlideApp.with(headImage).clear(headImage)
                    headImage.setImageResource(R.drawable.default_icon_guest)
                } else {
                    GlideApp.with(headImage)
                        .asBitmap().load(url)
                        .signature(ObjectKey(url + " ${headImage.measuredWidth} ${headImage.measuredHeight}"))
                        .placeholder(R.drawable.default_icon_guest)
                        .error(R.drawable.default_icon_guest)
                        .into(headImage)
                }
            }
        }

        private fun bindName(bean: SignerBean) {
            nameText.text = bean.getNameOrEmail()
            // The signer flagged isMe gets its own name colour, so the current user stands out in
            // the chain.
            nameText.setTextColor(nameText.colorByResId(if (bean.isMe) {
                    R.color.greyish_brown_three_color
                } else {
                    R.color.grey_blue_color
                }))
        }

        private fun bindStatus(actionType: String) {
            // Any action type besides the three listed, including the empty string, falls back to
            // the pending label and colour.
            val (statusRes, statusColorRes) = when (actionType) {
                "processing" -> R.string.inbox_statusForSign to R.color.brownish_grey_color
                "send" -> R.string.inbox_statusForSend to R.color.greyish_brown_three_color
                "done" -> R.string.inbox_statusForComplete to R.color.grey_blue_two_color
                else -> R.string.inbox_statusForPending to R.color.muddy_green_color
            }
            statusText.setText(statusRes)
            statusText.setTextColor(statusText.colorByResId(statusColorRes))
        }

        fun bind(signerBean: SignerBean) {
            bindName(signerBean)
            loadIcon(signerBean)
            // A null action_type is passed as an empty string, which bindStatus shows as pending.
            bindStatus(signerBean.action_type ?: "")
            // Visibility is set before colour. The two steps are independent, but both read
            // hasOrder and the neighbouring signers at the current adapterPosition.
            updateLines(signerBean)
            updateLineColors(signerBean)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getOrNull makes a missing position bind nothing, so the item keeps its previous content.
        signers.getOrNull(holder.adapterPosition)?.let { holder.bind(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_inbox_thumb_head, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return signers.size
    }
}
