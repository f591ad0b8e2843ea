/*
 * Renders a rectangular patch of a PDF page into a new RGB_565 bitmap for Glide. loadData takes
 * the page from the PDFPageBitmapUrl model and passes its render settings to
 * loadDataWithRedirects. That method scales the page to the requested width and renders the patch
 * while holding KMPDFPage.lockObj, so renders that share that lock run one at a time. Two cancel
 * flags are used: the model's isCanceled skips the render, while this fetcher's isCancelled makes
 * a finished render return null.
 */
package com.briribex.kmpdfreader.loader;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.briribex.kmpdfkit.page.KMPDFPage;

/**
 *
 * page Bitmap Fether
 * Feed the bitmap
 */
public class KMPageBitmapFether implements DataFetcher<Bitmap> {
    private final static String TAG = "KMPDFFether";
    private PDFPageBitmapUrl glideUrl;
    private KMPDFPage kmpdfPage;
    /**
     * One attempt only: a failed or skipped render recurses with redirects 1, which throws.
     */
    private static final int MAXIMUM_REDIRECTS = 1;
    private volatile boolean isCancelled;

    public KMPageBitmapFether(PDFPageBitmapUrl img) {
        this.glideUrl = img;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        Bitmap result;
        kmpdfPage = glideUrl.getPage();
        try {
            isCancelled = false;
            result = loadDataWithRedirects(glideUrl.getPageIndex(), glideUrl.getWidth(), glideUrl.getHeight(),
                    glideUrl.getPatchX(), glideUrl.getPatchY(), glideUrl.getPatchW(), glideUrl.getPatchH(),
                    glideUrl.getBgColor(), glideUrl.isDrawAnnot(), glideUrl.isDrawForm(), 0);
            callback.onDataReady(result);
        } catch (Exception e) {
            callback.onLoadFailed(e);
        }
    }

    private Bitmap loadDataWithRedirects(int pageIndex, int width, int height, int patchX, int patchY,
                                         int patchW, int patchH, int bgColor, boolean drawAnnot,
                                         boolean drawForm, int redirects) throws Exception {
        if (redirects >= MAXIMUM_REDIRECTS) {
            throw new Exception("Too many (> " + MAXIMUM_REDIRECTS + ") redirects!");
        } else {
            Bitmap btm;
            if (kmpdfPage == null) {
                throw new Exception("KMPDFPage is null!");
            }

            if (patchW <= 0 || patchH <= 0) {
                throw new Exception("patchW or patchH is less than 0!");
            }

            // The bitmap is the patch size, not the full page size; width and height only set the
            // scale and the page area the patch is cut from.
            btm = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.RGB_565);

            RectF size = kmpdfPage.getSize();

            if (size == null) {
                throw new Exception("size is null!");
            }

            // An int divided by a float gives a float: a width of 1080 for a page 540 wide renders
            // at scale 2.0.
            float scale = width / size.width();
            boolean result = false;
            synchronized (KMPDFPage.lockObj) {
                // When the model is cancelled the render is skipped and result stays false, so the
                // retry throws and Glide gets onLoadFailed.
                if(!glideUrl.isCanceled()) {
                    result = kmpdfPage.renderPage(btm, scale, width, height, patchX, patchY, patchW, patchH,
                            bgColor, 255, 0, drawAnnot, drawForm);
                }
            }
            if (result && btm != null && !btm.isRecycled()) {
                return isCancelled ? null : btm;
            } else {
                return loadDataWithRedirects(pageIndex, width, height, patchX, patchY, patchW, patchH, bgColor,
                        drawAnnot, drawForm, redirects + 1);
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
