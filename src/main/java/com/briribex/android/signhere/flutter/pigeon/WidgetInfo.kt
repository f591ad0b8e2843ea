/*
 * Carries one widget's settings between the Dart side and the host. toList flattens it into an
 * eight-item positional list, and fromList rebuilds it from those same positions. The nested color
 * and field setting travel as their own lists, and the check state travels as its raw integer.
 */
package com.briribex.android.signhere.flutter.pigeon

/** Generated class from Pigeon that represents data sent in messages. */
data class WidgetInfo (
  val infoId: String,
  val email: String? = null,
  val color: WidgetColor? = null,
  val fieldSetting: FieldSetting_Pigeon,
  val isChecking: Boolean,
  val reviewable: Boolean,
  val fillable: Boolean,
  val checkState: ReviewCheckState
)
{
  fun toList(): List<Any?> {
    return listOf<Any?>(
      infoId,
      email,
      color?.toList(),
      fieldSetting.toList(),
      isChecking,
      reviewable,
      fillable,
      checkState.raw
    )
  }
  companion object {
    /**
     * Reads indexes 0 to 7 in the order toList writes them. A shorter list or a value of the wrong
     * type throws, and so does a raw check state for which ofRaw returns null, through the !!.
     */
    fun fromList(list: List<Any?>): WidgetInfo {
      val infoId = list[0] as String
      val email = list[1] as String?
      val color = (list[2]as List<Any?>?)?.let{WidgetColor.fromList(it)}
      val fieldSetting = FieldSetting_Pigeon.fromList(list[3] as List<Any?>)
      val isChecking = list[4] as Boolean
      val reviewable = list[5] as Boolean
      val fillable = list[6] as Boolean
      val checkState = ReviewCheckState.ofRaw(list[7] as Int)!!
      return WidgetInfo(infoId, email, color, fieldSetting, isChecking, reviewable, fillable, checkState)
    }
  }
}
