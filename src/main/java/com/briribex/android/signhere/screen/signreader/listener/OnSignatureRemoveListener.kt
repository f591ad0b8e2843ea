/*
 * Notifies that the signature with the given numeric id was removed.
 */
package com.briribex.android.signhere.screen.signreader.listener

interface OnSignatureRemoveListener {
    fun onSignatureRemove(signatureId: Long)
}
