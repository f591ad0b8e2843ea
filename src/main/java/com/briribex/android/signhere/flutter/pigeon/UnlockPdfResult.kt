package com.briribex.android.signhere.flutter.pigeon

/**
 * UnlockPdfResult
 *
 * This file acts as a bridge layer between Flutter and Native where the left side represents Flutter & Dart and the right side represents Android Native Kotlin.
 */ data class UnlockPdfResult (
  val filePath: String? = null,
  val isPasswordError: Boolean? = null
)


{
  companion object {
    /**
     * Both entries may be null, but the list still needs two items or indexing throws.
     */
    fun fromList(list: List<Any?>): UnlockPdfResult {
      val filePath = list[0] as String?
      val isPasswordError = list[1] as Boolean?
      return UnlockPdfResult(filePath, isPasswordError)
    }
  }
  /**
   * Nulls are kept in place so fromList reads each field from a fixed index.
   */
  fun toList(): List<Any?> {
    return listOf<Any?>(
      filePath,
      isPasswordError,
    )
  }
}
