package com.briribex.android.signhere.flutter.pigeon

/**
 * MemberInfoForZendesk
 *
 * This file acts as a bridge layer between Flutter and Native where the left side represents Flutter & Dart and the right side represents Android Native Kotlin.
 */ data class MemberInfoForZendesk (
  val account: String,
  val email: String,
  val isSubscribedAllAccess: Boolean,
  val isSubscribedDeluxe: Boolean,
  val isSubscribedKdanCloud: Boolean,
  val isSubscribeCredit: Boolean
)


{
  companion object {
    /**
     * Fields are read by position, so this order must match toList; a short list throws
     * IndexOutOfBoundsException and a null or wrongly typed entry throws ClassCastException.
     */
    fun fromList(list: List<Any?>): MemberInfoForZendesk {
      val account = list[0] as String
      val email = list[1] as String
      val isSubscribedAllAccess = list[2] as Boolean
      val isSubscribedDeluxe = list[3] as Boolean
      val isSubscribedKdanCloud = list[4] as Boolean
      val isSubscribeCredit = list[5] as Boolean
      return MemberInfoForZendesk(account, email, isSubscribedAllAccess, isSubscribedDeluxe, isSubscribedKdanCloud, isSubscribeCredit)
    }
  }
  /**
   * Entries are written in constructor order, which fromList relies on to rebuild the same object.
   */
  fun toList(): List<Any> {
    return listOf<Any>(
      account,
      email,
      isSubscribedAllAccess,
      isSubscribedDeluxe,
      isSubscribedKdanCloud,
      isSubscribeCredit,
    )
  }
}
