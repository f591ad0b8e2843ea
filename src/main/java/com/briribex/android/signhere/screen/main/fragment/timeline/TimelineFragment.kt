/*
 * Shows a paged timeline in a pull-to-refresh layout. Pages are loaded through
 * HttpTimelinePagingTask and each result is pushed into TimeLineAdapter. Refreshes start from
 * three places: once the activity is created, from the refresh menu item, and from event bus
 * messages. All three call autoRefresh, which reaches onHttpDatas(true) through the layout's
 * listener; load-more reaches onHttpDatas(false). After each successful load, updateEmptyState
 * switches between the empty message and the list, based on the adapter's item count.
 */
package com.briribex.android.signhere.screen.main.fragment.timeline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseFragment
import com.briribex.android.signhere.net.https.HttpTimelinePagingTask
import com.briribex.android.signhere.net.responses.TimeInfoDataBean
import com.briribex.android.signhere.screen.main.TimeLineSearchActivity
import com.briribex.android.signhere.screen.main.fragment.timeline.adapter.TimeLineAdapter
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.awaitFirst
import org.greenrobot.eventbus.Subscribe

class TimelineFragment : BaseFragment() {

    /**
     * Built on first use and given this fragment; the adapter below reads its timeLines when it is
     * created.
     */
    private val _httpTimelinePagingTask by lazy { HttpTimelinePagingTask(this) }

    private val _timeLineAdapter by lazy {
        // The adapter starts with a copy of whatever the task already holds, so those items show
        // before the first load finishes.
        val items = arrayListOf<TimeInfoDataBean>().apply {
            addAll(_httpTimelinePagingTask.timeLines)
        }
        TimeLineAdapter(this, childFragmentManager, items)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // 刷新清單
        view?.findViewById<SmartRefreshLayout>(R.id.id_inbox_smart_refresh)?.apply {
            // onViewCreated runs before this, so the refresh listener is already attached when
            // this auto-refresh starts the first load.
            autoRefresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Paired with the unregister in onDestroy, so messages still arrive while the view is torn
        // down and rebuilt; the handlers use view? and do nothing when there is no view.
        EventBusUtils.instance.register(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clears any items already in the shared menu so only this fragment's search and refresh
        // items show.
        menu.clear()
        inflater.inflate(R.menu.main_menu_search_refresh, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_timeline, container, false)
    }

    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onMessageEvent(messageEvent: EventMessage<*>) {

        // Only these two keys trigger a reload; any other key is ignored.
        when (messageEvent.key) {
            "task_delete", "hide_delete_task" -> {
                // 刷新清單
                view?.findViewById<SmartRefreshLayout>(R.id.id_inbox_smart_refresh)?.apply {
                    autoRefresh()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_search -> {
                activity?.let {
                    TimeLineSearchActivity.start(it)
                }
                // The item counts as handled even when no activity is attached and nothing opens.
                true
            }

            R.id.menu_refresh -> {
                // 刷新清單
                view?.findViewById<SmartRefreshLayout>(R.id.id_inbox_smart_refresh)?.apply {
                    autoRefresh()
                }
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = requireView().findViewById<Toolbar>(R.id.id_toolbar)
        // The toolbar becomes the support action bar so the options menu inflated above appears in
        // it.
        if (toolbar != null) {
            (mActivity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        }
        requireView().findViewById<CollapsingToolbarLayout>(R.id.id_collapsing_toolbar)
            ?.apply {

            title = getString(R.string.menu_timeline)
        }

        requireView().findViewById<TextView>(R.id.id_empty_tv)?.apply {

            setText(R.string.timeline_placeholder)
        }

        // SmartRefreshLayout
        requireView().findViewById<SmartRefreshLayout>(R.id.id_inbox_smart_refresh)?.apply {
            setHeaderHeight(120f)
            setFooterHeight(60f)
            // Pull-down maps to a refresh and pull-up maps to a next-page load; both share
            // onHttpDatas.
            setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    onHttpDatas(false)
                }

                override fun onRefresh(refreshLayout: RefreshLayout) {
                    onHttpDatas(true)
                }
            })
        }

        // RecyclerView
        requireView().findViewById<RecyclerView>(R.id.id_timeline_recyler)?.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            // The lazy adapter is created here at the latest, taking its first snapshot of the
            // task's items.
            adapter = this@TimelineFragment._timeLineAdapter
        }

        // Sets the initial visibility from the items copied at creation, before any network
        // result.
        updateEmptyState()
    }

    /**
     * isRefresh is passed to loadTimeLines and also picks which indicator to close afterwards.
     */
    private fun onHttpDatas(isRefresh: Boolean) {

        lifecycleScope.launchWithLog(onExecute = {
            val newItems = _httpTimelinePagingTask.loadTimeLines(isRefresh).awaitFirst()

            withContext(Dispatchers.Main) {
                // The view may be gone by the time the load returns, in which case the indicator
                // step is skipped.
                view?.findViewById<SmartRefreshLayout>(R.id.id_inbox_smart_refresh)?.apply {
                    if (isRefresh) {
                        // A refresh closes after 1000 ms and a load-more after 500 ms.
                        finishRefresh(1000)
                    } else {
                        finishLoadMore(500)
                    }
                }
                // The adapter gets a copy of the whole returned list, the same way for refresh and
                // load-more.
                _timeLineAdapter.updateList(newItems.toList())
                updateEmptyState()
            }
        }, onError = { error ->
            AppNotSupportDialogFragment.showForError(activity, error)

            withContext(Dispatchers.Main) {
                view?.findViewById<SmartRefreshLayout>(R.id.id_inbox_smart_refresh)?.apply {
                    if (isRefresh) {
                        finishRefresh(1000)
                    } else {
                        finishLoadMore(500)
                    }
                }
            }
        })
    }

    private fun updateEmptyState() {

        // update empty message
        view?.findViewById<androidx.constraintlayout.widget.Group>(R.id.id_empty_group)?.apply {
            // Both views are derived from the same count, so exactly one shows: for example, 0
            // items shows the message and hides the list, while 3 items does the reverse.
            visibility = if (_timeLineAdapter.itemCount == 0) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // update list
        view?.findViewById<RecyclerView>(R.id.id_timeline_recyler)?.apply {
            visibility = if (_timeLineAdapter.itemCount == 0) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }
}
