package com.briribex.kmpdfreader.utils;

import android.content.Context;

/**
 * Sizes for page thumbnails.
 */
public class DisplayUtils {

    /**
     * Width in pixels to render a page thumbnail at: half the screen width.
     */
    public static int getThumbnailWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels / 2;
    }
}
