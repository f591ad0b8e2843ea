package com.briribex.android.signhere.widget.commonlistener

/** A colour of a colour list was picked. */
interface OnColorSelectListener {
    /** The colour at [index] of the list was picked. */
    fun onColorSelected(index: Int)
}
