package com.briribex.android.signhere.screen.service

import android.os.Looper
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.utils.eventbus.EventMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import server.StubServer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * SocketManager over the Phoenix channel client joins the member's topic on the server stand-in
 * (`signhere.socket.url`), and a task created there reaches the event bus as an inbox refresh.
 */
@RunWith(RobolectricTestRunner::class)
class SocketManagerTest {
    private lateinit var server: StubServer
    private val keys = CopyOnWriteArrayList<String>()

    @Subscribe
    fun onEvent(message: EventMessage<*>) {
        keys.add(message.key)
    }

    @Before
    fun start() {
        server = StubServer.start(0)
        System.setProperty("signhere.api.url", server.url())
        System.setProperty("signhere.socket.url", server.socketUrl())
        EventBus.getDefault().register(this)
    }

    @After
    fun stop() {
        EventBus.getDefault().unregister(this)
        server.stop()
        System.clearProperty("signhere.api.url")
        System.clearProperty("signhere.socket.url")
    }

    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    @Test
    fun aTaskCreatedOnTheServerReachesTheEventBus() {
        ApiClient.createRegisterObservable("Ann", "ann@example.org", "secret1").blockingFirst()
        val manager = SocketManager()
        manager.onResume()
        // SocketManager logs the server's answer to its join
        waitFor { ShadowLog.getLogsForTag("SocketManager").any { it.msg.startsWith("channel join ok") } }
        // the server tells a joining member whether the e-mail is confirmed; SocketManager drops events within 6 s of it
        waitFor { "Email or security certification" in keys }
        Thread.sleep(6_500)

        ApiService.getService().createForm(mapOf("file_name" to "a.pdf", "stages" to emptyList<Any>())).blockingFirst()
        waitFor { "inbox_data_refresh" in keys }
        manager.onDestroy()
    }
}
