/*
 * Shows the user's template tags in a pull-to-refresh list and lets them add, rename, delete and
 * reorder them through ApiService. Each change follows the same path. A coroutine started with
 * launchWithLog calls the service and awaits the first emission of its Rx stream. It then hands
 * the returned tag list to templateTagListAdapter on the main dispatcher. The adapter's tags list
 * is what position lookups, empty-state checks and drag targets read. onCreate wires the add
 * button, refresh layout and drag or tap gestures, shows the empty state and then loads once;
 * onStop posts a refresh event when the screen finishes.
 */
package com.briribex.android.signhere.screen.template.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.retrofit.errors.ApiErrorMessages
import com.briribex.android.signhere.net.retrofit.errors.ApiException
import com.briribex.android.signhere.screen.signreader.drag.ItemTouchHelpCallback
import com.briribex.android.signhere.screen.template.adapter.TemplateTagListAdapter
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.showProgress
import com.briribex.android.signhere.utils.extension.stopProgress
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss
import com.briribex.android.signhere.utils.launchWithLog
import com.briribex.android.signhere.widget.AppNotSupportDialogFragment
import com.briribex.android.signhere.widget.EmptyView
import com.briribex.android.signhere.widget.EnterTextDialog
import com.briribex.android.signhere.widget.commondialog.WarnDialogFragment
import com.briribex.android.signhere.widget.commonlistener.OnRecyclerItemListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.withContext

/**
 * 文件描述:管理模板標籤頁面
 *
 */
class TemplateManageTagActivity : BaseActivity() {

