/*
 * Turns a pair of back presses into a confirmation. The first press runs one callback and opens a
 * 3-second window, and a second press inside that window runs the other. The class registers
 * itself with the owner's lifecycle and builds a main-thread handler on creation to close the
 * window. On destruction it cancels that timer and unregisters.
 */
package com.briribex.android.signhere.utils

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

class BackPressedSecondConfirmed(lifecycleOwner: LifecycleOwner) : LifecycleObserver {
    private val lifecycle: Lifecycle = lifecycleOwner.lifecycle
    private var handler: Handler? = null
    /**
     * True between a first press and either the second press or the timed reset that clears it.
     */
    private var confirmPending = false

    init {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    @Synchronized
    fun handleBackPress(onFirstPress: (() -> Unit)?, onSecondPress: (() -> Unit)?) {
        // For example, presses at 0 s and 2 s run onFirstPress and then onSecondPress, while a
        // later press at 4 s starts a new window.
        if (confirmPending) {
            confirmPending = false
            onSecondPress?.invoke()
        } else {
            confirmPending = true
            onFirstPress?.invoke()
            // Drops any earlier reset so that only the newest window's timer can clear the flag.
            handler?.removeCallbacksAndMessages(null)
            handler?.postDelayed({ confirmPending = false }, PENDING_TIME.toLong())
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            handler = Handler(Looper.getMainLooper())
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        handler?.removeCallbacksAndMessages(null)
        handler = null
        confirmPending = false
        // After this the instance gets no further lifecycle events and no longer has a handler.
        lifecycle.removeObserver(this)
    }

    companion object {
        private const val PENDING_TIME = 3000 // ms
    }
}
