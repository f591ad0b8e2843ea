/*
 * Facebook sign-up button: it uses the same inflated Facebook layout as the sign-in variant and
 * differs only in its string.
 */
package com.briribex.kdanloginregisterui.widget.btn

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.briribex.kdanloginregisterui.R

class FacebookRegisterBtn @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseFacebookBtn(context, attrs, defStyleAttr) {

    init {
        // This overwrites whatever text the shared layout declares for this TextView.
        findViewById<TextView>(R.id.tv_facebookLoginRegisterBtn_text).setText(R.string.kdanlrui_signUp_facebook)
    }
}
