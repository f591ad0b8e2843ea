/*
 * Wraps an inner EditText in a ConstraintLayout and exposes its text and error through plain
 * getter and setter methods, so the form views can use it as their password field. A text watcher
 * toggles the minimum-length hint as the user types.
 */
package com.briribex.kdanloginregisterui.widget

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.briribex.kdanloginregisterui.R

import kotlinx.android.synthetic.main.edit_text_pwd.view.*

class PwdEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    init {
        ViewGroup.inflate(getContext(), R.layout.edit_text_pwd, this)

        et_pwdEditText_pwd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The minimum-length hint shows only while the field is empty
                tv_pwdEditText_minimumHint.visibility = if (TextUtils.isEmpty(s)) View.VISIBLE else View.GONE
            }
        })
    }

    fun getText(): Editable? {
        return et_pwdEditText_pwd.text
    }

    fun setText(text: Editable?) {
        et_pwdEditText_pwd.setText(text)
    }

    // Passing the buffer type through lets callers such as the form views ask for an editable
    // buffer.
    fun setTextWithType(text: CharSequence, type: TextView.BufferType) {
        et_pwdEditText_pwd.setText(text, type)
    }

    fun getError(): CharSequence? {
        return et_pwdEditText_pwd.error
    }

    fun setError(error: CharSequence?) {
        et_pwdEditText_pwd.error = error
    }
}
