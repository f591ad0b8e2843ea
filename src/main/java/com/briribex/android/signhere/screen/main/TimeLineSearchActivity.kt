/*
 * Searches the timeline between two picked dates and lists the results page by page. The search
 * button, pull-to-refresh and load-more all end in onHttpDatas. It reads both dates, fetches
 * through HttpTimelinePagingTask in lifecycleScope, then on the main thread closes the refresh
 * indicator, replaces the adapter's list and switches between the list and the empty-state group.
 * A missing date stops the request before any network call.
 */
package com.briribex.android.signhere.screen.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.HttpTimelinePagingTask
import com.briribex.android.signhere.net.responses.TimeInfoDataBean
import com.briribex.android.signhere.screen.main.fragment.timeline.adapter.TimeLineAdapter
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.DatePickerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext

class TimeLineSearchActivity : BaseActivity() {

    companion object Starter {

        fun start(activity: Activity) {
            val intent = Intent(activity, TimeLineSearchActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        }
    }

    /**
     * One lazily created instance serves every refresh and load-more call of this activity.
     */
    private val httpPagingTask: HttpTimelinePagingTask by lazy { HttpTimelinePagingTask(this, false) }

    /**
     * Starts empty, and its items change only through updateList after a fetch. Its itemCount
     * drives updateEmptyView.
     */
    private val timeLineAdapter: TimeLineAdapter by lazy { TimeLineAdapter(this, supportFragmentManager, ArrayList<TimeInfoDataBean>()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_signature_timeline)

        findViewById<TextView>(R.id.id_empty_tv).setText(R.string.txt_no_files)

        val smartRefreshLayout: SmartRefreshLayout = findViewById<SmartRefreshLayout>(R.id.id_inbox_smart_refresh)

        smartRefreshLayout.setHeaderHeight(80f)
        smartRefreshLayout.setFooterHeight(60f)
        // Pull-down calls onHttpDatas with isRefresh true, and pull-up calls it with false.
        smartRefreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                onHttpDatas(false)
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                onHttpDatas(true)
            }

        })

        findViewById<RecyclerView>(R.id.id_timeline_recyler)!!.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(findViewById<RecyclerView>(R.id.id_timeline_recyler)!!.context)
            adapter = timeLineAdapter
        }

        // The button does not fetch by itself. Once both dates are set it calls autoRefresh, which
        // runs the header animation and fires onRefresh, so the search runs as a refresh.
        findViewById<MaterialButton>(R.id.id_timeline_search_ok)!!.withTrigger().clickWithTrigger {
            val startDate = findViewById<DatePickerView>(R.id.id_timeline_search_start)?.getSetDate() ?: ""
            if (startDate.isEmpty()) {
                return@clickWithTrigger
            }

            val endDate = findViewById<DatePickerView>(R.id.id_timeline_search_end)?.getSetDate() ?: ""
            if (endDate.isEmpty()) {
                return@clickWithTrigger
            }

            findViewById<SmartRefreshLayout>(R.id.id_inbox_smart_refresh)?.autoRefresh()
        }

        // Runs with the still-empty adapter, so the empty group shows and the list stays hidden
        // until the first result.
        updateEmptyView()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            initToolbar(getString(R.string.txt_timeline), false)
        }
    }

    /**
     * isRefresh picks which indicator to close and is passed on to loadTimeLines.
     */
    private fun onHttpDatas(isRefresh: Boolean) {
        val startDate = findViewById<DatePickerView>(R.id.id_timeline_search_start)?.getSetDate() ?: ""
        if (startDate.isEmpty()) {
            // The gesture or autoRefresh has already opened the header or footer, so it must be
            // closed here or it would keep spinning.
            findViewById<SmartRefreshLayout>(R.id.id_inbox_smart_refresh)?.closeHeaderOrFooter()
            return
        }

        val endDate = findViewById<DatePickerView>(R.id.id_timeline_search_end)?.getSetDate() ?: ""
        if (endDate.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.id_inbox_smart_refresh)?.closeHeaderOrFooter()
            return
        }

        // Both dates are read again inside the coroutine. awaitFirst suspends until the Rx source
        // emits its first item and throws if it completes without one, which sends control to
        // onError.
        lifecycleScope.launchWithLog(
            onExecute = {
                val startDate = findViewById<DatePickerView>(R.id.id_timeline_search_start)?.getSetDate() ?: ""
                val endDate = findViewById<DatePickerView>(R.id.id_timeline_search_end)?.getSetDate() ?: ""

                val newList = httpPagingTask.loadTimeLines(isRefresh, startDate, endDate).awaitFirst()

                withContext(Dispatchers.Main) {
                    // Refresh closes the header after 1000 ms, and load-more closes the footer
                    // after 500 ms.
                    if (isRefresh) {
                        findViewById<SmartRefreshLayout>(R.id.id_inbox_smart_refresh)?.finishRefresh(1000)
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.id_inbox_smart_refresh)?.finishLoadMore(500)
                    }

                    // toList hands the adapter a new list rather than the returned object.
                    timeLineAdapter.updateList(newList.toList())

                    updateEmptyView()
                }

            }, onError = { e ->
                AppNotSupportDialogFragment.showForError(this, e)

                if (isRefresh) {
                    // On failure the error dialog is shown and the indicator still closes with the
                    // same delays. The adapter keeps its earlier items.
                    findViewById<SmartRefreshLayout>(R.id.id_inbox_smart_refresh)?.finishRefresh(1000)
                } else {
                    findViewById<SmartRefreshLayout>(R.id.id_inbox_smart_refresh)?.finishLoadMore(500)
                }
            }
        )
    }

    private fun updateEmptyView() {
        // Both views flip together. With 0 items the group is VISIBLE and the list GONE; with 3
        // items it is the reverse.
        findViewById<Group>(R.id.id_empty_group)?.visibility = if (timeLineAdapter.itemCount == 0) {
            View.VISIBLE
        } else {
            View.GONE
        }

        findViewById<RecyclerView>(R.id.id_timeline_recyler)?.visibility = if (timeLineAdapter.itemCount == 0) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }
}
