/*
 * Base for the email buttons: it inflates one shared button layout, and each subclass sets its own
 * label text.
 */
package com.briribex.kdanloginregisterui.widget.btn

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.briribex.kdanloginregisterui.R

abstract class BaseEmailBtn @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // Passing this as the root attaches the inflated views as children before any subclass
        // init block runs.
        inflate(context, R.layout.btn_email_login_register, this)
    }
}
