package com.briribex.android.signhere.flutter.pigeon

/**
 * Generated class from Pigeon that represents data sent in messages.
 * This class is stand alone and only for communication between Android and Dart.
 *
 * `type` 決定 [FieldSetting] 型別
 *
 * `page` 用 Long?，因為 flutter 端傳來的數字可能是 Int 也可能是 Long，讀取時統一轉成 Long。
 */
data class FieldSetting_Pigeon(
  val type: String,
  val objectId: String,
  val groupObjectId: String? = null,
  val valueType: String? = null,
  /**
   * 用於紀錄 Widget 填寫狀況。
   *
   * 這邊用 kotlin `Any?` 對應到 dart 端 `Object?`。
   */
  val value: Any? = null,
  val page: Long? = null,
  val coord: List<Double>? = null,
  val options: FieldSettingOptions_Pigeon,
  val imageRaw: String? = null
) {
  /**
   * fromList and toList share one field order, index 0 to 8; a field moved in one must move in the
   * other or Dart reads the wrong slots.
   */
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): FieldSetting_Pigeon {
      // type, objectId and options are required, so a null or missing entry there throws a cast
      // error rather than yielding a default.
      val type = pigeonVar_list[0] as String
      val objectId = pigeonVar_list[1] as String
      val groupObjectId = pigeonVar_list[2] as String?
      val valueType = pigeonVar_list[3] as String?
      val value = pigeonVar_list[4]
      // Small numbers arrive as Int, larger ones as Long
      val page = pigeonVar_list[5].let { num -> if (num is Int) num.toLong() else num as Long? }
      // The cast is unchecked, so a list holding non-Double items only fails later when an element
      // is read.
      val coord = pigeonVar_list[6] as List<Double>?
      val options = FieldSettingOptions_Pigeon.fromList(pigeonVar_list[7] as List<Any?>)
      val imageRaw = pigeonVar_list[8] as String?
      return FieldSetting_Pigeon(type, objectId, groupObjectId, valueType, value, page, coord, options, imageRaw)
    }
  }
  /**
   * Nested options are flattened with their own toList so the codec sends only lists and
   * primitives.
   */
  fun toList(): List<Any?> {
    return listOf(
      type,
      objectId,
      groupObjectId,
      valueType,
      value,
      page,
      coord,
      options.toList(),
      imageRaw,
    )
  }
}
