/*
 * Base for the Google buttons: it inflates one shared layout, and because it is open rather than
 * abstract it can also be used directly.
 */
package com.briribex.kdanloginregisterui.widget.btn

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.briribex.kdanloginregisterui.R

open class BaseGoogleBtn @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // The inflated children are attached to this view, so later findViewById calls from
        // subclasses resolve against them.
        inflate(context, R.layout.btn_google_login_register, this)
    }

}
