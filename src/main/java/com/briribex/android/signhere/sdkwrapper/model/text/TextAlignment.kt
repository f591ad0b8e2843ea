/*
 * Maps the three text alignments between the lowercase strings that settings carry and the PDF
 * kit's KMTextAlignment, in both directions.
 */
package com.briribex.android.signhere.sdkwrapper.model.text

import com.briribex.kmpdfkit.annotation.KMTextAlignment

enum class TextAlignment(val value: String) {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    /**
     * The when lists all three constants with no else branch, so a new constant will not compile
     * until it is mapped here.
     */
    fun toKMTextAlignment(): KMTextAlignment = when (this) {
        LEFT -> KMTextAlignment.ALIGNMENT_LEFT
        CENTER -> KMTextAlignment.ALIGNMENT_CENTER
        RIGHT -> KMTextAlignment.ALIGNMENT_RIGHT
    }

    companion object {
        /**
         * Matching is exact and case-sensitive; null or unknown strings return null.
         */
        fun parse(value: String?): TextAlignment? {
            // A linear search over values(); a null argument matches no constant and falls through
            // to null.
            for (alignment in values()) {
                if (alignment.value == value)
                    return alignment
            }
            return null
        }
    }
}
