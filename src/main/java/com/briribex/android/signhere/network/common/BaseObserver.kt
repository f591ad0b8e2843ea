package com.briribex.android.signhere.network.common

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * An Observer that does nothing by default; `doFinally` registers work that runs once the stream
 * ends, by completing or by failing.
 */
open class BaseObserver<T> : Observer<T> {

    private var finallyAction: (() -> Unit)? = null

    fun doFinally(action: () -> Unit) {
        finallyAction = action
    }

    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: T) {}

    override fun onError(e: Throwable) {
        e.printStackTrace()
        runFinally()
    }

    override fun onComplete() {
        runFinally()
    }

    private fun runFinally() {
        finallyAction?.invoke()
        finallyAction = null
    }
}
