/*
 * Shows a vertical timeline of sign tasks in a RecyclerView. Each row carries a date, a time, a
 * status badge, an action label and a PDF thumbnail. TimeLineAdapter keeps a mutable list that
 * updateList replaces through a DiffUtil pass, and binds each row through its inner ViewHolder
 * helpers. Row clicks fetch the full task over the network before opening the reader or the
 * details screen. For deleted rows the clicks instead open a dialog that hides all deleted tasks,
 * saving that choice in SpUtils and announcing it on the event bus.
 */
package com.briribex.android.signhere.screen.main.fragment.timeline.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.net.https.HttpInboxData
import com.briribex.android.signhere.net.responses.TimeInfoDataBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.main.MoreInformationActivity
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.utils.BitmapUtil
import com.briribex.android.signhere.utils.DateUtils
import com.briribex.android.signhere.utils.DeadlineUtils
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.colorByResId
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import kotlinx.coroutines.rx2.awaitFirst
import java.util.Locale

/**
 * beanList is held by reference and changed in place by updateList, so the caller's list and the
 * adapter's list stay the same object. The owner's lifecycleScope runs click coroutines, and fm
 * hosts the progress indicator and warning dialogs.
 */
class TimeLineAdapter(
    val owner: LifecycleOwner,
    val fm: FragmentManager,
    val beanList: MutableList<TimeInfoDataBean>
) : RecyclerView.Adapter<TimeLineAdapter.ViewHolder>() {

    /**
     * Returns null instead of throwing for a position outside the list, so callers such as
     * bindTime can ask for a neighbour without a bounds check.
     */
    fun getItem(position: Int): TimeInfoDataBean? {
        return beanList.getOrNull(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.timeline_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Binding reads the item at adapterPosition rather than the position argument; if getItem
     * returns null, the row is left as it was.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        getItem(holder.adapterPosition)?.run {
            holder.fileNameView.text = file_name
            // The connecting line is hidden above the first row and below the last one, using
            // INVISIBLE so the row keeps its height; with itemCount 3, row 0 has no top line and
            // row 2 has no bottom line.
            holder.setTopLineVisible(holder.adapterPosition != 0)
            holder.setBottomLineVisible(holder.adapterPosition != itemCount - 1)
            holder.bindStatus(this)
            val context = holder.itemView.context
            holder.bindCardStyle(context, this)
            val actionName = action_name ?: ""
            val role = role ?: ""
            holder.bindActionText(context, actionName, role)
            // The position is passed so bindTime can compare this row's day with the row above.
            holder.bindTime(created_at, holder.adapterPosition)
            // A deleted row's more button opens the hide-deleted dialog, and the row itself takes
            // no click; listeners are set on both branches because holders are recycled between
            // deleted and live rows.
            if (task_deleted) {
                holder.onDelete(holder.moreButton)
                //  排除不用點的區域
                holder.itemView.setOnClickListener(null)
            } else {
                // On live rows the whole row opens the task in the PDF reader (isMoreClick false)
                // and the more button opens the details screen (isMoreClick true).
                holder.onMoreClick(holder.itemView, this, false)
                holder.onMoreClick(holder.moreButton, this, true)
            }
            // The completed thumbnail is used for finished tasks and the original one otherwise,
            // in both cases the cover_275 size.
            try {
                var url: String? = null
                if (isCompleted) {
                    thumbnail?.completed?.let { bean ->
                        url = bean.cover_275
                    }
                } else {
                    thumbnail?.original?.let { bean ->
                        url = bean.cover_275
                    }
                }
                // A missing or empty URL, and any exception while choosing or loading, falls back
                // to the same placeholder drawable.
                if (url.isNullOrEmpty()) {
                    holder.thumbView.setImageResource(R.drawable.bg_fackcamera_black)
                } else {
                    // The key joins URL, task id and file status with underscores, for example
                    // "u_12_done" for URL "u", id 12 and status "done", so a change of status
                    // gives a different key even when the URL is unchanged.
                    with(BitmapUtil) { holder.thumbView.onLoadPDFThumb(url!!, String.format(Locale.US, "%s_%s_%s", url, sign_task_id, file_status)) }
                }
            } catch (e: Exception) {
                holder.thumbView.setImageResource(R.drawable.bg_fackcamera_black)
            }
        }
    }

    override fun getItemCount(): Int = beanList.size

    /**
     * The diff is computed against the old beanList, so the list must not be replaced until
     * dispatchUpdatesTo has run; only then is it cleared and refilled with newList. The true
     * argument turns on move detection.
     */
    fun updateList(items: List<TimeInfoDataBean>) {
        // Deleted tasks are left out once the user has chosen to hide them.
        val newList = if (SpUtils.instance.isHideDeleteTask()) items.filterNot { it.task_deleted } else items
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return beanList.size
            }

            override fun getNewListSize(): Int {
                return newList.size
            }

            // Rows count as the same item only when the beans are equal under their equals method.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return beanList[oldItemPosition] == newList[newItemPosition]
            }

            // Contents count as unchanged only when the id, action, file status, role, deleted
            // flag and expired flag all match; other fields, such as the thumbnail or created_at,
            // do not cause a rebind here.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                if (oldItemPosition == oldItemPosition - 1) {
                    return false
                }
                val bean = beanList[oldItemPosition]
                val newData = newList[newItemPosition]
                return bean.sign_task_id == newData.sign_task_id
                        && TextUtils.equals(bean.action_name, newData.action_name)
                        && TextUtils.equals(bean.file_status, newData.file_status)
                        && TextUtils.equals(bean.role, newData.role)
                        && bean.task_deleted == newData.task_deleted
                        && bean.task_expired == newData.task_expired
            }
        }, true).dispatchUpdatesTo(this)
        beanList.clear()
        beanList.addAll(newList)
    }

    /**
     * Inner, so it can reach the adapter's fm, owner and getItem. All child views are looked up
     * once per holder and reused on every bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val dateView: TextView = itemView.findViewById(R.id.id_timeline_date)

        init {
            //  只查找時間軸線條容器，不保留引用
            val lineView: RelativeLayout = itemView.findViewById(R.id.id_timeline_line_ll)
        }

        private val circleView: MaterialCardView = itemView.findViewById(R.id.id_timeline_mb_circle)
        private val fileStatusView: TextView = itemView.findViewById(R.id.id_timeline_file_status)
        val thumbView: AppCompatImageView = itemView.findViewById(R.id.id_timeline_thumb)
        private val thumbStatusView: AppCompatImageView =
            itemView.findViewById(R.id.id_timeline_thumb_status)
        val moreButton: ImageView = itemView.findViewById(R.id.id_timeline_more)
        val fileNameView: TextView = itemView.findViewById(R.id.id_timeline_item_file_name)
        private val itemStatusView: TextView = itemView.findViewById(R.id.id_timeline_item_status)
        private val timeView: TextView = itemView.findViewById(R.id.id_timeline_item_time)
        private val deleteOrExpiredView: TextView =
            itemView.findViewById(R.id.id_timeline_delete_or_expired)
        private val topLineView: View = itemView.findViewById(R.id.id_timeline_line_top)
        private val bottomLineView: View = itemView.findViewById(R.id.id_timeline_bottom)

        fun setBottomLineVisible(visible: Boolean) {
            bottomLineView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }

        fun setTopLineVisible(visible: Boolean) {
            topLineView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }

        /**
         * Attaches a throttled click to v. It is shared by the more button, the recover label and
         * the status icon of deleted rows. Confirming the dialog logs an analytics event, stores
         * the hide flag and posts two bus events; cancelling changes nothing.
         */
        fun onDelete(v: View) {
            v.withTrigger().clickWithTrigger {
                WarnDialogFragment.showWarning(
                    title = it.context.getString(R.string.deleted),
                    manager = fm,
                    msg = it.context.getString(R.string.dialog_content_hide_delete_tip),
                    positive = it.context.getString(R.string.ok),
                    negative = it.context.getString(R.string.cancel),
                    callback = {
                        if (it) {
                            FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.hideDeleteTaskEvents())
                            // The flag is saved before the events are posted, so listeners that
                            // call updateList will already filter deleted tasks.
                            SpUtils.instance.setHideDeleteTask(true)
                            EventBusUtils.instance.postEvent("hide_delete_task", "")
                            EventBusUtils.instance.postEvent("hide_delete_task_reset_tip", "")
                        }
                    })
            }
        }

        /**
         * Only registers a throttled listener; the network call happens later, when the view is
         * clicked. It shows a blocking progress indicator, logs a more or less analytics event,
         * fetches the task by sign_task_id converted to Int, and waits for the first emission. On
         * error the progress is stopped and the error is shown.
         */
        @Synchronized
        fun onMoreClick(view: View, bean: TimeInfoDataBean, isMoreClick: Boolean) {
            view.withTrigger().clickWithTrigger { v ->
                owner.lifecycleScope.launchWithLog(
                    onExecute = {
                        fm.showProgress(v.context.getString(R.string.loading), false)
                        FirebaseEventUtils.instance.logAnalyticsEvent(
                            if (isMoreClick) FirebaseEventNames.moreClickEvents() else FirebaseEventNames.lessClickEvents()
                        )
                        HttpInboxData.getSignTask(bean.sign_task_id.toInt()).awaitFirst().run {
                            // Progress is stopped before navigating so it does not stay over the
                            // next screen.
                            fm.stopProgress()
                            if (isMoreClick) {
                                MoreInformationActivity.onToPage(v.context, this)
                            } else {
                                // The reader gets false as its third argument only when the
                                // fetched task is both completed and sign-and-send; every other
                                // case passes true.
                                var nowSign = this.isCompleted && this.is_sign_and_send
                                PDFOpenManager.getInstance().openTask(
                                    v.context,
                                    this,
                                    !nowSign
                                )

                            }
                        }
                    },
                    onError = { e ->
                        fm.stopProgress()
                        ApiException.showError(e)
                    }
                )
            }
        }

        /**
         * Each branch sets visibility, listener, icon and alpha, because a recycled holder may
         * still carry another state. Deleted takes priority over expired: deleted rows are dimmed
         * to 0.4, expired rows to 0.6 and others to 1.
         */
        fun bindStatus(bean: TimeInfoDataBean) {
            if (bean.task_deleted) {
                deleteOrExpiredView.visibility = View.VISIBLE
                deleteOrExpiredView.setText(R.string.recover)
                deleteOrExpiredView.setTextColor(
                    ContextCompat.getColor(deleteOrExpiredView.context, R.color.colorPrimaryGreen)
                )
                thumbStatusView.visibility = View.VISIBLE
                thumbStatusView.setImageResource(R.drawable.ic_delete_dark)
                thumbView.alpha = 0.4F
                // The recover label and the delete icon both open the same hide-deleted dialog as
                // the more button.
                onDelete(deleteOrExpiredView)
                onDelete(thumbStatusView)
            } else if (bean.task_expired) {
                // Expired rows always pass a fixed -1 to DeadlineUtils for both the text and the
                // colour.
                deleteOrExpiredView.visibility = View.VISIBLE
                deleteOrExpiredView.text = DeadlineUtils.getExpiresText(
                    deleteOrExpiredView.context,
                    -1,
                    false
                )
                deleteOrExpiredView.setTextColor(
                    DeadlineUtils.getExpiresColor(
                        deleteOrExpiredView.context,
                        -1
                    )
                )
                deleteOrExpiredView.setOnClickListener(null)
                thumbStatusView.visibility = View.GONE
                thumbStatusView.setOnClickListener(null)
                thumbStatusView.setImageResource(R.drawable.ic_clock)
                thumbView.alpha = 0.6F
            } else {
                deleteOrExpiredView.visibility = View.GONE
                deleteOrExpiredView.setOnClickListener(null)
                thumbStatusView.visibility = View.GONE
                thumbStatusView.setOnClickListener(null)
                thumbStatusView.setImageBitmap(null)
                thumbView.alpha = 1F
            }
        }

        /**
         * The three known actions use localized templates that take the role. Any other action
         * falls back to the role followed by the raw action name, so role "owner" with action
         * "viewed" shows "owner viewed".
         */
        fun bindActionText(context: Context, actionName: String, role: String) {
            when (actionName) {
                "created" -> {
                    itemStatusView.text =
                        String.format(context.getString(R.string.sigature_draft_by), role)
                }
                "sent" -> {
                    itemStatusView.text =
                        String.format(context.getString(R.string.sigature_send_by), role)
                }
                "signed" -> {
                    itemStatusView.text =
                        String.format(context.getString(R.string.sigature_sign_by), role)
                }
                else -> {
                    itemStatusView.text = String.format("%s %s", role, actionName)
                }
            }
        }

        /**
         * The checks run in order: draft, then completed, then waiting for me, and anything else
         * counts as waiting for others. A bean that is both draft and completed shows as draft.
         * The circle and the label always share one colour.
         */
        fun bindCardStyle(context: Context, bean: TimeInfoDataBean) {
            if (bean.isDraft) {
                circleView.setCardBackgroundColor(context.colorByResId(R.color.warningColor))
                fileStatusView.setTextColor(context.colorByResId(R.color.warningColor))
                fileStatusView.setText(R.string.draft)
            } else if (bean.isCompleted) {
                circleView.setCardBackgroundColor(context.colorByResId(R.color.colorCompleted))
                fileStatusView.setTextColor(context.colorByResId(R.color.colorCompleted))
                fileStatusView.setText(R.string.completed)
            } else if (bean.isWaitingForMe) {
                circleView.setCardBackgroundColor(context.colorByResId(R.color.color_5FB3AE))
                fileStatusView.setTextColor(context.colorByResId(R.color.color_5FB3AE))
                fileStatusView.setText(R.string.wait_for_me)
            } else {
                circleView.setCardBackgroundColor(context.colorByResId(R.color.color_AC91C9))
                fileStatusView.setTextColor(context.colorByResId(R.color.color_AC91C9))
                fileStatusView.setText(R.string.wait_for_others)
            }
        }

        /**
         * created_at is in seconds and becomes milliseconds by multiplying by 1000, so 1700000000
         * becomes 1700000000000.
         */
        fun bindTime(createdAt: Long, position: Int) {
            val millis = createdAt * 1000
            val startDate = DateUtils.getFormatDateString(millis, "MM-dd")
            dateView.text = startDate
            timeView.text = DateUtils.getFormatDateString(millis, "HH:mm")
            // The date shows only on the first row of each day. If the row above formats to the
            // same MM-dd, the date is made INVISIBLE, which keeps the column aligned. A missing
            // previous item counts as time 0, so the date shows unless this row is on that same
            // day.
            if (position != 0) {
                val lastEndDate = (getItem(position - 1)?.created_at ?: 0L) * 1000
                dateView.visibility =
                    if (startDate == DateUtils.getFormatDateString(lastEndDate, "MM-dd")) View.INVISIBLE else View.VISIBLE
            } else {
                dateView.visibility = View.VISIBLE
            }
        }
    }
}
