package com.briribex.android.signhere.flutter.pigeon

/**
 * SignTaskType
 *
 * This file acts as a bridge layer between Flutter and Native where the left side represents Flutter & Dart and the right side represents Android Native Kotlin.
 */ enum class SignTaskType(val raw: Int) {
  /**
   * Raw numbers cross the bridge and must stay unchanged.
   */
  NORMAL(0),
  GUESTSIGNING(1),
  TEMPLATE(2),
  KIOSK(3);

  companion object {
    /**
     * Returns null when raw has no entry, such as 4.
     */
    fun ofRaw(raw: Int): SignTaskType? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
