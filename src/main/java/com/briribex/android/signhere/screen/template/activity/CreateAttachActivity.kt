/*
 * Lets the user build and edit the list of attachments to request, starting from the shared list
 * held by PDFOpenManager. The screen is wired up in onAttachedToWindow: the shared list is copied
 * in and handed to the adapter, and the add button, drag reordering, tap-to-rename and force
 * toggling are attached. After that the adapter's attachList is the working copy that every edit
 * changes. Pressing back writes names and force flags into the shared list, and a finishing stop
 * posts an event.
 */
package com.briribex.android.signhere.screen.template.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.net.responses.ReceiveAttach
import com.briribex.android.signhere.screen.signreader.drag.ItemTouchHelpCallback
import com.briribex.android.signhere.screen.signreader.util.PDFOpenManager
import com.briribex.android.signhere.screen.template.adapter.CreateAttachListAdapter
import com.briribex.android.signhere.screen.template.adapter.CreateAttachListAdapter.CreateAttachViewHolder
import com.briribex.android.signhere.utils.IapLimitMode
import com.briribex.android.signhere.utils.ToastUtil
import com.briribex.android.signhere.utils.UserLimitInfoUtil
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.extension.clickWithTrigger
import com.briribex.android.signhere.utils.extension.withTrigger
import com.briribex.android.signhere.utils.extension.showAllowingStateLoss
import com.briribex.android.signhere.widget.EnterTextDialog
import com.briribex.android.signhere.widget.EnterTextDialog.EnterTextListener
import com.briribex.android.signhere.widget.commonlistener.OnRecyclerItemListener
import kotlinx.android.synthetic.main.activity_template_module_create_attach.*
import kotlin.math.abs

class CreateAttachActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, CreateAttachActivity::class.java))
        }
    }

    /**
     * Only the seed list: once it is passed to the adapter, the activity reads and edits the
     * adapter's attachList through getAttachList instead.
     */
    private var attachList = mutableListOf<ReceiveAttach>()
    /**
     * Row picked for renaming; it stays -1 until a row is tapped, and is set just before the
     * rename dialog opens.
     */
    private var selectedIndex: Int = -1
    /**
     * The removeListener hooks adapter removals to updateEmptyView, so deleting the last row
     * brings back the empty view.
     */
    private val createAttachListAdapter by lazy {
        CreateAttachListAdapter().apply {
            removeListener = { updateEmptyView() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template_module_create_attach)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs after setContentView in onCreate, so the synthetic views below are already
        // inflated.
        attachList.addAll(PDFOpenManager.getInstance().receiveAttachList)
        initToolbar(getString(R.string.template_create_attach_title), false)
        id_create_attach_add.withTrigger().clickWithTrigger {
            // The callback returns true only when the dialog is shown. An attachment limit of -1
            // means no cap; with a limit of 3 and 3 rows, the check 3 < 3 fails and it returns
            // false. A null result or limitation also returns false.
            UserLimitInfoUtil.instance.checkUserLimit(this@CreateAttachActivity, IapLimitMode.ADD_ATTACHMENT) {
                it?.limitation?.let {
                    if (it.attachment == -1 || createAttachListAdapter.itemCount < it.attachment) {
                        showNameDialog(true, "")
                        return@checkUserLimit true
                    }
                }
                false
            }
        }
        id_create_attach_list.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            createAttachListAdapter.addAttachments(attachList)
            // moveItems only animates rows during the drag; the list itself is reordered once, in
            // onItemMoved, with the start and end indexes.
            val ithCallback = ItemTouchHelpCallback(moveItems = { srcVH, targetVH ->
                createAttachListAdapter.notifyItemMoved(srcVH.adapterPosition, targetVH.adapterPosition)
                true
            }, onItemMoved = { startIndex, endIndex ->
                val item = createAttachListAdapter.attachList[startIndex]
                createAttachListAdapter.attachList.apply {
                    // Example: moving index 0 to 2 in [A,B,C,D] removes A to give [B,C,D], then
                    // inserts it to give [B,C,A,D]. Indexes become 0..3, and rows from min(0,2)=0
                    // for |0-2|+1=3 items are refreshed.
                    removeAt(startIndex)
                    add(endIndex, item)
                    // Each item keeps its position as its index
                    withIndex().forEach { it.value.index = it.index }
                    // Sorted by index after the indices are reassigned, so it keeps the final order.
                    sort()
                }
                createAttachListAdapter.notifyItemRangeChanged(startIndex.coerceAtMost(endIndex), abs(startIndex - endIndex) + 1)
            })
            val ith = ItemTouchHelper(ithCallback)
            ith.attachToRecyclerView(this)
            // Single taps are routed by which child view was touched, and are ignored while a
            // row's swipe menu is open.
            val onRecyclerItemListener = OnRecyclerItemListener(context).apply {
                singleTapListener = { vh, _ ->
                    if (vh is CreateAttachViewHolder && !vh.swipeMenu.isOpen()) {
                        when {
                            isTouchInside(vh.attachLayout) -> {
                                getAttachList().getOrNull(vh.adapterPosition)?.run {
                                    // Stored before the dialog opens, so onConfirm renames this
                                    // row through renameAttachItem.
                                    selectedIndex = vh.adapterPosition
                                    showNameDialog(false, name ?: "")
                                }
                            }
                            isTouchInside(vh.forceSwitch) -> {
                                getAttachList().getOrNull(vh.adapterPosition)?.run {
                                    // Sets the row's force flag to the opposite of its current
                                    // value.
                                    createAttachListAdapter.setItemForce(!force, vh.adapterPosition)
                                }
                            }
                        }
                    }
                }
                longPressListener = { vh, _ ->
                    if (vh is CreateAttachViewHolder && !vh.swipeMenu.isOpen()) {
                        // A drag starts only when the long press lands on the drag handle, not
                        // anywhere on the row.
                        if (isTouchInside(vh.dragView)) {
                            ith.startDrag(vh)
                        }
                    }
                }
            }
            addOnItemTouchListener(onRecyclerItemListener)
            adapter = createAttachListAdapter
        }
        updateEmptyView()
    }

    /**
     * Only this back path writes edits to the shared list. Each item is rebuilt with an empty
     * first field and only its name and force kept. The shared list is cleared before it is
     * refilled, so the result matches the screen's order.
     */
    override fun onBackPressed() {
        mutableListOf<ReceiveAttach>().apply {
            getAttachList().forEach {
                add(ReceiveAttach("", it.name, it.force))
            }
        }.let { newList ->
            PDFOpenManager.getInstance().receiveAttachList.run {
                clear()
                addAll(newList)
            }
        }
        super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()
        // The isFinishing check keeps the event from posting when the screen is only hidden, such
        // as on moving to the background.
        if (isFinishing) {
            EventBusUtils.instance.postEvent("add_attach_state", "")
        }
    }

    private fun getAttachList() = createAttachListAdapter.attachList

    private fun addAttachItem(name: String) {
        createAttachListAdapter.addAttach(name)
        updateEmptyView()
    }

    private fun renameAttachItem(name: String) {
        createAttachListAdapter.renameItem(name, selectedIndex)
    }

    /**
     * The list and the empty placeholder are always set to opposite visibility from the same
     * isEmpty check.
     */
    private fun updateEmptyView() {
        id_create_attach_list.visibility = if (getAttachList().isEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        id_create_attach_empty.visibility = if (getAttachList().isEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Exact, case-sensitive match against every row, including the one being renamed, so
     * confirming an unchanged name is rejected as a duplicate.
     */
    private fun hasName(name: String): Boolean {
        createAttachListAdapter.attachList.forEach {
            if (it.name == name) {
                return true
            }
        }
        return false
    }

    /**
     * isNew chooses between an empty field and the current name, and between adding a row and
     * renaming the one at selectedIndex.
     */
    private fun showNameDialog(isNew: Boolean, initialName: String) {
        EnterTextDialog(
                getString(R.string.dialog_enter_attachment_title),
                getString(R.string.dialog_enter_attachment_message),
                if (isNew) {
                    ""
                } else {
                    initialName
                },
                17187,
                true,
                getString(R.string.dialog_enter_attachment_example)
        ).apply {
            setListener(object : EnterTextListener {
                override fun onConfirm(name: String) {
                    // The duplicate check runs before both add and rename, and shows a toast
                    // instead of changing the list.
                    if (hasName(name)) {
                        ToastUtil.showToast(R.string.share_new_attach_repeat)
                        return
                    }
                    if (isNew) {
                        addAttachItem(name)
                    } else {
                        renameAttachItem(name)
                    }
                }

                // Dismissing the dialog leaves the list unchanged.
                override fun onNegative() {
                }

                override fun onCancel() {
                }
            })
        }.showAllowingStateLoss(supportFragmentManager, "EnterTextDialog")
    }
}
