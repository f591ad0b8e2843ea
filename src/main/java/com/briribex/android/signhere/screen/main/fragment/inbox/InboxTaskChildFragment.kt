/*
 * Shows one inbox tab's sign tasks in a pull-to-refresh list, drawn either as plain rows or as
 * thumbnails, and opens a task when it is tapped. The "inbox type" argument sets the tab kind,
 * which picks the paging task's type, the empty-state text and whether the filter bar shows.
 * initView first fills the shared task list from the paging task's cache. onLazyLoad then starts a
 * refresh whose callbacks run onHttp, which replaces the list with the fetched page, sends the
 * summary to the parent fragment and over the event bus, and calls refreshListState to pick the
 * adapter and the empty state. Both adapters read the same signTaskBeans list, and dataLoaded
 * tells tap handling whether a row can be used as it is.
 */
package com.briribex.android.signhere.screen.main.fragment.inbox

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseLazyFragment
import com.briribex.android.signhere.net.https.HttpInboxData
import com.briribex.android.signhere.net.https.HttpInboxPagingTask
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.main.MoreInformationActivity
import com.briribex.android.signhere.screen.main.fragment.inbox.adapter.InboxListAdapter
import com.briribex.android.signhere.screen.main.fragment.inbox.adapter.InboxThumbAdapter
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.colorByResId
import com.briribex.android.signhere.utils.firebase.FirebaseEventNames
import com.briribex.android.signhere.utils.firebase.FirebaseEventUtils
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.utils.sputils.SpUtils
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.InboxFilterView
import com.briribex.android.signhere.widget.commonlistener.OnRecyclerItemListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.awaitFirst
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.lifecycle.lifecycleScope

/**
 * Expects to be hosted inside an InboxTaskFragment; without that parent, refreshListState returns
 * early and tab counts are not updated.
 */
class InboxTaskChildFragment : BaseLazyFragment() {
    /**
     * Set in onAttach from the parent fragment.
     */
    private var taskFragment: InboxTaskFragment? = null
    /**
     * Created in initView from the tab's task type; onHttp fetches nothing while it is null.
     */
    private var httpPagingTask: HttpInboxPagingTask? = null
    /**
     * Becomes true after the first successful onHttp and is never reset; until then, a tapped row
     * is fetched again by task id before it is used.
     */
    private var dataLoaded: Boolean = false
    /**
     * Set when an event-driven autoRefresh is refused; the layout's state listener retries once
     * the layout reaches the None state.
     */
    private var refreshAgain = false

    /**
     * The one backing list for both adapters, so switching display modes needs no copy; onHttp and
     * initView replace its contents in place.
     */
    private val signTaskBeans: MutableList<SignTaskBean> = ArrayList()
    private val listAdapter: InboxListAdapter by lazy {
        InboxListAdapter(signTaskBeans)
    }
    private val thumbAdapter: InboxThumbAdapter by lazy {
        InboxThumbAdapter(signTaskBeans)
    }
    /**
     * An empty value, used when the argument is missing, falls to the default branch in initView.
     */
    private val inboxType: String by lazy {
        arguments?.getString("inbox type") ?: ""
    }

    /**
     * Starts a pull-to-refresh only while the fragment is added, shown and visible to the user;
     * the layout then calls onRefresh, which runs onHttp(true).
     */
    private fun autoRefresh() {
        if (!isAdded || !isVisible || !isUserVisible) return
        view?.findViewById<SmartRefreshLayout>(R.id.id_refresh)?.autoRefresh()
    }

    /**
     * Passes the callback either the row's own bean, once a list fetch has succeeded, or a copy
     * fetched again by task_id while a loading progress shows; on failure the callback is not run
     * and an error dialog and message appear instead.
     */
    private fun onSingleSignTaskBeanHttp(signTaskBean: SignTaskBean, callback: ((SignTaskBean) -> Unit)?) {
        if (dataLoaded) {
            callback?.invoke(signTaskBean)
        } else {
            lifecycleScope.launchWithLog(
                onExecute = {
                    showProgress(R.string.loading, false)
                    val result = HttpInboxData.onSingleInboxData(signTaskBean.task_id).awaitFirst()
                    stopProgress()
                    withContext(Dispatchers.Main) {
                        // The callback starts activities and changes views, so it is run on the
                        // main thread.
                        callback?.invoke(result)
                    }
                },
                onError = { e ->
                    stopProgress()
                    AppNotSupportDialogFragment.showForError(activity, e, signTaskBean.task_id)
                    ApiException.showError(e)
                }
            )
        }
    }

