package com.briribex.android.signhere.net.responses

/**
 * An attachment a template asks its signer for.
 */
data class ReceiveAttach(var attachment: String? = null, var file_name: String? = null, var force: Boolean = false)
