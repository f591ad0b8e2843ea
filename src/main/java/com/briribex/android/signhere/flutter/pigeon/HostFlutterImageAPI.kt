package com.briribex.android.signhere.flutter.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

/**
 * Generated interface from Pigeon that represents a handler of messages from Flutter.
 * API for use by Flutter to external native get image info.
 */
interface HostFlutterImageAPI {
  /**
   * Returns a [List<Double>] of the four corners coordinate of edge of the image file path passed
   */
  fun edgeDetectionOfImage(filePath: String, callback: (Result<List<Double>>) -> Unit)
  /**
   * Return a [String] file path of removed background
   */
  fun removeBackgroundOfImage(filePath: String, callback: (Result<String?>) -> Unit)

  companion object {
    /** The codec used by HostFlutterImageAPI. */
    val codec: MessageCodec<Any?> by lazy {
      // Default codec; it only carries standard types, which is why the data classes convert
      // themselves to and from plain lists.
      StandardMessageCodec()
    }
    /** Sets up an instance of `HostFlutterImageAPI` to handle messages through the `binaryMessenger`. */
    fun setUp(binaryMessenger: BinaryMessenger, api: HostFlutterImageAPI?) {
      // Each run block registers one method on its own channel, so the channel name must match the
      // one used on the Dart side.
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.HostFlutterImageAPI.edgeDetectionOfImage", codec)
        // Passing a null api removes the handlers, which detaches the host from both channels.
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val filePathArg = args[0] as String
            // The reply goes out only when the callback fires, so an implementation that never
            // calls it leaves the Dart call waiting.
            api.edgeDetectionOfImage(filePathArg) { result: Result<List<Double>> ->
              val error = result.exceptionOrNull()
              // Failures are checked first; on success getOrNull yields the value, which may be
              // null only for removeBackgroundOfImage.
              if (error != null) {
                reply.reply(wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          // Clears any earlier handler so later messages are no longer delivered to it.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.HostFlutterImageAPI.removeBackgroundOfImage", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val filePathArg = args[0] as String
            api.removeBackgroundOfImage(filePathArg) { result: Result<String?> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
