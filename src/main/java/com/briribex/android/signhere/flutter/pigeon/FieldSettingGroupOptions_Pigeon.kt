package com.briribex.android.signhere.flutter.pigeon

/**
 * Generated class from Pigeon that represents data sent in messages.
 */
data class FieldSettingGroupOptions_Pigeon (
	val force: Boolean,
	val isReadOnly: Boolean
)
{
	companion object {
		/**
		 * Fields are read by position and must follow the order in toList; a missing or
		 * non-Boolean entry throws.
		 */
		fun fromList(list: List<Any?>): FieldSettingGroupOptions_Pigeon {
			val force = list[0] as Boolean
			val isReadOnly = list[1] as Boolean
			return FieldSettingGroupOptions_Pigeon(force, isReadOnly)
		}
	}
	/**
	 * The order here, force then isReadOnly, is the wire format that fromList relies on.
	 */
	fun toList(): List<Any?> {
		return listOf(
			force,
			isReadOnly,
		)
	}
}
