/*
 * A constraint layout that inflates the attachment badge layout into itself and lets callers show
 * or hide its two count labels or the whole view. Each label setter looks its TextView up by id on
 * every call, which works because init has already inflated the layout into this view.
 */
package com.briribex.android.signhere.screen.template

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.briribex.android.signhere.R

class AddAttachView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    init {
        View.inflate(context, R.layout.layout_reader_sign_attach, this)
    }

    /**
     * When show is false the count is ignored and the label is removed from the layout.
     */
    fun setAddCount(show: Boolean, count: Int) {
        if (show) {
            val addTextView = findViewById<TextView>(R.id.reader_attach_add)
            addTextView.visibility = View.VISIBLE
            // The add label wraps the count in parentheses, so a count of 3 shows "(3)", while the
            // unread label below shows the bare number.
            addTextView.text = "($count)"
        } else {
            val addTextView = findViewById<TextView>(R.id.reader_attach_add)
            addTextView.visibility = View.GONE
        }
    }

    fun setUnreadCount(show: Boolean, count: Int) {
        if (show) {
            val unreadTextView = findViewById<TextView>(R.id.reader_attach_unread)
            unreadTextView.visibility = View.VISIBLE
            unreadTextView.text = count.toString()
        } else {
            val unreadTextView = findViewById<TextView>(R.id.reader_attach_unread)
            unreadTextView.visibility = View.GONE
        }
    }

    fun setAttachState(state: Boolean) {
        visibility = if (state) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
}
