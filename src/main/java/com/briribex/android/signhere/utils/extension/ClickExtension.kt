package com.briribex.android.signhere.utils.extension

import android.content.Context
import android.view.View

/**
 * Set one click listener to view(s); null views are skipped.
 */
fun setOnClickListeners(context: Context?, listener: (View) -> Unit, vararg views: View?) {
    for (view in views) view?.clickWithTrigger(listener)
}

@JvmName("setContextOnClickListeners")
fun Context.setOnClickListeners(listener: (View) -> Unit, vararg views: View?) =
    setOnClickListeners(this, listener, *views)
