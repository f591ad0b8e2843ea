package com.briribex.android.signhere.flutter.pigeon

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Generated interface from Pigeon that represents a handler of messages from Flutter.
 * The secured-PDF API: whether a PDF is locked, and unlocking it with its passcode.
 */
interface HostSecuredPDFAPI {
  fun checkIfPdfLocked(filePath: String): Boolean?
  fun unlockPdfWith(passcode: String, filePath: String): UnlockPdfResult

  companion object {
    /** The codec used by HostSecuredPDFAPI. */
    val codec: MessageCodec<Any?> by lazy {
      PigeonDataCodec(PigeonType(UnlockPdfResult::class.java, UnlockPdfResult::fromList) { it.toList() })
    }

    /** Sets up an instance of `HostSecuredPDFAPI` to handle messages through the `binaryMessenger`. */
    fun setUp(binaryMessenger: BinaryMessenger, api: HostSecuredPDFAPI?) {
      fun method(name: String, body: (List<Any?>) -> Any?) =
        setUpHostMethod(binaryMessenger, "dev.flutter.pigeon.HostSecuredPDFAPI.$name", codec, api, body)
      method("checkIfPdfLocked") { api!!.checkIfPdfLocked(it[0] as String) }
      method("unlockPdfWith") { api!!.unlockPdfWith(it[0] as String, it[1] as String) }
    }
  }
}
