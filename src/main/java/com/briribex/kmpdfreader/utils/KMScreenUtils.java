/*
 * Converts dp to pixels and reads screen size from the context's display metrics.
 */
package com.briribex.kmpdfreader.utils;

import android.content.Context;

/**
 * Screen size and dp to pixel conversion.
 */
public class KMScreenUtils {

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10dp at density
     * 2.625 gives 26.75, which truncates to 26.
     */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
