/*
 * Shows a paged, pull-to-refresh list of sign templates for one tag and lets the user open,
 * rename, retag or delete each one. Every server call runs through lifecycleScope.launchWithLog,
 * awaits an Rx stream, and switches to Dispatchers.Main for view work; failures go to
 * AppNotSupportDialogFragment and ApiException.showError. Pull-down and load-more both go through
 * loadTemplates to pagingTask and end in showTemplates, which fills the adapter and toggles the
 * empty view. Rename and the EventBus refresh event reload the list through autoRefresh. Deletion
 * instead filters the adapter locally. searchKeyword and templateTag are shared by the search,
 * load and empty-state paths.
 */
package com.briribex.android.signhere.screen.template.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseLazyFragment
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.https.HttpTemplatePagingTask
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.screen.template.activity.TemplateActivity
import com.briribex.android.signhere.screen.template.adapter.TemplateListAdapter
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.eventbus.EventMessage
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.EmptyView
import com.briribex.android.signhere.widget.EnterTextDialog
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.zendesk.sdk.requests.RequestActivity

class TemplateFragment : BaseLazyFragment() {
    /**
     * Built lazily with this fragment. It holds the page cursor, the cached tasks and the keyword
     * that fetchPage and search read.
     */
    private val pagingTask by lazy { HttpTemplatePagingTask(this) }
    /**
     * The row "more" button opens the popup menu for that template. A row tap passes its adapter
     * position on to checkTemplate.
     */
    val templateListAdapter by lazy {
        TemplateListAdapter().apply {
            moreClickListener = { template, anchor ->
                showPopMenu(anchor, template.file_name!!, template.template_id, template.tags)
            }
            itemClickListener = { position ->
                checkTemplate(position)
            }
        }
    }
    /**
     * Read from the "tag" argument in onLazyLoad and passed to every page fetch.
     */
    var templateTag: String? = null
        private set
    /**
     * Decides the empty-view text and icon. showTemplates overwrites it with pagingTask.keyword
     * whenever that is non-null.
     */
    var searchKeyword: String? = null
        private set

    /**
     * isRefresh true reloads from the first page, false appends the next one. Both outcomes call
     * finishRefreshing so the header or footer animation never stays spinning.
     */
    private fun loadTemplates(isRefresh: Boolean) {
        lifecycleScope.launchWithLog(
            onExecute = {
                val tasks = pagingTask.fetchPage(isRefresh, templateTag, searchKeyword).awaitFirst()
                withContext(Dispatchers.Main) {
                    finishRefreshing(isRefresh)
                    showTemplates(tasks)
                }
            },
            onError = { e ->
                withContext(Dispatchers.Main) {
                    finishRefreshing(isRefresh)
                }
                AppNotSupportDialogFragment.showForError(activity, e)
                ApiException.showError(e)
            }
        )
    }

    /**
     * Asks the server whether templates are usable before opening one read-only. Progress is
     * stopped on both paths so the loading dialog cannot stay up.
     */
    private fun checkTemplate(id: Int) {
        lifecycleScope.launchWithLog(
            onExecute = {
                showProgress(R.string.loading, false)

                ApiService.checkUsable(" import").awaitFirst()

                stopProgress()

                withContext(Dispatchers.Main) {
                    openUpdateTemplate(id, false)
                }
            },
            onError = { e ->
                stopProgress()
                AppNotSupportDialogFragment.showForError(activity, e)
                if (e is ApiException) {
                    // Error code 403042 gets its own warning dialog. Any other ApiException, and
                    // any non-API error, falls back to the generic error display.
                    when (e.errorCode) {
                        // the template can't be used; offer to contact support
                        403042 -> {
                            WarnDialogFragment.showWarning(
                                getString(R.string.use_template_error_title),
                                childFragmentManager,
                                getString(R.string.use_template_error_mes),
                                getString(R.string.iap_dialog_positive),
                                "",
                                { confirm ->
                                    if (confirm) {
                                        // Opens the support request screen, and only after the
                                        // user confirms.
                                        RequestActivity.startActivity(context, null)
                                    }
                                }
                            )
                        }
                        else -> {
                            ApiException.showError(e)
                        }
                    }
                } else {
                    ApiException.showError(e)
                }
            }
        )
    }

