/*
 * Keeps one Phoenix channel socket for the signed-in user connected to the server and turns the
 * server's pushed "main" events into data refetches and event-bus posts. tryToConnect runs a chain
 * that fetches the user id, swaps it for the stored access token, drops empty tokens, builds the
 * socket and connects on an io thread, then on the main thread joins the user's channel if the
 * socket reports connected. onResume starts a connect attempt and onDestroy tears the socket down.
 * Refetches triggered by pushes go through throttleSubscribe, which shares one 6-second window
 * across all event kinds.
 */
package com.briribex.android.signhere.screen.service

import android.net.Uri
import com.google.gson.reflect.TypeToken
import com.briribex.android.signhere.network.ApiUrl
import com.briribex.android.signhere.network.common.BaseObserver
import com.briribex.android.signhere.network.common.NetworkChecker
import com.briribex.android.signhere.network.RetrofitUtil
import com.briribex.android.signhere.base.ActivityNavigator.ActivityManager
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.net.https.ApiClient
import com.briribex.android.signhere.net.https.ApiService
import com.briribex.android.signhere.net.responses.LimitBean
import com.briribex.android.signhere.screen.template.activity.TemplateActivity
import com.briribex.android.signhere.utils.GsonUtil
import com.briribex.android.signhere.utils.UserLimitInfoUtil
import com.briribex.android.signhere.utils.eventbus.EventBusUtils
import com.briribex.android.signhere.utils.sputils.SpUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import logger.core.debug.DebugLogger
import org.phoenixframework.channels.ChannelEvent
import org.phoenixframework.channels.Envelope
import org.phoenixframework.channels.IMessageCallback
import org.phoenixframework.channels.Socket

class SocketManager {

    companion object {
        private const val TAG = "SocketManager"
        /**
         * Window in milliseconds; any throttled request that starts within it after the previous
         * one is dropped.
         */
        private const val SOCKET_EVENT_THROTTLE_TIME = 6000L

        /**
         * Kept in the companion, so every SocketManager instance shares this one socket; volatile
         * because SocketConnector writes it on an io thread and it is read on the main thread.
         */
        @Volatile
        private var socket: Socket? = null
    }

    /**
     * Blocks overlapping connect attempts; set when the chain is subscribed and cleared when that
     * attempt ends.
     */
    private var isConnecting = false
    /**
     * Time the last throttled request was subscribed, not a connect time; starting at 0 lets the
     * first request through.
     */
    private var lastConnectTime: Long = 0

    fun onResume() {
        DebugLogger.withTag(TAG).log("$TAG resume")
        tryToConnect()
    }

    fun onDestroy() {
        DebugLogger.withTag(TAG).log("$TAG destroy")
        disconnect()
    }

    @Synchronized
    private fun disconnect() {
        // disconnect is only called on a connected socket, and its exceptions are printed and
        // swallowed; socket is always nulled so the next tryToConnect builds a new one.
        if (isConnected()) {
            try {
                socket?.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        socket = null
    }

    @Synchronized
    private fun isConnected(): Boolean {
        // A null socket counts as not connected.
        return socket?.isConnected() ?: false
    }

    @Synchronized
    fun tryToConnect() {
        // Returns at once when an attempt is running, the socket is already connected or there is
        // no network, so repeated onResume calls start at most one attempt.
        if (isConnecting || isConnected() || !NetworkChecker.isNetworkAvailable(DottedSignApplication.getInstance())) {
            return
        }

        val tryConnectObservable = ApiClient.fetchUserId()
                .map(AccessTokenMapper)
                .filter(NonEmptyFilter)
                .map(SocketConnector)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        // The value passes only if the socket reports connected at this point; otherwise the chain
        // completes without joining a channel.
        tryConnectObservable.doOnSubscribe { isConnecting = true }
                .filter { isConnected() }
                .subscribe(object : BaseObserver<Boolean>() {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // Any failure in the chain, including a missing token, clears the socket
                        // so the next attempt starts fresh.
                        disconnect()
                    }

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        // Hands BaseObserver a block that clears isConnecting, so a later
                        // tryToConnect can run once this attempt has ended.
                        doFinally { isConnecting = false }
                    }

                    override fun onNext(success: Boolean) {
                        super.onNext(success)
                        // The channel is joined only after the socket was built, connected and
                        // passed the connected check.
                        startReceivingData()
                    }
                })
    }

