package com.briribex.android.signhere.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LaunchWithLogTest {
    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }

    @Test
    fun exceptionReachesOnErrorAndFinallyStillRuns() {
        val owner = Owner().apply { registry.currentState = Lifecycle.State.RESUMED }
        val failure = IllegalStateException("request failed")
        var caught: Throwable? = null
        var finallyRan = false

        owner.lifecycleScope.launchWithLog(
            Dispatchers.Unconfined,
            onExecute = { throw failure },
            onError = { caught = it },
            onFinally = { finallyRan = true }
        )

        assertSame(failure, caught)
        assertTrue(finallyRan)
    }
}
