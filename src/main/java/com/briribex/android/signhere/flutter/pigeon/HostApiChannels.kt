package com.briribex.android.signhere.flutter.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** One data class of a host API: how it turns into its field list and back. */
internal class PigeonType<T : Any>(val type: Class<T>, val fromList: (List<Any?>) -> T, val toList: (T) -> List<Any?>)

/**
 * Codec of a host API: the standard types plus the API's data classes, each written as its tag
 * byte (128, 129, ... in the order given) followed by its fields as a list.
 */
@Suppress("UNCHECKED_CAST")
internal class PigeonDataCodec(private vararg val types: PigeonType<*>) : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        val pigeonType = types.getOrNull((type.toInt() and 0xff) - 128) ?: return super.readValueOfType(type, buffer)
        return (readValue(buffer) as? List<Any?>)?.let { pigeonType.fromList(it) }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        val index = types.indexOfFirst { it.type.isInstance(value) }
        if (index < 0) return super.writeValue(stream, value)
        stream.write(128 + index)
        writeValue(stream, (types[index] as PigeonType<Any>).toList(value!!))
    }
}

/**
 * Registers one method of a host API on the channel `dev.flutter.pigeon.<api>.<method>`: the
 * arguments arrive as a list, the reply is [wrapResult] of what [body] returns or [wrapError] of
 * what it throws. A null [api] removes the handler.
 */
internal fun setUpHostMethod(
    binaryMessenger: BinaryMessenger,
    channelName: String,
    codec: MessageCodec<Any?>,
    api: Any?,
    body: (List<Any?>) -> Any?
) {
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    if (api == null) {
        channel.setMessageHandler(null)
        return
    }
    channel.setMessageHandler { message, reply ->
        val wrapped = try {
            wrapResult(body(message as? List<Any?> ?: emptyList()).takeUnless { it == Unit })
        } catch (e: Throwable) {
            wrapError(e)
        }
        reply.reply(wrapped)
    }
}