    override fun getLayoutId(): Int = R.layout.f_inbox_task_child

    override fun onLazyLoad() {
        // refresh list
        autoRefresh()
    }

    /**
     * The flag is onHttp's refresh argument: true closes the header after 1000 ms, false closes
     * the footer after 500 ms; both the success path and the error path call this.
     */
    private fun finishRefreshing(headerAlreadyOpen: Boolean) {
        if (headerAlreadyOpen) {
            view?.findViewById<SmartRefreshLayout>(R.id.id_refresh)?.finishRefresh(1000)
        } else {
            view?.findViewById<SmartRefreshLayout>(R.id.id_refresh)?.finishLoadMore(500)
        }
    }

    /**
     * A pull-down passes true and load-more passes false; both go to fetchPage, and the page list
     * it returns replaces signTaskBeans as a whole.
     */
    private fun onHttp(refresh: Boolean) {
        lifecycleScope.launchWithLog(
            onExecute = {
                val pagingTask = httpPagingTask ?: return@launchWithLog

                val inboxTabFilterRl = view?.findViewById<InboxFilterView>(R.id.id_filter_rl)
                val signTaskPage = if (inboxTabFilterRl?.isShowingAll == true) {
                    // have show all filter
                    val httpInboxPageTask = pagingTask.fetchPage(refresh)
                    httpInboxPageTask.awaitFirst()
                } else {
                    // no show all filter
                    val isWaitingForMe = TextUtils.equals(inboxType, "inbox me")
                    // This local hides the inboxType property for the rest of the branch and holds
                    // a type key, not the tab name.
                    val inboxType = if (isWaitingForMe) {
                        pagingTask.getTypeKey(HttpInboxPagingTask.TaskType.ME_EXPIRE_SOON)
                    } else {
                        pagingTask.getTypeKey(HttpInboxPagingTask.TaskType.OTHERS_EXPIRE_SOON)
                    }
                    val httpInboxPageTask = pagingTask.fetchPage(refresh, inboxType)
                    httpInboxPageTask.awaitFirst()
                }

                // update UI
                withContext(Dispatchers.Main) {
                    finishRefreshing(refresh)
                    // Set only here, after a fetch succeeds; from then on, taps use the row as it
                    // is.
                    dataLoaded = true

                    // Clearing and then adding keeps the same list object the adapters hold.
                    signTaskBeans.clear()
                    signTaskBeans.addAll(signTaskPage)
                    // The summary goes to the parent's tabs and is also posted on the event bus
                    // under this key, as initView does with cached data.
                    taskFragment?.updateTabCounts(pagingTask.loadSummary())
                    EventBusUtils.instance.postEvent("Inbox home page data refresh to get outline parameters", pagingTask.loadSummary())
                    listAdapter.signTasks = signTaskBeans
                    thumbAdapter.signTasks = signTaskBeans
                    refreshListState()
                }
            },
            onError = { e ->
                withContext(Dispatchers.Main) {
                    finishRefreshing(refresh)
                }
                AppNotSupportDialogFragment.showForError(activity, e)
                ApiException.showError(e)
            }
        )
    }

