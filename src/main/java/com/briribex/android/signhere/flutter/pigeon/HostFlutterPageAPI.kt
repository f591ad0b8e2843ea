package com.briribex.android.signhere.flutter.pigeon

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Generated interface from Pigeon that represents a handler of messages from Flutter.
 * The reader page's API: what the Flutter page asks of the PDF reader view.
 */
@Suppress("UNCHECKED_CAST")
interface HostFlutterPageAPI {
  fun addSignature(info: WidgetInfo)
  fun addDate(info: WidgetInfo)
  fun addText(info: WidgetInfo)
  fun addHyperlink(info: WidgetInfo)
  fun addImage(info: WidgetInfo)
  fun addCheckBoxGroup(info: GroupWidgetInfo)
  fun addRadioButtonGroup(info: GroupWidgetInfo)
  fun updateWidget(info: WidgetInfo)
  fun updateWidgetByProfile(info: WidgetInfo)
  fun updateGroupWidget(info: GroupWidgetInfo)
  fun updateReviewWidget(info: WidgetInfo, goToPage: Boolean)
  fun getWidgetInfos(): MutableList<WidgetInfo>
  fun getGroupInfos(): MutableList<GroupWidgetInfo>
  fun initData(infos: MutableList<WidgetInfo>, groups: MutableList<GroupWidgetInfo>)
  fun updateWidgetInfoBySigner(signers: MutableList<Signer_Pigeon>)
  fun deleteSignatureById(id: Long)
  fun removeAllFocus()
  fun flattenPDF()
  fun scrollToPage(page: Long)
  fun updateSelectedWidgetIfNeeded(currentSigner: Signer_Pigeon, signers: MutableList<Signer_Pigeon>)
  fun focusWidget(info: WidgetInfo)
  fun focusGroupWidget(info: GroupWidgetInfo)

  companion object {
    /** The codec used by HostFlutterPageAPI. */
    val codec: MessageCodec<Any?> by lazy {
      PigeonDataCodec(
        PigeonType(FieldSettingGroupOptions_Pigeon::class.java, FieldSettingGroupOptions_Pigeon::fromList) { it.toList() },
        PigeonType(FieldSettingGroup_Pigeon::class.java, FieldSettingGroup_Pigeon::fromList) { it.toList() },
        PigeonType(FieldSettingOptions_Pigeon::class.java, FieldSettingOptions_Pigeon::fromList) { it.toList() },
        PigeonType(FieldSetting_Pigeon::class.java, FieldSetting_Pigeon::fromList) { it.toList() },
        PigeonType(GroupWidgetInfo::class.java, GroupWidgetInfo::fromList) { it.toList() },
        PigeonType(Signer_Pigeon::class.java, Signer_Pigeon::fromList) { it.toList() },
        PigeonType(WidgetColor::class.java, WidgetColor::fromList) { it.toList() },
        PigeonType(WidgetInfo::class.java, WidgetInfo::fromList) { it.toList() }
      )
    }

    /** Sets up an instance of `HostFlutterPageAPI` to handle messages through the `binaryMessenger`. */
    fun setUp(binaryMessenger: BinaryMessenger, api: HostFlutterPageAPI?) {
      fun method(name: String, body: (List<Any?>) -> Any?) =
        setUpHostMethod(binaryMessenger, "dev.flutter.pigeon.HostFlutterPageAPI.$name", codec, api, body)
      method("addSignature") { api!!.addSignature(it[0] as WidgetInfo) }
      method("addDate") { api!!.addDate(it[0] as WidgetInfo) }
      method("addText") { api!!.addText(it[0] as WidgetInfo) }
      method("addHyperlink") { api!!.addHyperlink(it[0] as WidgetInfo) }
      method("addImage") { api!!.addImage(it[0] as WidgetInfo) }
      method("addCheckBoxGroup") { api!!.addCheckBoxGroup(it[0] as GroupWidgetInfo) }
      method("addRadioButtonGroup") { api!!.addRadioButtonGroup(it[0] as GroupWidgetInfo) }
      method("updateWidget") { api!!.updateWidget(it[0] as WidgetInfo) }
      method("updateWidgetByProfile") { api!!.updateWidgetByProfile(it[0] as WidgetInfo) }
      method("updateGroupWidget") { api!!.updateGroupWidget(it[0] as GroupWidgetInfo) }
      method("updateReviewWidget") { api!!.updateReviewWidget(it[0] as WidgetInfo, it[1] as Boolean) }
      method("getWidgetInfos") { api!!.getWidgetInfos() }
      method("getGroupInfos") { api!!.getGroupInfos() }
      method("initData") { api!!.initData(it[0] as MutableList<WidgetInfo>, it[1] as MutableList<GroupWidgetInfo>) }
      method("updateWidgetInfoBySigner") { api!!.updateWidgetInfoBySigner(it[0] as MutableList<Signer_Pigeon>) }
      method("deleteSignatureById") { api!!.deleteSignatureById((it[0] as Number).toLong()) }
      method("removeAllFocus") { api!!.removeAllFocus() }
      method("flattenPDF") { api!!.flattenPDF() }
      method("scrollToPage") { api!!.scrollToPage((it[0] as Number).toLong()) }
      method("updateSelectedWidgetIfNeeded") {
        api!!.updateSelectedWidgetIfNeeded(it[0] as Signer_Pigeon, it[1] as MutableList<Signer_Pigeon>)
      }
      method("focusWidget") { api!!.focusWidget(it[0] as WidgetInfo) }
      method("focusGroupWidget") { api!!.focusGroupWidget(it[0] as GroupWidgetInfo) }
    }
  }
}
