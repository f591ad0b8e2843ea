/*
 * Extends Flutter's StandardMessageCodec so that the pigeon data classes can cross a channel.
 * writeValue writes a one-byte tag from 128 to 134, then the object's toList() form.
 * readValueOfType matches that tag and rebuilds the object with fromList. Any other value falls
 * through to the standard encoding.
 */
package com.briribex.android.signhere.flutter.pigeon

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Silences the warnings raised by the unchecked List<Any> casts below.
 */
@Suppress("UNCHECKED_CAST")
internal object FLTPDFViewAPICodec : StandardMessageCodec() {
	/**
	 * The tag arrives as a signed Byte, so a written 134 is matched here as 134 − 256 = −122
	 * (WidgetInfo).
	 */
	override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
		return when (type) {
			(-128).toByte() -> {
				// If the payload is not a list, as? yields null, and null is returned instead of
				// an exception being thrown.
				return (readValue(buffer) as? List<Any>)?.let {
					 FieldSettingGroupOptions_Pigeon.fromList(it) 
				}
			}
			(-127).toByte() -> {
				return (readValue(buffer) as? List<Any>)?.let {
					 FieldSettingGroup_Pigeon.fromList(it) 
				}
			}
			(-126).toByte() -> {
				return (readValue(buffer) as? List<Any>)?.let {
					 FieldSettingOptions_Pigeon.fromList(it) 
				}
			}
			(-125).toByte() -> {
				return (readValue(buffer) as? List<Any>)?.let {
					 FieldSetting_Pigeon.fromList(it) 
				}
			}
			(-124).toByte() -> {
				return (readValue(buffer) as? List<Any>)?.let {
					 GroupWidgetInfo.fromList(it) 
				}
			}
			(-123).toByte() -> {
				return (readValue(buffer) as? List<Any>)?.let {
					 WidgetColor.fromList(it) 
				}
			}
			(-122).toByte() -> {
				return (readValue(buffer) as? List<Any>)?.let {
					 WidgetInfo.fromList(it) 
				}
			}
			else -> super.readValueOfType(type, buffer)
		}
	}
	override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
		when (value) {
			is FieldSettingGroupOptions_Pigeon -> {
				stream.write(128)
				// The recursive call writes the list with standard list encoding, so any pigeon
				// objects nested in it get their own tags.
				writeValue(stream, value.toList())
			}
			is FieldSettingGroup_Pigeon -> {
				stream.write(129)
				writeValue(stream, value.toList())
			}
			is FieldSettingOptions_Pigeon -> {
				stream.write(130)
				writeValue(stream, value.toList())
			}
			is FieldSetting_Pigeon -> {
				stream.write(131)
				writeValue(stream, value.toList())
			}
			is GroupWidgetInfo -> {
				stream.write(132)
				writeValue(stream, value.toList())
			}
			is WidgetColor -> {
				stream.write(133)
				writeValue(stream, value.toList())
			}
			is WidgetInfo -> {
				stream.write(134)
				writeValue(stream, value.toList())
			}
			else -> super.writeValue(stream, value)
		}
	}
}
