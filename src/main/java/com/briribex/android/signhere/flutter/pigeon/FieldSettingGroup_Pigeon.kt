/*
 * Converts a field group of id, type and nested options to and from a three-slot list, with
 * fromList and toList sharing one index order.
 */
package com.briribex.android.signhere.flutter.pigeon

data class FieldSettingGroup_Pigeon (
  val groupId: String,
  val type: String,
  val options: FieldSettingGroupOptions_Pigeon

) {
  companion object {
    fun fromList(list: List<Any?>): FieldSettingGroup_Pigeon {
      val groupId = list[0] as String
      val type = list[1] as String
      // Slot 2 holds a nested list, which the options class decodes.
      val options = FieldSettingGroupOptions_Pigeon.fromList(list[2] as List<Any?>)
      return FieldSettingGroup_Pigeon(groupId, type, options)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      groupId,
      type,
      options.toList(),
    )
  }
}
