package com.briribex.kmpdfkit.common;

import android.graphics.Color;

/**
 * Converts between the packed ARGB colours of the Java side and the RGB float arrays (0.0~1.0)
 * that the native side reads and writes.
 */
public class ColorUtils {

    /**
     * Packs a native RGB array into an opaque colour; a null array (an invalid handle, or no
     * colour set) gives 0, which callers read as "no colour".
     */
    public static int parseColor(float[] rgb) {
        if (rgb == null || rgb.length < 3) {
            return 0;
        }
        return Color.argb(255, toByte(rgb[0]), toByte(rgb[1]), toByte(rgb[2]));
    }

    /**
     * Splits a colour into {r, g, b, a}, each 0.0~1.0.
     */
    public static float[] toFloatArray(int color) {
        return new float[]{Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f};
    }

    private static int toByte(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255);
    }
}
