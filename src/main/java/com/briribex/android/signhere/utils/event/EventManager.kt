package com.briribex.android.signhere.utils.event

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Holds the latest event until a consumer reports it handled, so it is not delivered again.
 */
class EventManager<T : Any> : EventBroadcaster<T> {
    private val events = MutableLiveData<T>()

    override val eventLiveData: LiveData<out T> = events

    fun send(event: T) {
        events.postValue(event)
    }

    override fun onEventConsumed(event: T) {
        if (events.value == event) events.value = null
    }
}
