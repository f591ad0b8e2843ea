/*
 * Background-work helpers: a fixed pool of three threads handed out by getThreadPool, a
 * single-thread executor, and launchers that run a block on the IO dispatcher inside a lifecycle
 * coroutine scope and cancel that coroutine when the block ends.
 */
package com.briribex.android.signhere.utils.threadpools

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private val threadPool: ExecutorService = Executors.newFixedThreadPool(3)
private val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()

// Runs func in the background and cancels the launched coroutine's scope once it is done
fun LifecycleCoroutineScope.launchInScope(func: () -> Unit): Job {
    return launch(context = Dispatchers.IO) {
        try {
            func()
        } finally {
            cancel()
        }
    }
}

/**
 * Uses the owner's lifecycleScope, so the coroutine is cancelled when the owner is destroyed,
 * though a running func is not interrupted because it never suspends.
 */
fun LifecycleOwner.launchInOwnerScope(func: () -> Unit) {
    lifecycleScope.launchInScope(func)
}

fun getThreadPool(): ExecutorService = threadPool
