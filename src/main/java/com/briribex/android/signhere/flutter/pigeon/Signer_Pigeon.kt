package com.briribex.android.signhere.flutter.pigeon

/**
 * Signer_Pigeon
 *
 * This file acts as a bridge layer between Flutter and Native where the left side represents Flutter & Dart and the right side represents Android Native Kotlin.
 */ data class Signer_Pigeon (
  val id: String,
  val email: String
)


{
  companion object {
    /**
     * Index 0 is id and index 1 is email; the order must match toList, and a null entry throws
     * ClassCastException.
     */
    fun fromList(list: List<Any?>): Signer_Pigeon {
      val id = list[0] as String
      val email = list[1] as String
      return Signer_Pigeon(id, email)
    }
  }
  fun toList(): List<Any> {
    return listOf<Any>(
      id,
      email,
    )
  }
}
