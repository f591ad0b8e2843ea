package com.briribex.android.signhere.utils.eventbus

/**
 * The event posted by [EventBusUtils.postEvent]: subscribers switch on [key] and read [data].
 */
class EventMessage<T>(val key: String, val data: T)
