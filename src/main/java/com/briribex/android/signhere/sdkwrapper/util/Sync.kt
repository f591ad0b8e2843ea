package com.briribex.android.signhere.sdkwrapper.util

/**
 * Runs [block] while holding the monitor of [lock].
 */
inline fun <R> sync(lock: Any, block: () -> R): R = synchronized(lock, block)

/**
 * Runs [block] on the receiver while holding the receiver's monitor.
 */
inline fun <T : Any, R> T.sync(block: T.() -> R): R = synchronized(this) { block() }
