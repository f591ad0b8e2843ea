/*
 * Launches a coroutine on the given dispatcher, Main by default, that runs onExecute and routes
 * any throwable to onError. It then always runs onFinally, logging each phase. Failures inside
 * onError or onFinally are caught and dropped, and the launched Job is returned.
 */
package com.briribex.android.signhere.utils

import androidx.lifecycle.LifecycleCoroutineScope
import logger.core.debug.DebugLogger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun LifecycleCoroutineScope.launchWithLog(
    coroutineDispatcher: CoroutineDispatcher = Dispatchers.Main,
    onExecute: suspend CoroutineScope.() -> Unit = {},
    onError: suspend (Throwable) -> Unit = {},
    onFinally: suspend () -> Unit = {}
) = launch(coroutineDispatcher) {
    val classTag = "LifecycleCoroutineScope"
    try {
        DebugLogger.withTag(classTag).log("onExecute")
        onExecute()
    } catch (throwable: Throwable) {
        DebugLogger.withTag(classTag).log("onError")
        runCatching { onError(throwable) }
    } finally {
        DebugLogger.withTag(classTag).log("onFinally")
        runCatching { onFinally() }
    }
}
