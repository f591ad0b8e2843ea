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
     * Each value is converted by toPx before use, so the constructor takes unconverted units; the
     * same padding applies to every item.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        outRect.bottom = view.toPx(bottom)
        outRect.top = view.toPx(top)
        outRect.left = view.toPx(left)
        outRect.right = view.toPx(right)
    }
}
