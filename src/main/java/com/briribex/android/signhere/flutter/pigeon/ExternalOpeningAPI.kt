/*
 * Sends a file path from Android to Dart over a pigeon-named basic message channel. createTask
 * wraps the path in a one-element list, encodes it with the shared codec, and invokes callback
 * when the reply comes back. The reply's contents are not read.
 */
package com.briribex.android.signhere.flutter.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

class ExternalOpeningAPI(private val binaryMessenger: BinaryMessenger) {
    companion object {
        /** The codec used by ExternalOpeningAPI. */
        val codec: MessageCodec<Any?> by lazy {
            StandardMessageCodec()
        }
    }
    fun createTask(filePathArg: String, callback: () -> Unit)
    {
        val channelName = "dev.flutter.pigeon.ExternalOpeningAPI.createTask"
        val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
        // The callback runs for any reply, including a null one.
        channel.send(listOf(filePathArg)) {
            callback()
        }
    }
}
