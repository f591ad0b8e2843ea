/*
 * Converts sixteen optional field settings to and from a positional list, and every slot may be
 * null so that unset settings travel as null. fromList reads slots 0 to 15 in constructor order,
 * and toList writes them back in that same order. Adding or moving a setting therefore means
 * changing both methods.
 */
package com.briribex.android.signhere.flutter.pigeon

data class FieldSettingOptions_Pigeon (
  val force: Boolean? = null,
  val defaultValue: Any? = null,
  val defaultType: String? = null,
  val isReadOnly: Boolean? = null,
  val isMultiLine: Boolean? = null,
  val placeholder: String? = null,
  val fontSize: Long? = null,
  val isFontSizeFixed: Boolean? = null,
  val alignment: String? = null,
  val isAlignmentFixed: Boolean? = null,
  val length: Long? = null,
  val validation: String? = null,
  val validationRegex: String? = null,
  val dateFormat: String? = null,
  val dateSetting: String? = null,
  val dateZone: Long? = null

) {
  companion object {
    fun fromList(list: List<Any?>): FieldSettingOptions_Pigeon {
      // A wrong type in any slot throws ClassCastException, and a list shorter than sixteen throws
      // IndexOutOfBoundsException.
      val force = list[0] as Boolean?
      val defaultValue = list[1]
      val defaultType = list[2] as String?
      val isReadOnly = list[3] as Boolean?
      val isMultiLine = list[4] as Boolean?
      val placeholder = list[5] as String?
      val fontSize = list[6].let { if (it is Int) it.toLong() else it as Long? }
      val isFontSizeFixed = list[7] as Boolean?
      val alignment = list[8] as String?
      val isAlignmentFixed = list[9] as Boolean?
      val length = list[10].let { if (it is Int) it.toLong() else it as Long? }
      val validation = list[11] as String?
      val validationRegex = list[12] as String?
      val dateFormat = list[13] as String?
      val dateSetting = list[14] as String?
      val dateZone = list[15].let { if (it is Int) it.toLong() else it as Long? }
      return FieldSettingOptions_Pigeon(force, defaultValue, defaultType, isReadOnly, isMultiLine, placeholder, fontSize, isFontSizeFixed, alignment, isAlignmentFixed, length, validation, validationRegex, dateFormat, dateSetting, dateZone)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      force,
      defaultValue,
      defaultType,
      isReadOnly,
      isMultiLine,
      placeholder,
      fontSize,
      isFontSizeFixed,
      alignment,
      isAlignmentFixed,
      length,
      validation,
      validationRegex,
      dateFormat,
      dateSetting,
      dateZone,
    )
  }
}
