package com.briribex.android.signhere.screen.common.listener

/**
 * Told which signature, initials or stamp was picked in SignListDialogFragment: its place, its id
 * and the image file written for it.
 */
interface SignatureSelectListener {
    fun onSelectSignature(position: Int, name: String, imagePath: String)
}
