package com.briribex.android.signhere.net.responses

/**
 * The member's cloud storage, in bytes.
 */
data class UserSpaceBean(var used_storage: Long = 0, var full_storage: Long = 0)