    override fun initView(view: View) {
        // Header is 110 and footer 10. Pull-down maps to loadTemplates(true) and load-more to
        // loadTemplates(false).
        this.view?.findViewById<SmartRefreshLayout?>(R.id.id_base_template_refresh)?.run {
            setHeaderHeight(110f)
            setFooterHeight(10f)
            setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    loadTemplates(false)
                }

                override fun onRefresh(refreshLayout: RefreshLayout) {
                    loadTemplates(true)
                }
            })
        }

        this.view?.findViewById<RecyclerView?>(R.id.id_base_template_recycler)?.run {
            setHasFixedSize(true)
            // Attaches the lazily built adapter, so its click listeners are wired before any row
            // is bound.
            layoutManager = LinearLayoutManager(this.context)
            adapter = templateListAdapter
        }
    }

    /**
     * The arguments are SmartRefreshLayout delays in milliseconds: 1000 to close a refresh, 500 to
     * close a load-more.
     */
    private fun finishRefreshing(isRefresh: Boolean) {
        if (isRefresh) {
            view?.findViewById<SmartRefreshLayout?>(R.id.id_base_template_refresh)
                ?.finishRefresh(1000)
        } else {
            view?.findViewById<SmartRefreshLayout?>(R.id.id_base_template_refresh)
                ?.finishLoadMore(500)
        }
    }

    /**
     * Starts an automatic pull-down, which fires onRefresh and so loadTemplates(true). It does
     * nothing unless the fragment is added, visible and user-visible, so hidden tabs do not
     * reload.
     */
    private fun stopRefreshIfVisible() {
        if (isAdded && isVisible && isUserVisible) {
            view?.findViewById<SmartRefreshLayout?>(R.id.id_base_template_refresh)
                ?.autoRefresh()
        }
    }

    /**
     * The empty view and the recycler are shown exclusively. With no keyword the empty view shows
     * the no-template text and icon; with a keyword it shows the search-empty text and magnifier
     * icon. The host activity's edit button is enabled only when the list has items.
     */
    private fun updateEmptyState(isEmpty: Boolean) {
        view?.findViewById<EmptyView?>(R.id.id_base_template_empty)?.run {
            visibility = if (isEmpty) View.VISIBLE else View.GONE
            val contentText = if (TextUtils.isEmpty(searchKeyword)) {
                getString(R.string.empty_text_template)
            } else {
                getString(R.string.search_template_empty_mes)
            }
            setContent(contentText)
            setImageSource(if (TextUtils.isEmpty(searchKeyword)) R.drawable.ic_no_input_format else R.drawable.ic_magnifier)
        }

        view?.findViewById<RecyclerView?>(R.id.id_base_template_recycler)?.run {
            visibility = if (isEmpty) View.GONE else View.VISIBLE
        }

        (activity as TemplateActivity?)?.setEditButtonEnabled(!isEmpty)
    }

    /**
     * Prefills the dialog with the current name. Only a confirm triggers the server rename;
     * negative and cancel do nothing.
     */
    private fun showRenameDialog(id: Int, name: String?) {
        val dialog = EnterTextDialog(
            getString(R.string.rename_file),
            getString(R.string.rename_file_hint),
            name,
            17187,
            true,
            getString(R.string.dialog_hint_template_name)
        )
        dialog.setListener(object : EnterTextDialog.EnterTextListener {
            override fun onConfirm(result: String) {
                renameTemplate(id, result)
            }

            override fun onNegative() {}

            override fun onCancel() {}
        })
        dialog.showAllowingStateLoss(childFragmentManager, "EnterTextDialog")
    }

    /**
     * Nothing is shown when the fragment has no context. The menu anchors at the row's more
     * button, aligned to the end.
     */
    private fun showPopMenu(view: View, name: String, id: Int, tags: Map<String, Boolean>?) {
        context?.let { ctx ->
            val popup = PopupMenu(ctx, view, Gravity.END)
            val inflater = popup.menuInflater
            inflater.inflate(R.menu.menu_file, popup.menu)

            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.id_rename -> showRenameDialog(id, name)
                    // Opens the template detail in edit mode, unlike a row tap, which opens it
                    // with openEdit false.
                    R.id.id_edit -> openUpdateTemplate(id, true)
                    R.id.id_category -> {
                        // Preselects only tags mapped to true. For example, {"a"=true, "b"=false}
                        // preselects ["a"]; a null map preselects nothing.
                        val selectTagsList = mutableListOf<String>().apply {
                            tags?.entries?.forEach { entry ->
                                if (entry.value) {
                                    add(entry.key)
                                }
                            }
                        }
                        BottomSheetTagSelectFragment().showWithTags(
                            childFragmentManager,
                            selectTagsList
                        ) { tags ->
                            setTemplateTags(id, tags)
                        }
                    }
                    // Deletion runs only after the user confirms the warning dialog.
                    R.id.id_delete -> {
                        WarnDialogFragment.showWarning(
                            "",
                            childFragmentManager,
                            ctx.getString(R.string.manage_template_delete_dialog_mes),
                            ctx.getString(R.string.confirm_),
                            ctx.getString(R.string.cancel),
                            { confirm ->
                                if (confirm) {
                                    deleteTemplate(id)
                                }
                            }
                        )
                    }
                }
                // Returns false for every item, including the handled ones.
                false
            }
            popup.show()
        }
    }

    /**
     * After a successful rename the list is reloaded via an auto-refresh, not edited in place, and
     * only if this fragment is visible.
     */
    private fun renameTemplate(id: Int, name: String) {
        lifecycleScope.launchWithLog(
            onExecute = {
                showProgress(R.string.loading)

                ApiService.renameTemplateRequest(id, name).awaitFirst()

                stopProgress()
                withContext(Dispatchers.Main) {
                    stopRefreshIfVisible()
                }
            },
            onError = { e ->
                stopProgress()
                AppNotSupportDialogFragment.showForError(activity, e)
                ApiException.showError(e)
            }
        )
    }

    /**
     * Fetches the full task detail first and then hands it to PDFOpenManager. If the context is
     * gone by then, nothing opens.
     */
    private fun openUpdateTemplate(id: Int, openEdit: Boolean) {
        lifecycleScope.launchWithLog(
            onExecute = {
                showProgress(R.string.loading)

                val task = ApiService.fetchTemplateDetail(id).awaitFirst()
                stopProgress()

                withContext(Dispatchers.Main) {
                    context?.let { PDFOpenManager.getInstance().openTask(it, task, openEdit) }
                }
            },
            onError = { e ->
                stopProgress()
                AppNotSupportDialogFragment.showForError(activity, e)
                ApiException.showError(e)
            }
        )
    }

    /**
     * After the server update two events are posted: the first chosen tag (null for an empty or
     * null list), and a refresh request. onMessageEvent in every registered instance handles the
     * refresh by reloading.
     */
    private fun setTemplateTags(id: Int, tags: List<String>?) {
        lifecycleScope.launchWithLog(
            onExecute = {
                showProgress(R.string.loading)

                ApiService.updateTags(id, tags).awaitFirst()
                stopProgress()
                EventBusUtils.instance.postEvent("template_tag_data_change", tags?.firstOrNull())
                EventBusUtils.instance.postEvent("template_date_refresh", "")
            },
            onError = { e ->
                stopProgress()
                AppNotSupportDialogFragment.showForError(activity, e)
                ApiException.showError(e)
            }
        )
    }

    /**
     * On success the list is not re-fetched. The row is removed locally.
     */
    private fun deleteTemplate(id: Int) {
        lifecycleScope.launchWithLog(
            onExecute = {
                showProgress(R.string.loading)

                ApiService.deleteTemplates(arrayOf(id)).awaitFirst()

                stopProgress()

                withContext(Dispatchers.Main) {
                    templateListAdapter.apply {
                        setItems(
                            items.filter {
                                // Keeps every row whose template_id differs, so all matching rows
                                // are dropped.
                                it.template_id != id
                            }
                        )
                    }
                    updateEmptyState(templateListAdapter.items.isEmpty())
                    ToastUtil.showToast(R.string.delete_document_success)
                }
            },
            onError = { e ->
                stopProgress()
                AppNotSupportDialogFragment.showForError(activity, e)
                ApiException.showError(e)
            }
        )
    }

    /**
     * A null list is treated as empty for both the adapter and the empty state.
     */
    fun showTemplates(tasks: List<SignTaskBean>?) {
        templateListAdapter.apply {
            pagingTask.keyword?.let {
                searchKeyword = it
            }
            setItems(tasks ?: listOf())
        }
        updateEmptyState(tasks == null || tasks.isEmpty())
    }

    /**
     * An empty keyword clears pagingTask.keyword and redisplays pagingTask.tasks without a network
     * call. A new non-empty keyword triggers a refresh only when visible. The same keyword does
     * nothing. searchKeyword is set in all three cases.
     */
    fun search(keyword: String?) {
        pagingTask.apply {
            if (TextUtils.isEmpty(keyword)) {
                this.keyword = keyword
                showTemplates(tasks)
            } else if (!TextUtils.equals(this.keyword, keyword)) {
                stopRefreshIfVisible()
            }
        }
        searchKeyword = keyword
    }

    /**
     * Reads the tag and, unless "isInit" is true, starts a refresh. It then points the paging
     * cache at this tag and shows whatever tasks are already cached, so the list is not blank
     * while the refresh runs.
     */
    override fun onLazyLoad() {
        arguments?.run {
            templateTag = this.getString("tag")
            if (!this.getBoolean("isInit")) {
                stopRefreshIfVisible()
            }
        }

        pagingTask.cacheKey = templateTag

        showTemplates(pagingTask.tasks)
    }

    /**
     * Sets the base class's lazyLoaded flag. onMessageEvent clears it again.
     */
    override fun onInvisible() {
        lazyLoaded = true
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_base_template
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here is paired with unregistering in onDestroy, so events reach this
        // fragment for its whole lifetime.
        EventBusUtils.instance.register(this)
    }

    override fun onDestroy() {
        EventBusUtils.instance.unregister(this)
        super.onDestroy()
    }

    /**
     * Delivered on the main thread, so it can touch views directly. Unlike stopRefreshIfVisible,
     * the refresh starts without a visibility check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: EventMessage<*>) {
        when (messageEvent.key) {
            "template_date_refresh" -> {
                // Clears lazyLoaded before starting the refresh.
                lazyLoaded = false
                view?.findViewById<SmartRefreshLayout?>(R.id.id_base_template_refresh)
                    ?.autoRefresh()
            }
        }
    }
}
