/*
 * Facebook sign-in button: it relabels the shared Facebook layout that BaseFacebookBtn inflated.
 */
package com.briribex.kdanloginregisterui.widget.btn

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.briribex.kdanloginregisterui.R

class FacebookLoginBtn @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseFacebookBtn(context, attrs, defStyleAttr) {

    init {
        // Kotlin runs the base class init first, so the label view already exists when this lookup
        // happens.
        findViewById<TextView>(R.id.tv_facebookLoginRegisterBtn_text).setText(R.string.kdanlrui_signIn_facebook)
    }
}
