package com.briribex.android.signhere.widget.radiobuttonlist

/** One choice of a radio button list: its [title] and, when not empty, a [subtitle] below it. */
class RadioButtonListItem @JvmOverloads constructor(
    val title: String,
    val subtitle: String? = null
)
