package com.briribex.android.signhere.flutter.pigeon

/**
 * ReviewCheckState
 *
 * This file acts as a bridge layer between Flutter and Native where the left side represents Flutter & Dart and the right side represents Android Native Kotlin.
 */ enum class ReviewCheckState(val raw: Int) {
  /**
   * Raw numbers cross the bridge and must stay unchanged.
   */
  NONE(0),
  UNCHECKED(1),
  PASSED(2),
  FAILED(3);

  companion object {
    /**
     * Returns null when raw has no entry, such as 4 or -1.
     */
    fun ofRaw(raw: Int): ReviewCheckState? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
