/*
 * Gives Glide a loader for PdfBitmapUrl models; build ignores the multi-model factory and returns
 * a fresh PdfBitmapModelLoader each time.
 */
package com.briribex.android.signhere.screen.signreader.loader

import android.graphics.Bitmap
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

class PdfBitmapLoaderFactory : ModelLoaderFactory<PdfBitmapUrl, Bitmap> {
    override fun build(unused: MultiModelLoaderFactory): ModelLoader<PdfBitmapUrl, Bitmap> = PdfBitmapModelLoader()

    override fun teardown() {}
}
