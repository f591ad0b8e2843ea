/*
 * Glide model loader that turns a PDFAnnotBitmapUrl into a KMAnnotBitmapFether and uses the model
 * itself as the cache key, so caching rests on its getCacheKey. The nested Factory is what gets
 * registered with Glide to create this loader.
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
public class KMAnnotGlideUrlLoad implements ModelLoader<PDFAnnotBitmapUrl, Bitmap> {

    @Override
    public LoadData<Bitmap> buildLoadData(PDFAnnotBitmapUrl pdfAnnotUrl, int width, int height, Options options) {
        KMAnnotBitmapFether fether = new KMAnnotBitmapFether(pdfAnnotUrl);
        return new LoadData<>(pdfAnnotUrl, fether);
    }

    @Override
    public boolean handles(PDFAnnotBitmapUrl pdfAnnotUrl) {
        // Claims every model, so Glide never falls through to another loader for this type.
        return true;
    }

    public static class Factory implements ModelLoaderFactory<PDFAnnotBitmapUrl, Bitmap> {
        @Override
        public ModelLoader<PDFAnnotBitmapUrl, Bitmap> build(MultiModelLoaderFactory multiFactory) {
            return new KMAnnotGlideUrlLoad();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

}
