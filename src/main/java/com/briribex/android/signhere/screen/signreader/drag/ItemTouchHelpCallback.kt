/*
 * Adapts ItemTouchHelper to drag-only reordering. Swipe is disabled, drag directions come from the
 * layout manager, and each move step is handed to the moveItems callback. onSelectedChanged notes
 * the adapter position when a drag starts and shrinks the item. clearView restores the item,
 * reports the whole move once through onItemMoved, and resets the shared isDragging and startPos
 * state. Without a drop filter, drop targets follow the base class rule.
 */
package com.briribex.android.signhere.screen.signreader.drag

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class ItemTouchHelpCallback(
    private val isLongPressDragEnable: Boolean = false,
    private val onSelectedChanged: ((Boolean) -> Unit)? = null,
    private val moveItems: ((source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) -> Boolean)? = null,
    private val onItemMoved: ((fromPosition: Int, toPosition: Int) -> Unit)? = null
) : ItemTouchHelper.Callback() {
    /** drop 時機點的過濾 */
    private var dropOverFilter: ((target: RecyclerView.ViewHolder) -> Boolean)? = null
    /**
     * isDragging and startPos are set on the first drag selection and cleared only in clearView,
     * so together they span one full gesture.
     */
    private var isDragging = false
    private var startPos: Int = RecyclerView.NO_POSITION

    fun setDropOverFilter(filter: ((target: RecyclerView.ViewHolder) -> Boolean)?) {
        dropOverFilter = filter
    }

    override fun canDropOver(
        recyclerView: RecyclerView,
        current: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // When a filter is set, its result alone decides whether the target accepts a drop; the
        // return inside let skips the default check.
        dropOverFilter?.let { filter ->
            return filter(target)
        }
        return super.canDropOver(recyclerView, current, target)
    }

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun isLongPressDragEnabled(): Boolean = isLongPressDragEnable

    /**
     * 回傳值用來表示 current 對應的 Item，該 Item 此時可以在哪些方向上被拖動 ，哪些方向又可以替換掉 target 對應的 Item
     * @param viewHolder 當前拖動的 Item 所對應的 viewHolder 對象
     */
    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        val layoutManager = recyclerView.layoutManager
        // Grid is checked before LinearLayoutManager because GridLayoutManager extends it. Any
        // other or null layout manager falls through to 0, which allows no drag.
        when (layoutManager) {
            is GridLayoutManager -> {
                //  包含上下左右拖動
                return makeMovementFlags(
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                    0
                )
            }
            is LinearLayoutManager -> {
                //  通過判斷 recyclerView 對應的 layoutManager 是  gridLayoutManager 或線性布局 來分別選擇四個和兩個方向的拖動

                when (val orientation: Int = layoutManager.orientation) {
                    //   水平方向時，item 前後交換能左右拖動
                    LinearLayoutManager.HORIZONTAL -> {
                        // Swipe flags are set along the cross axis, but isItemViewSwipeEnabled
                        // returns false, so no swipe starts from touch.
                        return makeMovementFlags(
                            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                            ItemTouchHelper.UP or ItemTouchHelper.DOWN
                        )
                    }
                    //   垂直方向時，item 前後交換能上下拖動
                    LinearLayoutManager.VERTICAL -> {
                        return makeMovementFlags(
                            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                        )
                    }
                }
            }
        }
        // fallback
        return 0
    }

    /**
     * 當 Item 被拖動 或是 Item 被換到其他位置的時候，此方法的回傳值將會是 **true** 和 **false** 的
     * `source` 本次拖動開始的時候，選中的  Item 所對應的 viewHolder 對象
     * `target`  Item 拖動到目標位置的對應的 viewHolder 對像
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // With no moveItems callback this returns false, so ItemTouchHelper treats the step as not
        // moved and does not call onMoved.
        return this.moveItems?.invoke(viewHolder, target) ?: false
    }

    /**
     * 開始拖動的時候呼叫，通常在這裡開始 **Item 被選中** 時或相關狀態改變時的動畫
     * @param viewHolder 當前拖動的 Item 所對應的 viewHolder 對象
     * @param actionState 當前 Item 的狀態 有 IDLE(0),  SWIPE(1),  DRAG(2) 三種
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // A null holder or the IDLE state ends this early, so the true notification fires only for
        // an active drag or swipe. The end of the gesture is handled in clearView.
        val vh = viewHolder ?: run {
            return
        }
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            return
        }

        // runCatching swallows any exception from the listener, so the drag styling below is still
        // applied.
        runCatching {onSelectedChanged?.invoke(true)}

        val view = vh.itemView
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            view.alpha = 0.96f
            view.scaleX = 0.96f
            view.scaleY = 0.96f
            // startPos is taken only on the first drag selection, so a repeated DRAG call in the
            // same gesture keeps the original start. For example, dragging from 2 to 5 keeps
            // startPos at 2.
            if (!isDragging) { startPos = vh.adapterPosition }
            isDragging = true
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)

        // Exceptions from the listeners are printed and swallowed, and finally still resets the
        // drag record so the next gesture starts fresh.
        try {
            val view = viewHolder.itemView
            view.scaleX = 1f
            view.scaleY = 1f
            view.alpha = 1f
            onSelectedChanged?.invoke(false)

            // Comparing the final adapter position with startPos reports the net move once. An
            // item dragged 2→3→4 and back to 2 gives no onItemMoved call, while 2→5 gives (2, 5).
            val current: Int = viewHolder.adapterPosition
            if (isDragging && startPos != current) {
                onItemMoved?.invoke(startPos, current)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Clear record
            isDragging = false
            startPos = RecyclerView.NO_POSITION
        }
    }

    /**
     * Required by the base class, but not reached from touch because isItemViewSwipeEnabled
     * returns false.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) { /* no-op */ }
}
