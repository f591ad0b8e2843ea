/*
 * Renders one PDF annotation's appearance into a bitmap for Glide. loadData reads the context and
 * area from the PDFAnnotBitmapUrl model. It takes a bitmap from Glide's bitmap pool, sized to the
 * area's absolute width and height, and asks the annotation to draw into it. The bitmap or the
 * exception then goes to Glide's callback. cancel only raises a flag, which a finished render
 * checks before it hands the bitmap back.
 */
package com.briribex.kmpdfreader.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;

/**
 *
 * Annot Bitmap Fether
 * Feed the bitmap
 */
public class KMAnnotBitmapFether implements DataFetcher<Bitmap> {
    private final static String TAG = "KMPDFFether";
    private PDFAnnotBitmapUrl glideUrl;
    /**
     * With a limit of 1, the first attempt (redirects 0) runs, and a failed draw recurses with 1,
     * which throws, so there is exactly one render attempt.
     */
    private static final int MAXIMUM_REDIRECTS = 1;
    private volatile boolean isCancelled;

    public KMAnnotBitmapFether(PDFAnnotBitmapUrl img) {
        this.glideUrl = img;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        Bitmap result;
        try {
            // Cleared on each load, so a cancel from an earlier use of this fetcher does not block
            // this one.
            isCancelled = false;
            RectF area = glideUrl.getArea();
            // The cast to int truncates before abs is applied, so an area 0.6 wide gives width 0
            // and the load fails.
            result = loadDataWithRedirects(glideUrl.getContext(), Math.abs((int)area.width()), Math.abs((int) area.height()), 0);
            callback.onDataReady(result);
        } catch (Exception e) {
            callback.onLoadFailed(e);
        }
    }

    private Bitmap loadDataWithRedirects(Context context, int width, int height, int redirects) throws Exception {
        if (redirects >= MAXIMUM_REDIRECTS) {
            throw new Exception("Too many (> " + MAXIMUM_REDIRECTS + ") redirects!");
        } else {
            Bitmap btm;
            if (context == null) {
                throw new Exception("Context is null!");
            }

            if (width <= 0 || height <= 0) {
                throw new Exception("width and height must be > 0");
            }

            KMPDFAnnotation kmpdfAnnotation = glideUrl.getKmpdfAnnotation();
            boolean result = false;

            BitmapPool pool = Glide.get(context).getBitmapPool();
            btm = pool.get(width, height, Bitmap.Config.ARGB_4444);

            if(kmpdfAnnotation != null && kmpdfAnnotation.isValid()) {
                result = kmpdfAnnotation.getAppearanceByPixel(btm);
            }

            if (result && btm != null && !btm.isRecycled()) {
                // A cancelled load still reports success to Glide, with null data.
                return isCancelled ? null : btm;
            } else {
                return loadDataWithRedirects(context, width, height, redirects + 1);
            }
        }
    }

    @Override
    public void cleanup() {
        glideUrl = null;
    }

    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }

    @Override
    public void cancel() {
        isCancelled = true;
    }

}
