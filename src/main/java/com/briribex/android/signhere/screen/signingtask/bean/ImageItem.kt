/*
 * Holds a file path with a position; items compare by ascending position, so equal positions
 * compare as 0 when sorted.
 */
package com.briribex.android.signhere.screen.signingtask.bean

class ImageItem (var position: Int, var filePath: String) : Comparable<ImageItem> {
    override fun compareTo(o: ImageItem): Int {
        return when {
            position < o.position -> {
                -1
            }
            position > o.position -> {
                1
            }
            else -> {
                0
            }
        }
    }
}
