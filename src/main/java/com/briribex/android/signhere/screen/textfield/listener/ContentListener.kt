package com.briribex.android.signhere.screen.textfield.listener

/** Receives a value picked for a text field, e.g. a profile entry from ProfileDialogFragment. */
interface ContentListener {
    fun onAddContentToTextField(viewType: Int, content: String)
}
