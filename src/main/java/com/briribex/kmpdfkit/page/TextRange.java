/*
 * Plain mutable span of characters: location is the first index, length the count.
 */
package com.briribex.kmpdfkit.page;

public class TextRange {
    public int location;
    public int length;

    public TextRange(int location, int length) {
        this.location= location;
        this.length = length;
    }
}
