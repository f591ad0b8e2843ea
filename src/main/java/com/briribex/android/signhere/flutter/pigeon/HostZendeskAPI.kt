package com.briribex.android.signhere.flutter.pigeon

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Generated interface from Pigeon that represents a handler of messages from Flutter.
 * The help-desk API: the Flutter pages open the help-desk screens for a member.
 */
interface HostZendeskAPI {
  fun showReport(info: MemberInfoForZendesk)
  fun showQuestions(info: MemberInfoForZendesk)
  fun showReportGDPR(info: MemberInfoForZendesk)

  companion object {
    /** The codec used by HostZendeskAPI. */
    val codec: MessageCodec<Any?> by lazy {
      PigeonDataCodec(PigeonType(MemberInfoForZendesk::class.java, MemberInfoForZendesk::fromList) { it.toList() })
    }

    /** Sets up an instance of `HostZendeskAPI` to handle messages through the `binaryMessenger`. */
    fun setUp(binaryMessenger: BinaryMessenger, api: HostZendeskAPI?) {
      fun method(name: String, body: (List<Any?>) -> Any?) =
        setUpHostMethod(binaryMessenger, "dev.flutter.pigeon.HostZendeskAPI.$name", codec, api, body)
      method("showReport") { api!!.showReport(it[0] as MemberInfoForZendesk) }
      method("showQuestions") { api!!.showQuestions(it[0] as MemberInfoForZendesk) }
      method("showReportGDPR") { api!!.showReportGDPR(it[0] as MemberInfoForZendesk) }
    }
  }
}
