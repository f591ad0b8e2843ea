package com.briribex.android.signhere.flutter.pigeon

/**
 * Generated class from Pigeon that represents data sent in messages.
 * 群組 Widget 專用的資料結構，為了表達群組之間共用的資料，因此這些
 * 欄位會放入 [FieldSettingGroup_Pigeon] 中，而 [infoId] 則會是標記
 * 每一組不同 Widget Info 群組的 ID。
 */
data class GroupWidgetInfo (
  val infoId: String,
  val email: String? = null,
  val color: WidgetColor? = null,
  val groupSetting: FieldSettingGroup_Pigeon,
  val widgetInfos: List<WidgetInfo>,
  val coord: List<Double>? = null

) {
  /**
   * Field order here must match toList exactly, index 0 to 5.
   */
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): GroupWidgetInfo {
      val infoId = pigeonVar_list[0] as String
      val email = pigeonVar_list[1] as String?
      val color = (pigeonVar_list[2] as List<Any?>?)?.let { WidgetColor.fromList(it) }
      val groupSetting = FieldSettingGroup_Pigeon.fromList(pigeonVar_list[3] as List<Any?>)
      // The cast is unchecked: items are not converted from nested lists the way color and
      // groupSetting are, so they must already be WidgetInfo objects.
      val widgetInfos = pigeonVar_list[4] as List<WidgetInfo>
      val coord = pigeonVar_list[5] as List<Double>?
      return GroupWidgetInfo(infoId, email, color, groupSetting, widgetInfos, coord)
    }
  }
  /**
   * widgetInfos is sent as is, unlike color and groupSetting, which are flattened.
   */
  fun toList(): List<Any?> {
    return listOf(
      infoId,
      email,
      color?.toList(),
      groupSetting.toList(),
      widgetInfos,
      coord,
    )
  }
}