    /**
     * Locks on the fragment instance; does nothing without a parent fragment or a view.
     */
    @Synchronized
    fun refreshListState() {
        taskFragment ?: return
        view ?: return
        val isThumb = SpUtils.instance.isInboxThumbMode
        val oldListAdapter = view?.findViewById<RecyclerView>(R.id.id_inbox_recyler)?.adapter
        // Keeps the attached adapter and only notifies it when it already matches the mode;
        // otherwise the mode's adapter is attached. Example: thumb mode on with InboxListAdapter
        // attached fails both checks, so thumbAdapter is set.
        if (oldListAdapter is InboxListAdapter && !isThumb) {
            listAdapter.notifyDataSetChanged()
        } else {
            val oldThumbAdapter = view?.findViewById<RecyclerView>(R.id.id_inbox_recyler)?.adapter
            if (oldThumbAdapter is InboxThumbAdapter && isThumb) {
                thumbAdapter.notifyDataSetChanged()
            } else {
                view?.findViewById<RecyclerView>(R.id.id_inbox_recyler)?.adapter = if (isThumb) thumbAdapter else listAdapter
            }
        }

        // An empty list hides the recycler and shows the empty image and text on the empty
        // background; a non-empty list makes the view background transparent.
        if (signTaskBeans.isEmpty()) {
            view?.findViewById<ImageView>(R.id.id_empty_iv)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.id_empty_tv)?.visibility = View.VISIBLE
            view?.findViewById<RecyclerView>(R.id.id_inbox_recyler)?.visibility = View.GONE
            view?.let { it.setBackgroundColor(it.colorByResId(R.color.inboxEmptyBg)) }
        } else {
            view?.findViewById<ImageView>(R.id.id_empty_iv)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.id_empty_tv)?.visibility = View.GONE
            view?.findViewById<RecyclerView>(R.id.id_inbox_recyler)?.visibility = View.VISIBLE
            view?.setBackgroundColor(Color.TRANSPARENT)
        }

        val refreshLayout = view?.findViewById<SmartRefreshLayout>(R.id.id_refresh)
        // Reads the mode again and colours the refresh footer and the parent fragment's background
        // to match it.
        if (SpUtils.instance.isInboxThumbMode) {
            refreshLayout?.refreshFooter?.view?.let { it.setBackgroundColor(it.colorByResId(R.color.inboxThumbBg)) }
            taskFragment?.setViewBackground(R.color.inboxThumbBg)
        } else {
            refreshLayout?.refreshFooter?.view?.let { it.setBackgroundColor(it.colorByResId(R.color.inboxListBg)) }
            taskFragment?.setViewBackground(R.color.inboxListBg)
        }
    }

    override fun initView(viewRoot: View) {
        val emptyTv = viewRoot.findViewById<TextView?>(R.id.id_empty_tv)
        val inboxTabFilterRl = viewRoot.findViewById<RelativeLayout?>(R.id.id_filter_rl)
        // Each tab kind sets the empty text, the filter bar's visibility and the paging task type;
        // only the waiting-for-me and waiting-for-others tabs show the filter bar.
        val taskType = when (inboxType) {
            "inbox others" -> {
                emptyTv?.setText(R.string.sign_request_empty)
                inboxTabFilterRl?.visibility = View.VISIBLE
                HttpInboxPagingTask.TaskType.WAITING_FOR_OTHERS
            }
            "inbox draft" -> {
                emptyTv?.setText(R.string.sign_draft_empty)
                inboxTabFilterRl?.visibility = View.GONE
                HttpInboxPagingTask.TaskType.DRAFT
            }
            "inbox completed" -> {
                emptyTv?.setText(R.string.sign_completed_empty)
                inboxTabFilterRl?.visibility = View.GONE
                HttpInboxPagingTask.TaskType.COMPLETED
            }
            else -> {
                // default == "inbox me"
                emptyTv?.setText(R.string.sign_me_empty)
                inboxTabFilterRl?.visibility = View.VISIBLE
                HttpInboxPagingTask.TaskType.WAITING_FOR_ME
            }
        }
        // HTTP info
        httpPagingTask = HttpInboxPagingTask(taskType)

        // filter show all button
        val filterView = viewRoot.findViewById<InboxFilterView?>(R.id.id_filter_rl)
        // The boolean tells the filter view whether this is the "inbox me" tab; any filter change
        // restarts a refresh through autoRefresh.
        filterView?.setFragmentManager(childFragmentManager, TextUtils.equals(inboxType, "inbox me"))
        filterView?.setCallback { autoRefresh() }

        // refresh view
        val refreshLayout = viewRoot.findViewById<SmartRefreshLayout?>(R.id.id_refresh)
        refreshLayout?.apply {
            setHeaderHeight(110f)
            setFooterHeight(0f)
            setOnMultiListener(object : SimpleMultiListener() {
                override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
                    // When a refresh ends with refreshAgain set, the flag is cleared and
                    // autoRefresh is posted, so the retry waits for the layout to settle and still
                    // applies the visibility checks.
                    if (newState == RefreshState.None && refreshAgain) post { refreshAgain = false; autoRefresh() }
                }
            })
            // Load-more passes false and pull-down passes true to onHttp, which then closes the
            // matching footer or header.
            setOnRefreshLoadMoreListener(
                object : OnRefreshLoadMoreListener {
                    override fun onLoadMore(refreshLayout: RefreshLayout) {
                        onHttp(false)
                    }

                    override fun onRefresh(refreshLayout: RefreshLayout) {
                        onHttp(true)
                    }
                }
            )
        }

        // init recyclerView
        val recyclerView = viewRoot.findViewById<RecyclerView?>(R.id.id_inbox_recyler)
        recyclerView?.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            // One touch listener serves both adapters and uses isTouchInside to tell whether the
            // tap landed on the more button.
            val onRecyclerItemListener = OnRecyclerItemListener(context)
            // A tap dims the tapped view to 0.9 alpha for 50 ms and loads the task through
            // onSingleSignTaskBeanHttp before acting on it.
            onRecyclerItemListener.singleTapListener = setSingleTapListener@{ viewHolder, _ ->
                val highlight = { view: View ->
                    view.alpha = 0.9f
                    view.postDelayed({ view.alpha = 1f }, 50)
                }

                if (viewHolder is InboxListAdapter.InboxViewHolder) {
                    // getOrNull drops taps whose holder has no adapter position (NO_POSITION is
                    // -1) or points past the end of the list.
                    val sign = listAdapter.signTasks.getOrNull(viewHolder.adapterPosition) ?: return@setSingleTapListener
                    // A tap inside the more button opens the details page; a tap anywhere else
                    // opens the PDF; each case logs its own analytics event.
                    onSingleSignTaskBeanHttp(sign) { it ->
                        if (onRecyclerItemListener.isTouchInside(viewHolder.moreButton)) {
                            highlight(viewHolder.moreButton)
                            FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.listMoreEvent)
                            MoreInformationActivity.onToPage(onRecyclerItemListener.context, it)
                        } else {
                            highlight(viewHolder.itemView)
                            FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.listItemEvent)
                            // Editing is off only when a task is both completed and sign-and-send;
                            // a completed task that is not sign-and-send still opens for editing.
                            val isEdit = (it.isCompleted && it.is_sign_and_send).not()
                            PDFOpenManager.getInstance().openTask(onRecyclerItemListener.context, it, isEdit)
                        }
                    }
                } else if (viewHolder is InboxThumbAdapter.InboxViewHolder) {
                    // Follows the same flow as the list branch, but with the thumbnail analytics
                    // event names.
                    val sign = thumbAdapter.signTasks.getOrNull(viewHolder.adapterPosition) ?: return@setSingleTapListener
                    onSingleSignTaskBeanHttp(sign) { it ->
                        if (onRecyclerItemListener.isTouchInside(viewHolder.moreButton)) {
                            highlight(viewHolder.moreButton)
                            FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.thumbMoreEvent)
                            MoreInformationActivity.onToPage(onRecyclerItemListener.context, it)
                        } else {
                            highlight(viewHolder.itemView)
                            FirebaseEventUtils.instance.logAnalyticsEvent(FirebaseEventNames.thumbItemEvent)
                            val isEdit = (it.isCompleted && it.is_sign_and_send).not()
                            PDFOpenManager.getInstance().openTask(onRecyclerItemListener.context, it, isEdit)
                        }
                    }
                }
            }
            addOnItemTouchListener(onRecyclerItemListener)
        }

        // Shows cached items at once so the tab is filled before the first fetch; dataLoaded stays
        // false, so taps on these rows still fetch fresh data.
        httpPagingTask?.let { pagingTask ->
            signTaskBeans.clear()
            signTaskBeans.addAll(pagingTask.loadCachedItems())
            taskFragment?.updateTabCounts(pagingTask.loadSummary())
            EventBusUtils.instance.postEvent("Inbox home page data refresh to get outline parameters", pagingTask.loadSummary())
            listAdapter.signTasks = signTaskBeans
            thumbAdapter.signTasks = signTaskBeans
            refreshListState()
        }

        // update the view state
        refreshListState()
    }

    /**
     * Sets the flag that onMessageEvent clears when data changes elsewhere.
     */
    override fun onInvisible() {
        // this event for page need refresh just one time like data.
        lazyLoaded = true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A missing parent leaves taskFragment null; a parent of another type throws
        // ClassCastException.
        taskFragment = parentFragment as InboxTaskFragment?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered from onCreate to onDestroy, so events also arrive while there is no view; the
        // handler then finds no layout and does nothing.
        EventBusUtils.instance.register(this)
    }

    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    /************************************************* Events  *************************************************/

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: EventMessage<*>) {
        // Any other event key is ignored.
        when (messageEvent.key) {
            "inbox_data_refresh", "upload_success_refresh", "task_delete" -> {
                // Clearing lazyLoaded lets the next onLazyLoad refresh again; autoRefresh on the
                // layout also starts one now without the visibility checks, or, refused while the
                // layout still closes its last refresh, once that has closed.
                lazyLoaded = false
                view?.findViewById<SmartRefreshLayout>(R.id.id_refresh)?.let { refreshAgain = !it.autoRefresh() }
            }
        }
    }

}