    private object AccessTokenMapper : Function<String, String> {
        /**
         * The fetched userId is ignored and only triggers the step; if there is no login response
         * or token, the !! throws and the error reaches onError.
         */
        override fun apply(userId: String): String = SpUtils.instance.loginRes?.access_token!!
    }

    private object NonEmptyFilter : Predicate<String> {
        /**
         * An empty token drops the item, so no socket is built and the chain completes with no
         * onNext.
         */
        override fun test(s: String): Boolean = s.isNotEmpty()

    }

    private object SocketConnector : Function<String, Boolean> {
        override fun apply(accessToken: String): Boolean {
            // Uri.Builder adds the token as an encoded query parameter; for a token "abc" the
            // socket URL gains access_token=abc after "?" or "&".
            val uriBuilder = Uri.parse(ApiUrl.ApiCredentials.getSocketUrl()).buildUpon()
            uriBuilder.appendQueryParameter("access_token", accessToken)
            val url = uriBuilder.build().toString()

            val newSocket = Socket(url)
            // The socket is stored before connect so disconnect can reach it even if connect
            // throws.
            socket = newSocket

            newSocket.connect()
            return true
        }

    }

    @Synchronized
    private fun <T> throttleSubscribe(observable: Observable<T>, callback: (() -> Unit)?) {
        // Example: a request subscribed at t=10000 sets lastConnectTime; a push at t=14000 gives
        // 4000 < 6000 and is dropped with no callback and no retry; one at t=16500 passes. The
        // window is shared, so a stamp push 2 s after a sign push is also dropped.
        if (System.currentTimeMillis() - lastConnectTime < SOCKET_EVENT_THROTTLE_TIME ) {
            return
        }

        observable.doOnSubscribe {
            // Recorded when the request is subscribed, not when it finishes.
            lastConnectTime = System.currentTimeMillis()
        }.subscribe(object : BaseObserver<T>() {
            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                // The callback is handed to BaseObserver's doFinally, so the event-bus post is
                // tied to the end of the fetch.
                doFinally { callback?.invoke() }
            }
        })
    }

    private fun startReceivingData() {
        // Nothing is joined when there is no socket or no stored member info.
        socket?.let {
            val user = SpUtils.instance.memberInfo
            if (user == null) return

            // Each user has its own topic, keyed by uid.
            val channel = it.chan("sign:${user.uid}", null)
            val join = channel.join()
            join.receive("ignore", IgnoreJoinListener)
            join.receive("ok", JoinOkListener)
            channel.on(ChannelEvent.CLOSE.phxEvent, ChannelClosedListener)
            channel.on(ChannelEvent.ERROR.phxEvent, ChannelErrorListener)

            // server push events
            channel.on("main") { message ->
                DebugLogger.withTag(TAG).log("channel main: $message")
                val body = message.payload
                val event = body.get("event").asText()
                // An event string that SocketEvent does not know maps to null and is only logged.
                val eventId = SocketEvent.fromEvent(event)
                if (eventId != null) {
                    when (eventId) {
                        SocketEvent.SOCKET_MES_PROFILE -> {
                            val observable = ApiService.fetchMemberInfo()
                            throttleSubscribe(observable) { EventBusUtils.instance.postEvent("socket_mes_sign", "") }
                        }
                        SocketEvent.SOCKET_MES_VALID, SocketEvent.SOCKET_MES_INVALID -> {
                            val observable = ApiClient.fetchValidity()
                            throttleSubscribe(observable) { EventBusUtils.instance.postEvent("socket_mes_valid", "") }
                        }
                        SocketEvent.SOCKET_MES_TEMPLATE_CREATE, SocketEvent.SOCKET_MES_TEMPLATE_DELETE -> {
                            // Template pushes are neither fetched nor throttled; they post a
                            // refresh only while TemplateActivity is open.
                            if(ActivityManager.findActivity(TemplateActivity::class.java)!=null){
                                EventBusUtils.instance.postEvent("template_date_refresh", "")
                            }
                        }
                        SocketEvent.SOCKET_MES_TEMPLATE_UPLOADED -> {
                            // The inbox refresh is posted every time; the template refresh needs
                            // TemplateActivity to be open.
                            EventBusUtils.instance.postEvent("inbox_data_refresh", "")
                            if(ActivityManager.findActivity(TemplateActivity::class.java)!=null){
                                EventBusUtils.instance.postEvent("template_date_refresh", "")
                            }
                        }
                        SocketEvent.SOCKET_MES_PREFERENCE -> {//user setting changed
                            val observable = ApiService.fetchPreference()
                            throttleSubscribe(observable) { EventBusUtils.instance.postEvent("socket_mes_preference", "") }
                        }
                        SocketEvent.SOCKET_MES_SIGN_ADD, SocketEvent.SOCKET_MES_SIGN_DELETE -> {
                            val observable = ApiService.fetchSignatures(false, true)
                            throttleSubscribe(observable) { EventBusUtils.instance.postEvent("socket_mes_sign", "") }
                        }
                        SocketEvent.SOCKET_MES_STAMP_ADD, SocketEvent.SOCKET_MES_STAMP_DELETE -> {
                            val observable = ApiService.fetchSignatures(true, true)
                            throttleSubscribe(observable) { EventBusUtils.instance.postEvent("socket_mes_stamp", "") }
                        }
                        SocketEvent.SOCKET_MES_TASK_ADD,
                        SocketEvent.SOCKET_MES_TASK_DELETE,
                        SocketEvent.SOCKET_MES_TASK_UPDATE, SocketEvent.SOCKET_MES_TASK_SETTING_UPDATE,
                        SocketEvent.SOCKET_MES_TASK_STATUS_CHANGE, SocketEvent.SOCKET_MES_TASK_SIGN, SocketEvent.SOCKET_MES_TASK_COMPLETE,
                        SocketEvent.SOCKET_MES_TASK_EXPIRE -> {
                            // Task events fetch nothing; the event string is wrapped in an
                            // observable only so the refresh passes through the throttle, so a
                            // burst of task pushes yields one inbox refresh per window.
                            val observable = Observable.just(event).compose(RetrofitUtil.ioMain())
                            throttleSubscribe(observable) { EventBusUtils.instance.postEvent("inbox_data_refresh", "") }
                        }
                        SocketEvent.SOCKET_MES_MEMBER_VERIFY -> {
                            val observable = Observable.just(event).compose(RetrofitUtil.ioMain())
                            throttleSubscribe(observable) {
                                try {
                                    // The flags are read inside the callback; posts true when
                                    // either check is false, and a missing or bad field is only
                                    // logged.
                                    val isMailVerify = body.get("mail_verify").asBoolean()
                                    val isSecurityCheck = body.get("security_check").asBoolean()
                                    val isVerify = isMailVerify && isSecurityCheck
                                    EventBusUtils.instance.postEvent("Email or security certification", !isVerify)
                                } catch (e: Exception) {
                                    DebugLogger.withTag(TAG).log("member verify error:$e")
                                }
                            }
                        }
                        SocketEvent.SOCKET_MES_USER_SUBSCRIBE -> {
                            try {
                                val org = body.toString()
                                // The whole payload is parsed as a LimitBean and saved right away,
                                // with no throttle.
                                UserLimitInfoUtil.saveLimitBean(GsonUtil.jsonToBean<LimitBean>(org,object : TypeToken<LimitBean>() {}.type) as LimitBean)

                            } catch (e: Throwable) {
                                // malformed limit data is ignored
                            }
                        }
                        SocketEvent.SOCKET_MES_ATTACH_UPLOADED -> {
                            // The uploaded file's label is forwarded so listeners can match it to
                            // their upload.
                            val fileLabel = body.get("file_label").asText()
                            EventBusUtils.instance.postEvent("socket_upload_attach_done", fileLabel)
                        }
                        else -> DebugLogger.withTag(TAG).log("Unknown EventId: $eventId")
                    }
                } else {
                    DebugLogger.withTag(TAG).log("Unknown EventId: $eventId")
                }
            }
        }
    }

    /**
     * Join replies and channel close or error events are only logged; none of these listeners
     * reconnects.
     */
    private object IgnoreJoinListener : IMessageCallback {
        override fun onMessage(message: Envelope) {
            DebugLogger.withTag(TAG).log("channel join ignore:$message")
        }
    }

    private object JoinOkListener : IMessageCallback {
        override fun onMessage(message: Envelope) {
            DebugLogger.withTag(TAG).log("channel join ok:$message")
        }
    }

    private object ChannelClosedListener : IMessageCallback {
        override fun onMessage(message: Envelope) {
            DebugLogger.withTag(TAG).log("channel CLOSED:$message")
        }
    }

    private object ChannelErrorListener : IMessageCallback {
        override fun onMessage(message: Envelope) {
            DebugLogger.withTag(TAG).log("channel ERROR:$message")
        }
    }
}
