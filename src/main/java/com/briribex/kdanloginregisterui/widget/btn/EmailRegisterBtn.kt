/*
 * Email sign-up button: it reuses the email base layout and labels it with the sign-up string.
 */
package com.briribex.kdanloginregisterui.widget.btn

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.briribex.kdanloginregisterui.R

class EmailRegisterBtn @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseEmailBtn(context, attrs, defStyleAttr) {

    init {
        findViewById<TextView>(R.id.tv_emailLoginRegisterBtn_text).setText(R.string.kdanlrui_signUp_email)
    }
}
