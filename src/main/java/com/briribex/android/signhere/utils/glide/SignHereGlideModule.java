package com.briribex.android.signhere.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.briribex.android.signhere.screen.signreader.util.KMPDFGlideUrlLoad;

import java.io.InputStream;

/**
 * The app's Glide module; Glide's annotation processor generates GlideApp from it. It teaches Glide
 * to render PDF pages (PdfBitmapUrl) into bitmaps, and to load GlideUrls through KMPDFGlideUrlLoad
 * (PDF pages and base64 images under its own protocols, the rest over HTTP).
 */
@GlideModule
public final class SignHereGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Named in full, not imported: the loaders are Kotlin, compiled after Glide's processor reads
        // this file (which resolves imports but not method bodies).
        registry.append(com.briribex.android.signhere.screen.signreader.loader.PdfBitmapUrl.class, Bitmap.class,
                new com.briribex.android.signhere.screen.signreader.loader.PdfBitmapLoaderFactory());
        registry.replace(GlideUrl.class, InputStream.class, new KMPDFGlideUrlLoad.Factory(context));
    }
}
