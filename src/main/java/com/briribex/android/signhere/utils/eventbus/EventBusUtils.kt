/*
 * Wraps the default greenrobot EventBus. postEvent packs a key and payload into an EventMessage
 * for registered subscribers, while register and unregister check the current registration first,
 * so repeated calls do nothing.
 */
package com.briribex.android.signhere.utils.eventbus

import org.greenrobot.eventbus.EventBus

class EventBusUtils {

    companion object {
        @JvmStatic
        val instance: EventBusUtils by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            EventBusUtils()
        }
    }

    fun <T> postEvent(key: String?, data: T) {
        // A null key throws NullPointerException here.
        EventBus.getDefault().post(EventMessage(key!!, data))
    }

    fun register(subscriber: Any?) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber)
        }
    }

    fun unregister(subscriber: Any?) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber)
        }
    }
}
