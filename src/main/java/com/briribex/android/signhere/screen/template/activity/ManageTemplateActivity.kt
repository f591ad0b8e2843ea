/*
 * Shows a list of templates passed in through ActivityDataHolder under
 * "ManageTemplateActivity_datas", lets the user select items and deletes the selected ones through
 * ApiService. The first list comes from the holder with no network call; pull-to-refresh and
 * load-more hand pages from HttpTemplatePagingTask, filtered by the intent's "templateTag", to the
 * adapter. The action button's tag holds a Boolean that decides whether the next tap selects or
 * deselects all, and the adapter listener, the action handler and the delete path all write it.
 * After a delete, the remaining items are posted on the event bus as "template_date_change".
 */
package com.briribex.android.signhere.screen.template.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.https.HttpTemplatePagingTask
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.template.adapter.TemplateListAdapter
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.ActivityDataHolder
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.android.synthetic.main.activity_manage_templates.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.awaitFirst

class ManageTemplateActivity : BaseActivity() {

    companion object {
        /**
         * The tag may be null; onCreate reads it back from the same "templateTag" extra.
         */
        fun start(context: Context, templateTag: String?) {
            val starter = Intent(context, ManageTemplateActivity::class.java)
            starter.putExtra("templateTag", templateTag)
            context.startActivity(starter)
        }
    }

    private var templateTag: String? = null
    private val selectAllIconRes = R.drawable.ic_ab_select_all
    private val deselectAllIconRes = R.drawable.ic_ab_deselect_all

    /**
     * The unchecked cast needs the holder to already hold a List<SignTaskBean> under this key when
     * onCreate first reads it.
     */
    private val templateList: List<SignTaskBean> by lazy {
        val lazyInstance = ActivityDataHolder.instance
        lazyInstance.getData("ManageTemplateActivity_datas") as List<SignTaskBean>
    }
    private val httpTemplatePagingTask: HttpTemplatePagingTask by lazy {
        HttpTemplatePagingTask(this)
    }
    private val templateListAdapter: TemplateListAdapter by lazy {
        TemplateListAdapter(TemplateListAdapter.ManageType.EDIT).apply {
            // Each change in the selection count is shown as the toolbar title.
            selectionCountListener = {
                updateSelectedCount(it)
            }
            // When the adapter reports that all items are selected, the tag becomes false, so the
            // next action tap deselects everything.
            selectAllListener = {
                actionButton?.setTag(!it)
                setActionIcon(if (it) selectAllIconRes else deselectAllIconRes)
            }
        }
    }

    /**
     * Loads a page and passes the returned list to setItems; isRefresh picks both the page request
     * and which refresh indicator is closed.
     */
    private fun http(isRefresh: Boolean) {
       lifecycleScope.launchWithLog(
           onExecute = {
               val list = httpTemplatePagingTask.fetchPage(isRefresh, templateTag, null).awaitFirst()
               withContext(Dispatchers.Main) {
                   // The indicator is closed on success and on error, so the layout never stays in
                   // its loading state.
                   finishRefresh(isRefresh)
                   templateListAdapter.setItems(list)
                   updateEmptyState(list.isNullOrEmpty())
               }
           },
           onError = { e ->
                finishRefresh(isRefresh)
                 AppNotSupportDialogFragment.showForError(this@ManageTemplateActivity, e)
               ApiException.handleError(e)
           }
       )
    }

    private fun finishRefresh(isRefresh: Boolean) {
        // The arguments are delays in milliseconds before the header or footer animation closes.
        if (isRefresh) id_template_manage_refresh?.finishRefresh(1000)
        else id_template_manage_refresh?.finishLoadMore(500)
    }