    /**
     * Opens this screen from any Context with a plain Intent that carries no extras.
     */
    companion object Launcher {
        fun start(context: Context) {
            val intent = Intent(context, TemplateManageTagActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Built lazily so the delete callback can reach deleteTag on this activity; the first callback
     * argument is ignored and only the tag string is used.
     */
    private val templateTagListAdapter by lazy {
        TemplateTagListAdapter(deleteListener = { _, tag ->
            deleteTag(tag)
        })
    }

    /**
     * One dialog serves both add and rename. When isAdd is true the input starts empty; otherwise
     * it is prefilled with the current tag so the user edits the old name.
     */
    private fun showEnterTagDialog(isAdd: Boolean, tag: String?) {
        val enterTagDialog = EnterTextDialog(getString(2131821739),
                                             getString(2131821737),
                                             if (isAdd) "" else tag,
                                             17187,
                                             true,
                                             getString(2131821738),
                                             25)
        enterTagDialog.setListener(object : EnterTextDialog.EnterTextListener {
            override fun onConfirm(text: String?) {
                // A null result from the dialog is dropped without calling the service.
                if (text == null) {
                    return
                }
                if (isAdd) {
                    addTag(text)
                } else {
                    // A rename needs the old name as the key, so nothing is sent when tag is null.
                    tag?.let {
                        changeTag(it, text)
                    }
                }
            }

            // Cancel and negative both just close the dialog with no request.
            override fun onCancel() {
                return
            }

            override fun onNegative() {
                return
            }
        })
        // showAllowingStateLoss lets the dialog be shown even after state has been saved, rather
        // than failing on a late tap.
        enterTagDialog.showAllowingStateLoss(supportFragmentManager, "EnterTextDialog")
    }

    /**
     * Toggles between the list and the empty view from the adapter's current tags. For example,
     * with zero tags the refresh layout becomes INVISIBLE and the empty view VISIBLE; with one or
     * more tags it is the reverse, and the empty view is GONE.
     */
    private fun updateEmptyState() {
        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.id_manage_template_tag_refresh)
        refreshLayout?.let {
            val empty = templateTagListAdapter.tags.isEmpty()
            it.visibility = if (empty) View.INVISIBLE else View.VISIBLE
        }
        val emptyView = findViewById<EmptyView>(R.id.id_manage_template_tag_empty)
        emptyView?.let {
            val empty = templateTagListAdapter.tags.isEmpty()
            it.visibility = if (empty) View.VISIBLE else View.GONE
        }
    }

    private fun addTag(tag: String) {
        // Tag names are limited to 255 bytes
        if (tag.toByteArray(Charsets.UTF_8).size > 255) {
            ToastUtil.showToast(ApiErrorMessages.getMessage(baseContext, 400064))
            return
        }
        // The server returns the whole updated tag list, so the adapter is replaced wholesale
        // rather than having one item inserted.
        lifecycleScope.launchWithLog(onExecute = {
            this@TemplateManageTagActivity.showProgress(2131821603)
            val tagList = ApiService.addTemplateTag(tag).awaitFirst()
            this@TemplateManageTagActivity.stopProgress()
            withContext(Dispatchers.Main) {
                templateTagListAdapter.setTags(tagList)
                // Re-checked here because adding the first tag must hide the empty view.
                updateEmptyState()
            }
        }, onError = { exception ->
            this.stopProgress()
            AppNotSupportDialogFragment.showForError(this@TemplateManageTagActivity, exception)
            when {
                // Error code 400054 gets the tag-exists message string; every other error, API or
                // not, falls through to the default message.
                exception is ApiException &&
                        exception.errorCode == 400054 -> {
                    ApiException
                            .showError(exception,
                                       getString(R.string.add_template_tag_exist))
                }
                exception is ApiException -> ApiException.showError(exception)
                else -> ApiException.showError(exception)
            }
        })
    }

    /**
     * Uses the same byte limit and error handling as addTag, but sends the old name as the key.
     * The empty state is not re-checked, since a rename keeps the count.
     */
    private fun changeTag(oldTag: String, newTag: String) {
        // Tag names are limited to 255 bytes
        if (newTag.toByteArray(Charsets.UTF_8).size > 255) {
            ToastUtil.showToast(ApiErrorMessages.getMessage(baseContext, 400064))
            return
        }
        lifecycleScope.launchWithLog(onExecute = {
            this@TemplateManageTagActivity.showProgress(2131821603)
            val tagList = ApiService.renameTemplateTag(oldTag, newTag).awaitFirst()
            this@TemplateManageTagActivity.stopProgress()
            withContext(Dispatchers.Main) {
                templateTagListAdapter.setTags(tagList)
            }
        }, onError = { exception ->
            this.stopProgress()
            AppNotSupportDialogFragment.showForError(this@TemplateManageTagActivity, exception)
            when {
                exception is ApiException &&
                        exception.errorCode == 400054 -> {
                    ApiException
                            .showError(exception, getString(R.string.add_template_tag_exist))
                }
                exception is ApiException -> ApiException.showError(exception)
                else -> ApiException.showError(exception)
            }
        })
    }

    /**
     * Deletion asks for confirmation first, and the request runs only when the warning dialog
     * reports ok.
     */
    private fun deleteTag(tag: String?) {
        if (tag == null) {
            return
        }
        WarnDialogFragment.showWarning(getString(2131821743),
                                       supportFragmentManager,
                                       getString(R.string.delete_template_tag_mes),
                                       getString(R.string.confirm_), getString(
                        R.string.cancel))
        { ok ->
            if (ok) {
                lifecycleScope.launchWithLog(onExecute = {
                    this@TemplateManageTagActivity.showProgress(2131821603)
                    val tagList = ApiService.deleteTemplateTag(tag).awaitFirst()
                    this@TemplateManageTagActivity.stopProgress()
                    withContext(Dispatchers.Main) {
                        templateTagListAdapter.setTags(tagList)
                        // The empty state is refreshed only when the returned list is null or
                        // empty, the one case where deletion can change which view is shown.
                        if (tagList.isNullOrEmpty()) {
                            updateEmptyState()
                        }
                    }
                }, onError = { exception ->
                    this.stopProgress()
                    AppNotSupportDialogFragment.showForError(this@TemplateManageTagActivity, exception)
                    ApiException.showError(exception)
                })
            }
        }
    }

    /**
     * behindTag is the tag the moved one should follow, and null when it moves to the very top.
     * The server replies with the new full order.
     */
    private fun moveTag(moveTag: String, behindTag: String?) {
        lifecycleScope.launchWithLog(onExecute = {
            this@TemplateManageTagActivity.showProgress(2131821603)
            val tagList = ApiService.moveTemplateTag(moveTag, behindTag).awaitFirst()
            this@TemplateManageTagActivity.stopProgress()
            withContext(Dispatchers.Main) {
                templateTagListAdapter.setTags(tagList)
            }
        }, onError = { exception ->
            this.stopProgress()
            AppNotSupportDialogFragment.showForError(this@TemplateManageTagActivity, exception)
            ApiException.showError(exception)
            // Restore the order shown before the move
            withContext(Dispatchers.Main) {
                // On failure the adapter is reset to getLastTags so the row the user dragged
                // returns to the order shown before the move.
                templateTagListAdapter.setTags(templateTagListAdapter.getLastTags())
            }
        })
    }

    /**
     * Used both for the first load and for pull-to-refresh. Unlike the edit paths it shows no
     * progress dialog, because the refresh header gives the feedback.
     */
    private fun loadData() {
        lifecycleScope.launchWithLog(onExecute = {
            val tagList = ApiService.getTemplateTags().awaitFirst()
            withContext(Dispatchers.Main) {
                val refreshLayout = findViewById<SmartRefreshLayout>(R.id.id_manage_template_tag_refresh)
                // finishRefresh is called on success and on error alike, so the refresh header
                // never stays spinning.
                refreshLayout?.finishRefresh()
                templateTagListAdapter.setTags(tagList)
                updateEmptyState()
            }
        }, onError = { exception ->
            withContext(Dispatchers.Main) {
                val refreshLayout = findViewById<SmartRefreshLayout>(R.id.id_manage_template_tag_refresh)
                refreshLayout?.finishRefresh()
            }
            AppNotSupportDialogFragment.showForError(this@TemplateManageTagActivity, exception)
            ApiException.showError(exception)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131492919)
        initToolbar(getString(2131821745), false)
        findViewById<Button>(R.id.id_manage_template_tag_add).withTrigger().clickWithTrigger {
            // The add button opens the dialog in add mode; the empty tag passed here is unused
            // because isAdd is true.
            showEnterTagDialog(true, "")
        }
        findViewById<SmartRefreshLayout>(R.id.id_manage_template_tag_refresh).apply {
            // Load-more is disabled because the full tag list comes back in one call.
            setEnableLoadMore(false)
            setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    loadData()
                }
            })
        }
        findViewById<RecyclerView>(R.id.id_manage_template_tag_list).apply rv@{
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = templateTagListAdapter

            // Pull-to-refresh is turned off while a row is being dragged and turned back on when
            // the drag ends.
            val callback = ItemTouchHelpCallback(onSelectedChanged = { isDrag ->
                val refreshLayout = this@TemplateManageTagActivity
                        .findViewById<SmartRefreshLayout>(R.id.id_manage_template_tag_refresh)
                refreshLayout?.setEnableRefresh(!isDrag)
            }, moveItems = { srcVH, targetVH ->
                templateTagListAdapter.notifyItemMoved(srcVH.adapterPosition, targetVH.adapterPosition)
                true
            }, onItemMoved = { fromPosition, toPosition ->
                val srcTag = templateTagListAdapter.tags.getOrNull(fromPosition)
                // The tag that the moved tag ends up behind
                val behindTag = if (toPosition < fromPosition) {
                    templateTagListAdapter.tags.getOrNull(toPosition - 1)
                } else {
                    templateTagListAdapter.tags.getOrNull(toPosition)
                }
                srcTag?.let { tag ->
                    moveTag(tag, behindTag)
                }
            })
            val itemTouchHelper = ItemTouchHelper(callback)
            // The helper is kept so the long-press listener below can start drags by hand.
            itemTouchHelper.attachToRecyclerView(this)

            val itemListener = OnRecyclerItemListener(this@rv.context).apply {
                singleTapListener = { vh, _ ->
                    if (vh is TemplateTagListAdapter.TemplateTagViewHolder) {
                        // A tap opens rename only when the row's swipe menu is closed and the
                        // touch is outside the drag handle, so taps meant for the menu or the
                        // handle do not edit.
                        if (!vh.swipeLayout.isOpen() && !isTouchInside(vh.dragView)) {
                            val tag = templateTagListAdapter.tags.getOrNull(vh.adapterPosition)
                            tag?.let {
                                showEnterTagDialog(false, it)
                            }
                        }
                    }
                }
                longPressListener = { vh, _ ->
                    if (vh is TemplateTagListAdapter.TemplateTagViewHolder) {
                        // The reverse test: a long press starts a drag only on the drag handle,
                        // and only when the swipe menu is closed.
                        if (!vh.swipeLayout.isOpen() && isTouchInside(vh.dragView)) {
                            itemTouchHelper.startDrag(vh)
                        }
                    }
                }
            }
            this.addOnItemTouchListener(itemListener)
        }
        // Applies the empty state to what the adapter holds before the first load returns.
        updateEmptyState()
        loadData()
    }

    override fun onStop() {
        super.onStop()
        // Posts only when the activity is really finishing, not on every stop, such as a move to
        // the background.
        if (this.isFinishing) {
            EventBusUtils.instance.postEvent("template_tag_refresh", "")
        }
    }
}
