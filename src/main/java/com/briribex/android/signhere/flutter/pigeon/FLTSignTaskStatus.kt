/*
 * Maps integer task status codes 0–7 to enum values; ofRaw returns null for unknown codes.
 */
package com.briribex.android.signhere.flutter.pigeon

enum class FLTSignTaskStatus(val raw: Int) {
	NONE(0),
	WAITINGFORME(1),
	WAITINGFOROTHERS(2),
	COMPLETED(3),
	DRAFT(4),
	EXPIRED(5),
	CANCEL(6),
	VOIDED(7);

	companion object {
		fun ofRaw(raw: Int): FLTSignTaskStatus? {
			return values().firstOrNull { it.raw == raw }
		}
	}
}