    private fun updateEmptyState(isEmpty: Boolean) {
        id_template_manage_empty?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        id_template_manage_list?.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    private fun updateSelectedCount(count: Int) {
        // For a count of 3, the number 3 is formatted into the camera_edit_selected string.
        val title = String.format(getString(R.string.camera_edit_selected), count)
        setTitleText(title)
    }

    /**
     * On success, the list is rebuilt locally from the unselected items instead of being fetched
     * again.
     */
    private fun deleteTemplate() {
        lifecycleScope.launchWithLog(
            onExecute = {
                val templateId = templateListAdapter.getSelectedTemplateIds().toTypedArray()
                ApiService.deleteTemplates(templateId).awaitFirst()
                withContext(Dispatchers.Main) {
                    this@ManageTemplateActivity.stopProgress()
                    val newList = mutableListOf<SignTaskBean>()

                    // An item is kept only if its isSelected flag is false, which matches the IDs
                    // that were sent for deletion.
                    templateListAdapter.items.forEachIndexed { _, bean ->
                        if (!bean.isSelected) {
                            newList.add(bean)
                        }
                    }
                    templateListAdapter.setItems(newList)
                    updateSelectedCount(0)
                    setActionIcon(deselectAllIconRes)
                    // With nothing left selected, the tag is set to true so the next action tap
                    // selects all.
                    actionButton?.tag = true
                    updateEmptyState(newList.isEmpty())
                    // Other listeners get the new list without reloading it from the server.
                    EventBusUtils.instance.postEvent("template_date_change", newList)
                    ToastUtil.showToast(R.string.template_delete_done)
                }
            },
            onError = { t ->
                this@ManageTemplateActivity.stopProgress()
                AppNotSupportDialogFragment.showForError(this@ManageTemplateActivity, t)
                if (t is ApiException) {
                    ApiException.showError(t, when (t.errorCode) {
                        // This error code maps to the message about associated templates; every
                        // other ApiException maps to the generic delete-failed text.
                        404035 ->
                            getString(R.string.template_delete_has_associated_template)
                        else ->
                            getString(R.string.template_delete_x_failed)
                    })
                } else {
                    // Errors that are not ApiException go to the generic handler.
                    ApiException.handleError(t)
                }
            }
        )
    }

    override fun onActionClick() {
        super.onActionClick()
        actionButton?.run {
            // A null tag on the first tap counts as true, and a tag that is not a Boolean counts
            // as false. For example, the first tap selects all, shows the adapter's count and sets
            // the tag to false, and the next tap clears the selection and shows 0.
            val isSelectAll = when (tag) {
                null -> true
                is Boolean -> tag as Boolean
                else -> false
            }
            templateListAdapter.selectAll(isSelectAll)
            setActionIcon(if (isSelectAll) selectAllIconRes else deselectAllIconRes)
            updateSelectedCount(if (isSelectAll) templateListAdapter.getSelectedCount() else 0)
            tag = !isSelectAll
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_templates)
        templateTag = intent?.getStringExtra("templateTag")

        // The title starts at a count of 0, and the deselect icon matches having nothing selected.
        initToolbar(String.format(getString(R.string.camera_edit_selected), 0), true)
        setActionIcon(deselectAllIconRes)

        id_template_manage_refresh.apply {
            setHeaderHeight(110f)
            // A footer height of zero means no visible load-more footer.
            setFooterHeight(0f)
            setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    http(false)
                }
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    http(true)
                }
            })
        }

        id_template_manage_list.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            adapter = templateListAdapter
        }
        // The starting items come from the holder, not from http().
        templateListAdapter.setItems(templateList)
        updateEmptyState(templateList.isEmpty())

        id_template_manage_delete.withTrigger().clickWithTrigger {
            val selectedSize = templateListAdapter.getSelectedCount()
            // With nothing selected, the tap does nothing; otherwise deleteTemplate runs only
            // after the user confirms.
            if (selectedSize > 0) {
                WarnDialogFragment.showWarning(
                    "",
                    supportFragmentManager,
                    getString(R.string.manage_template_delete_dialog_mes),
                    getString(R.string.confirm_),
                    getString(R.string.cancel)
                ) { isConfirmed ->
                    if (isConfirmed) {
                        deleteTemplate()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Drops the shared list from the holder so it is not kept after this screen is finished.
        if (isFinishing) {
            ActivityDataHolder.instance.remove("ManageTemplateActivity_datas")
        }
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        // Only the beans of the held list have their flags reset, because they are shared through
        // the holder and their isSelected values would otherwise remain set; onStop runs before
        // onDestroy removes the entry.
        if (isFinishing) {
            for (templates in templateList) {
                templates.isSelected = false
            }
        }
    }
}
