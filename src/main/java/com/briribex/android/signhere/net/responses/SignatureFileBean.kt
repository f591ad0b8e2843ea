package com.briribex.android.signhere.net.responses

/**
 * A signature image stored for one use (in-person signing), by its id.
 */
data class SignatureFileBean(var id: Long = 0)
