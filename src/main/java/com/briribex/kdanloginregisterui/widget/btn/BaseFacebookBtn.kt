/*
 * Base for the Facebook buttons: it inflates one shared layout, and the sign-in and sign-up
 * subclasses only change its label.
 */
package com.briribex.kdanloginregisterui.widget.btn

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.briribex.kdanloginregisterui.R

abstract class BaseFacebookBtn @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // This must run first, because subclass init blocks look up a TextView inside these
        // inflated children.
        inflate(context, R.layout.btn_facebook_login_register, this)
    }

}
