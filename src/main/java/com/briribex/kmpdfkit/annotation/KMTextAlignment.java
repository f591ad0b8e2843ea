/*
 * Maps integer alignment codes to left, center and right; valueOf(int) scans the constants and
 * returns ALIGNMENT_UNKNOWN for any unmatched code, such as 5.
 */
package com.briribex.kmpdfkit.annotation;

public enum KMTextAlignment {
    ALIGNMENT_UNKNOWN(-1),
    ALIGNMENT_LEFT(0),
    ALIGNMENT_CENTER(1),
    ALIGNMENT_RIGHT(2);

    public final int id;

    KMTextAlignment(int value) {
        this.id = value;
    }

    public static KMTextAlignment valueOf(int value) {
        for (KMTextAlignment t : KMTextAlignment.values()) {
            if (t.id == value) {
                return t;
            }
        }
        return ALIGNMENT_UNKNOWN;
    }
}
