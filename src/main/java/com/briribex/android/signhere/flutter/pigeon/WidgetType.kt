/*
 * Names the widget kinds by the integer each is sent as; ofRaw maps an integer back and returns
 * null for any value outside 0 to 6.
 */
package com.briribex.android.signhere.flutter.pigeon

enum class WidgetType(val raw: Int) {
  STAMP(0),
  DATE(1),
  TEXT(2),
  CHECKBOX(3),
  CHECKBOXGROUP(4),
  RADIO(5),
  RADIOGROUP(6);

  companion object {
    fun ofRaw(raw: Int): WidgetType? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
