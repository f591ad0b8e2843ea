/*
 * Shows one page of search results inside a parent SearchFragment, as a list of SignTaskBean items
 * with pull-to-refresh and load-more. onKeywordChanged passes the new keyword to
 * HttpSearchPagingTask and starts an automatic refresh. The listener then hands the refresh or
 * load observable to onHttp, which awaits the first list, switches the empty state, and creates or
 * updates the SearchAdapter on the main thread. pagingTask exists only between onCreateView and
 * onDestroyView, so listener and keyword calls made outside that span do nothing.
 */
package com.briribex.android.signhere.screen.main.fragment.search

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseFragment
import com.briribex.android.signhere.net.https.HttpSearchPagingTask
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext

class SearchChildFragment : BaseFragment() {
    private var pagingTask: HttpSearchPagingTask? = null

    private var emptyGroup: Group? = null
    private var emptyImage: ImageView? = null
    private var emptyText: TextView? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null

    private var searchFragment: SearchFragment? = null
    private var adapter: SearchAdapter? = null
    var keyword: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // A parent of another type makes this cast throw. With no parent the field is null, so
        // onHttp never fills the list and onKeywordChanged does nothing.
        searchFragment = parentFragment as SearchFragment?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A new task is made each time the view is created, so paging starts fresh after the view
        // is rebuilt.
        pagingTask = HttpSearchPagingTask()

        val view = inflater.inflate(R.layout.fragment_search_child, container, false)

        emptyGroup = view.findViewById(R.id.empty_group)
        emptyImage = view.findViewById(R.id.img_empty)
        emptyText = view.findViewById(R.id.text_empty)

        refreshLayout = view.findViewById(R.id.refresh)
        refreshLayout?.setHeaderHeight(120f)
        refreshLayout?.setFooterHeight(60f)

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView?.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
        }

        return view
    }

    override fun onDestroyView() {
        pagingTask = null

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The page starts empty, which also turns pull-to-refresh off until onKeywordChanged turns
        // it back on.
        showEmptyState(true)

        refreshLayout?.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                pagingTask?.let {
                    onHttp(it.onHttpRefresh(), true)
                }
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                pagingTask?.let {
                    onHttp(it.onHttpLoad(), false)
                }
            }
        })
    }

    /**
     * isRefresh only chooses which finish call ends the header or footer animation in onFinally.
     */
    private fun onHttp(observable: Observable<List<SignTaskBean>>, isRefresh: Boolean) {
        lifecycleScope.launchWithLog(onExecute = {
            // Wait for the search request's result
            val signTaskBeans = observable.awaitFirst()

            withContext(Dispatchers.Main) {
                // An empty list shows the empty state, which also clears the adapter, and then
                // returns before the adapter is touched.
                showEmptyState(signTaskBeans.isEmpty())
                // The keyword is read from the paging task once the result arrives. It falls back
                // to an empty string once the view and its task are gone.
                keyword = pagingTask?.getKeyword() ?: ""

                if (signTaskBeans.isEmpty()) {
                    return@withContext
                }

                val fragment = searchFragment ?: return@withContext
                // The first non-empty result after an empty state reaches the else branch, because
                // showEmptyState nulled the adapter.
                if (adapter != null) {
                    adapter?.updateData(signTaskBeans, keyword, fragment.isSignerPage())
                } else {
                    adapter = SearchAdapter(signTaskBeans, keyword, fragment.isSignerPage())
                    recyclerView?.adapter = adapter
                }
            }
        }, onError = {
            AppNotSupportDialogFragment.showForError(activity, it)
            ApiException.showError(it)
        }, onFinally = {
            withContext(Dispatchers.Main) {
                // The numbers are delays in milliseconds before the refresh header or load-more
                // footer closes. This runs after both success and error.
                if (isRefresh) {
                    refreshLayout?.finishRefresh(1000)
                } else {
                    refreshLayout?.finishLoadMore(500)
                }
            }
        })
    }

    /**
     * For example, show = true gives a gray background, a visible empty group, a hidden list,
     * refresh turned off and a cleared adapter. show = false gives a transparent background and
     * the list with refresh turned on.
     */
    fun showEmptyState(show: Boolean) {
        view?.run {
            setBackgroundColor(
                if (show) {
                    ContextCompat.getColor(mContext, R.color.colorBackgroundGray)
                } else {
                    Color.TRANSPARENT
                }
            )
        }

        emptyGroup?.isVisible = show
        recyclerView?.isVisible = !show
        refreshLayout?.setEnableRefresh(!show)
        emptyText?.setText(R.string.sign_request_on_start_up_label_nothing_info)
        emptyImage?.setImageResource(
            if (searchFragment?.isSignerPage() == true) {
                R.drawable.no_image_on_start_up_pro
            } else {
                R.drawable.no_image_on_start_up
            }
        )

        // Renew adapter when result list is empty
        if (show) {
            // Dropping the adapter here makes onHttp build a fresh SearchAdapter and attach it to
            // the RecyclerView.
            adapter = null
        }
    }

    fun refreshEmptyState() {
        // A missing adapter counts as zero items, so the empty state shows after an empty result.
        showEmptyState((adapter?.itemCount ?: 0) == 0)
    }

    fun onKeywordChanged(newKeyword: String?) {
        searchFragment?.run {
            // The second argument is true only when the parent is not the signer page.
            pagingTask?.setSearchCondition(newKeyword, !isSignerPage())

            refreshLayout?.apply {
                // Refresh is turned back on inside the posted block, before autoRefresh, because
                // the empty state turns it off.
                post {
                    setEnableRefresh(true)
                    autoRefresh()
                }
            }
        }
    }
}
