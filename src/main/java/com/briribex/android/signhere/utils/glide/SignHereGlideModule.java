package com.briribex.android.signhere.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.briribex.android.signhere.screen.signreader.loader.PdfBitmapLoaderFactory;
import com.briribex.android.signhere.screen.signreader.loader.PdfBitmapUrl;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module; Glide's annotation processor generates GlideApp from it. It teaches Glide
 * to render PDF pages (PdfBitmapUrl) into bitmaps.
 */
@GlideModule
public final class SignHereGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.append(PdfBitmapUrl.class, Bitmap.class, new PdfBitmapLoaderFactory());
    }
}
