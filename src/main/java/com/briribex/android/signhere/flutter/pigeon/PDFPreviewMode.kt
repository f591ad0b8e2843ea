package com.briribex.android.signhere.flutter.pigeon

/**
 * PDFPreviewMode
 *
 * This file acts as a bridge layer between Flutter and Native where the left side represents Flutter & Dart and the right side represents Android Native Kotlin.
 */ public enum class PDFPreviewMode(val raw: Int) {
  /**
   * Raw numbers are what cross the bridge, so changing one breaks values already sent.
   */
  READONLY(0),
  SIGN(1),
  FILL(2),
  CREATE(3),
  READONLYTEMPLATECREATE(4),
  CREATEFILL(5),
  REVIEWING(6),
  REVIEWED(7),
  MODIFYING(8);

  companion object {
    /**
     * Returns null for any raw value without a matching entry, for example 9.
     */
    fun ofRaw(raw: Int): PDFPreviewMode? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
