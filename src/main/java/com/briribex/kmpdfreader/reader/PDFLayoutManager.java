/*
 * Declares the layout contract: its setters take orientation, page sizes and scale and return the
 * manager for chaining, and its getters report content size and per-page rectangles, with and
 * without zoom.
 */
package com.briribex.kmpdfreader.reader;

import android.graphics.RectF;

import java.util.List;

public abstract class PDFLayoutManager {
    abstract PDFLayoutManager setScreenVertical(boolean isVertical);

    abstract PDFLayoutManager setPagesizes(List<RectF> sizes);

    abstract PDFLayoutManager setScale(float scale);

    abstract float getRealPDFScale(int position);

    abstract void refresh();

    abstract float getContentWidth();

    abstract float getContentHeight();

    abstract RectF getPageRect(int position);

    abstract RectF getPageNoZoomRect(int position);

    /**
     * Nothing in this class assigns these; subclasses must set them for the getters to return
     * anything other than 0.
     */
    protected float readerWidth;
    protected float readerHeight;
    protected int space = 10;
    protected float mScale = 1.0f;

    public float getReaderWidth() {
        return readerWidth;
    }

    public float getReaderHeight() {
        return readerHeight;
    }
}
