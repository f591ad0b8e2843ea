/*
 * Lists the audit trail of one task. It reads the shared timeline through HttpTimelinePagingTask
 * and keeps only the entries whose sign_task_id matches the task held by MoreInformationActivity.
 * The fragment must sit in a MoreInformationActivity, because onViewCreated casts mActivity to it.
 * Without a task id the list stays empty and nothing is loaded.
 */
package com.briribex.android.signhere.screen.main.fragment.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseFragment
import com.briribex.android.signhere.net.https.HttpTimelinePagingTask
import com.briribex.android.signhere.net.https.PagedList
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.main.MoreInformationActivity
import com.briribex.android.signhere.screen.main.fragment.timeline.adapter.TimeLineAdapter
import com.briribex.android.signhere.utils.launchWithLog
import kotlinx.coroutines.rx2.awaitFirst

/**
 * The task page's audit trail: the timeline entries of the task that MoreInformationActivity shows.
 */
class AuditTrailFragment : BaseFragment() {

    /**
     * One paging task per fragment, first used inside the load, so its paging position carries
     * over between the calls of the loop below.
     */
    private val pagingTask by lazy { HttpTimelinePagingTask(this, false) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_audit_trail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val taskId = (mActivity as MoreInformationActivity).getSignTaskBean()?.task_id ?: return
        val adapter = TimeLineAdapter(this, childFragmentManager, arrayListOf())
        view.findViewById<RecyclerView>(R.id.id_audit_recycler).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        lifecycleScope.launchWithLog(onExecute = {
            // The task's older entries can lie past the first page, so pages are read until one
            // comes back short.
            var entries = pagingTask.loadTimeLines(true).awaitFirst()
            var read = 0
            while (entries.size - read == PagedList.PAGE_SIZE) {
                // The list is treated as all entries read so far. With a page size of 20, a first
                // result of 20 sets read to 20 and asks again. If the list then holds 35, the last
                // page brought 15 and the loop stops.
                read = entries.size
                entries = pagingTask.loadTimeLines(false).awaitFirst()
            }
            adapter.updateList(entries.filter { it.sign_task_id == taskId.toLong() })
        }, onError = {
            ApiException.showError(it)
        })
    }
}
