/*
 * Glide model loader for page patches: it wraps each PDFPageBitmapUrl in a new KMPageBitmapFether
 * and uses the model as the cache key, so distinct patches get distinct entries only through
 * getCacheKey.
 */
package com.briribex.kmpdfreader.loader;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

/**
 *
 * Glide Load
 */
public class KMPageGlideUrlLoad implements ModelLoader<PDFPageBitmapUrl, Bitmap> {

    @Override
    public LoadData<Bitmap> buildLoadData(PDFPageBitmapUrl pdfUrl, int width, int height, Options options) {
        KMPageBitmapFether fether = new KMPageBitmapFether(pdfUrl);
        return new LoadData<>(pdfUrl, fether);
    }

    @Override
    public boolean handles(PDFPageBitmapUrl pdfUrl) {
        // Accepts every model of this type; bad values are caught in the fetcher, which fails the
        // load.
        return true;
    }

    public static class Factory implements ModelLoaderFactory<PDFPageBitmapUrl, Bitmap> {
        @Override
        public ModelLoader<PDFPageBitmapUrl, Bitmap> build(MultiModelLoaderFactory multiFactory) {
            return new KMPageGlideUrlLoad();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

}
