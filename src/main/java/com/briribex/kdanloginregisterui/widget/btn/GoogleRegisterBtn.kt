/*
 * Google sign-up button: it sets the sign-up label on the shared Google button layout.
 */
package com.briribex.kdanloginregisterui.widget.btn

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.briribex.kdanloginregisterui.R

class GoogleRegisterBtn @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseGoogleBtn(context, attrs, defStyleAttr) {

    init {
        // This runs after BaseGoogleBtn's init, which has already added the view with this id.
        findViewById<TextView>(R.id.tv_googleLoginRegisterBtn_text).setText(R.string.kdanlrui_signUp_google)
    }
}
