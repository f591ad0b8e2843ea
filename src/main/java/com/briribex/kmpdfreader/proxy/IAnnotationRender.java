package com.briribex.kmpdfreader.proxy;

import android.content.Context;
import android.graphics.Canvas;

/**
 * <p>
 * This interface defines how to draw annotation on the canvas. For each kind of annotation we will
 * need Implements this class to do some different work.
 * </p>
 */
public interface IAnnotationRender {
    /**
     * Draw this annotation on the canvas.
     *
     * @param context Context
     * @param canvas  all the proxy should be drawn on the PageView Canvas.
     * @param zoom    the PageView zoom level
     */
    void onDraw(Context context, Canvas canvas, float zoom);
}
