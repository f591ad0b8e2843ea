/*
 * A placeholder view with an image and a message, inflated from layout_empty. init reads the
 * message and image from styled attributes into _content and _image. Those values are written into
 * the child views on attach, while setContent and setImageSource write to the views at once.
 */
package com.briribex.android.signhere.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.briribex.android.signhere.R

class EmptyView
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    private var _content: String? = null
    private var _image: Drawable? = null

    init {
        inflate(context, R.layout.layout_empty, this)
        attrs?.let {
            context.obtainStyledAttributes(attrs,
                R.styleable.EmptyStateView
            )?.apply {
                // Attribute index 1 is the text and index 0 the image; attributes that are missing
                // leave null, so the layout's defaults stay after attach.
                _content = getString(1)
                _image = getDrawable(0)
                recycle()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Stored values are applied on attach; setContent and setImageSource update them,
        // so a call made before attach is kept.
        _image?.let {
            findViewById<ImageView>(R.id.id_empty_iv).setImageDrawable(it)
        }

        _content?.let {
            findViewById<TextView>(R.id.id_empty_txt).text = it
        }
    }

    // Writes the view and _content, so a later reattach keeps this text.
    fun setContent(content: String) {
        _content = content
        findViewById<TextView>(R.id.id_empty_txt).text = content
        invalidate()
    }

    fun setImageSource(@DrawableRes drawableResId: Int) {
        // Clearing _image stops a later attach from laying the attribute drawable back over this
        // resource.
        _image = null
        findViewById<ImageView>(R.id.id_empty_iv).setImageResource(drawableResId)
        invalidate()
    }
}
