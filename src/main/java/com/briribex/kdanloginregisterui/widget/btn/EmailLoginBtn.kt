/*
 * Email sign-in button: it keeps the base email layout and sets its text to the sign-in string
 * resource.
 */
package com.briribex.kdanloginregisterui.widget.btn

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.briribex.kdanloginregisterui.R

class EmailLoginBtn @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseEmailBtn(context, attrs, defStyleAttr) {

    init {
        // This works because the base init has already inflated the layout that contains this
        // TextView id.
        findViewById<TextView>(R.id.tv_emailLoginRegisterBtn_text).setText(R.string.kdanlrui_signIn_email)
    }
}
