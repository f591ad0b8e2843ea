package com.briribex.android.signhere.flutter.pigeon

/**
 * WidgetColor
 *
 * This file acts as a bridge layer between Flutter and Native where the left side represents Flutter & Dart and the right side represents Android Native Kotlin.
 */ data class WidgetColor (
  val r: Double,
  val g: Double,
  val b: Double,
  val a: Double
)


{
  companion object {
    /**
     * Each channel must arrive as a Double; an Int entry throws ClassCastException instead of
     * converting.
     */
    fun fromList(list: List<Any?>): WidgetColor {
      val r = list[0] as Double
      val g = list[1] as Double
      val b = list[2] as Double
      val a = list[3] as Double
      return WidgetColor(r, g, b, a)
    }
  }
  /**
   * Channels are written in r, g, b, a order to match fromList.
   */
  fun toList(): List<Any> {
    return listOf<Any>(
      r,
      g,
      b,
      a,
    )
  }
}
