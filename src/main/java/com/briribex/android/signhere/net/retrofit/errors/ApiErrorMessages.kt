package com.briribex.android.signhere.net.retrofit.errors

import android.content.Context
import com.briribex.android.signhere.R

/**
 * The app's own text for the server error codes it knows.
 */
object ApiErrorMessages {

    private val messages = mapOf(
        413 to R.string.api_error_413,
        400050 to R.string.api_error_400050,
        400054 to R.string.api_error_400054,
        400064 to R.string.api_error_400064,
        400401 to R.string.api_error_400401,
        401001 to R.string.api_error_401001,
        403032 to R.string.api_error_403032,
        403042 to R.string.api_error_403042,
        404031 to R.string.api_error_404031,
        404035 to R.string.api_error_404035,
        404036 to R.string.api_error_404036,
        404038 to R.string.api_error_404038,
        406031 to R.string.api_error_406031,
        406032 to R.string.api_error_406032,
        406038 to R.string.api_error_406038
    )

    /**
     * The text for an error code, or null for a code the app does not know.
     */
    @JvmStatic
    fun getMessage(context: Context, errorCode: Int): String? = messages[errorCode]?.let { context.getString(it) }
}
