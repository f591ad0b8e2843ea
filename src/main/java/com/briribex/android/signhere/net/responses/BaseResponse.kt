package com.briribex.android.signhere.net.responses

/**
 * The envelope of the calls whose callers read `.data`: `{"data": ...}`.
 */
data class BaseResponse<T>(var data: T? = null)
