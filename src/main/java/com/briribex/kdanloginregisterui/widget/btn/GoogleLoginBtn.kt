/*
 * Google sign-in button: it sets the sign-in text on the layout that BaseGoogleBtn inflated.
 */
package com.briribex.kdanloginregisterui.widget.btn

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.briribex.kdanloginregisterui.R

class GoogleLoginBtn @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseGoogleBtn(context, attrs, defStyleAttr) {

    init {
        // The id belongs to the Google layout, so this lookup depends on BaseGoogleBtn inflating
        // that file.
        findViewById<TextView>(R.id.tv_googleLoginRegisterBtn_text).setText(R.string.kdanlrui_signIn_google)
    }
}
