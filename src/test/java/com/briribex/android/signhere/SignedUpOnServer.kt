package com.briribex.android.signhere

import android.os.Looper
import com.briribex.android.signhere.net.https.ApiClient
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.time.Duration

/**
 * The server stand-in for one test: started on a free port with the app pointed at it, and Ann
 * signed up through the app's own ApiClient; stopped afterwards.
 */
class SignedUpOnServer : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer.start(0)
        System.setProperty("signhere.api.url", server.url())
        // a new process for each test: no plan limits fetched yet (the singleton outlives Robolectric's reset)
        com.briribex.android.signhere.utils.UserLimitInfoUtil.instance.setHasLimitation(false)
        ApiClient.createRegisterObservable("Ann", "ann@example.org", "secret1").blockingFirst()
    }

    override fun after() {
        server.stop()
        System.clearProperty("signhere.api.url")
    }
}

/** Runs the main looper, letting the server's answers arrive, until [done] holds or [timeoutMs] passes. */
fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}
