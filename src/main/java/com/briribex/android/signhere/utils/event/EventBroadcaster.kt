/*
 * Contract for publishing events via LiveData; observers report each event back once they have
 * handled it.
 */
package com.briribex.android.signhere.utils.event

import androidx.lifecycle.LiveData

interface EventBroadcaster<out T : Any> {
    val eventLiveData: LiveData<out T>
    fun onEventConsumed(event: @UnsafeVariance T)
}
