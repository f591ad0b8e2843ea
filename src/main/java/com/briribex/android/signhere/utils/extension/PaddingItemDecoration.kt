package com.briribex.android.signhere.utils.extension

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PaddingItemDecoration(
        private val top: Int,
        private val bottom: Int,
        private val left: Int,
        private val right: Int
) : RecyclerView.ItemDecoration() {

    /**
     * Each value is converted from dp by dp2px before use; the
     * same padding applies to every item.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        outRect.bottom = view.dp2px(bottom)
        outRect.top = view.dp2px(top)
        outRect.left = view.dp2px(left)
        outRect.right = view.dp2px(right)
    }
}
