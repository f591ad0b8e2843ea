/*
 * Packs a call's outcome into a list: one element for a result, or three (code, message, details)
 * for an error.
 */
package com.briribex.android.signhere.flutter.pigeon

import android.util.Log

internal fun wrapResult(result: Any?): List<Any?> {
  return listOf(result)
}

internal fun wrapError(exception: Throwable): List<Any?> {
  if (exception is FlutterError) {
    return listOf(
      exception.code,
      exception.message,
      exception.details
    )
  } else {
    // Other throwables fill the same three slots from class name, text and stack trace.
    return listOf(
      exception.javaClass.simpleName,
      exception.toString(),
      "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
    )
  }
}
