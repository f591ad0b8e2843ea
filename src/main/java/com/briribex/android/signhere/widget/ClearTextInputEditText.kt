/*
 * A text field whose end icon doubles as a search or clear button: the search icon shows while the
 * field is empty and the clear icon once it has text. init reads both icons from styled
 * attributes. onAttachedToWindow adds the watcher that swaps them and the keyboard search handler.
 * onTouchEvent treats a finger lifted over the end icon as a clear tap. setFocusEnabled couples
 * focusability with hiding the keyboard, and focus is turned off after a search or a clear.
 */
package com.briribex.android.signhere.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.briribex.android.signhere.R
import com.briribex.android.signhere.utils.KeyboardUtils

class ClearTextInputEditText
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TextInputEditText(context, attrs, defStyleAttr) {
    private var searchIconResId: Int = 0
    private var clearIconResId: Int = 0

    var onSearchListener: (() -> Unit)? = null
    var onClearListener: (() -> Unit)? = null

    init {
        attrs?.apply {
            context.obtainStyledAttributes(attrs,
                R.styleable.ClearTextInputEditText).apply {
                // Attribute index 1 is the search icon and index 0 the clear icon; a missing
                // attribute leaves 0, which updateEndDrawable ignores.
                searchIconResId = getResourceId(1, 0)
                clearIconResId = getResourceId(0, 0)
                recycle()
            }
            updateEndDrawable(searchIconResId)
        }
    }

    private fun updateEndDrawable(resId: Int) {
        // Zero means no icon was configured, so the current end drawable is kept rather than
        // removed.
        if (resId == 0)
            return
        ContextCompat.getDrawable(context, resId).also {
            it?.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
        }.let { drawable ->
            setCompoundDrawables(null,null,drawable,null)
            requestLayout()
        }
    }

    fun setFocusEnabled(isEnabled: Boolean) {
        isFocusable = isEnabled
        isFocusableInTouchMode = isEnabled
        if (!isEnabled) {
            KeyboardUtils.hideKeyboard(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addTextChangedListener(object : TextWatcherAdapter(){
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                updateEndDrawable(if (TextUtils.isEmpty(s)) searchIconResId else clearIconResId)
            }
        })

        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH && text?.isNotEmpty() == true) {
                onSearchListener?.let {
                    it.invoke()
                    setFocusEnabled(false)
                }
                true
            } else {
                false
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val drawableEnd = compoundDrawables[2]
            if (drawableEnd != null) {
                // The hit test uses only x: with width 600, right padding 20 and a 48 px icon, a
                // tap counts when x >= 532.
                if (event.x >= (measuredWidth - paddingRight - drawableEnd.intrinsicWidth)) {
                    //clear text
                    if (text?.isNotEmpty() == true) {
                        // Clearing the text fires the watcher, which switches the end icon back to
                        // search.
                        setText("")
                        setFocusEnabled(false)
                        onClearListener?.invoke()
                    } else {
                        // With the field already empty, tapping the search icon only makes it
                        // focusable again.
                        setFocusEnabled(true)
                    }
                } else {
                    setFocusEnabled(true)
                }
            }
        }
        // The event is always passed on, so the usual cursor and focus handling still runs.
        return super.onTouchEvent(event)
    }
}
