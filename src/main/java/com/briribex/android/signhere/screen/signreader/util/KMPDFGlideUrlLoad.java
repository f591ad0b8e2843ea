package com.briribex.android.signhere.screen.signreader.util;

import android.content.Context;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

/**
 * PDF LoadData
 */
public class KMPDFGlideUrlLoad implements ModelLoader<GlideUrl, InputStream> {

    /**
     * Option Timeout value.
     */
    public static final Option<Integer> TIMEOUT =
            Option.memory("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    /**
     * Model Cache
     */
    private final ModelCache<GlideUrl, GlideUrl> modelCache;

    /**
     * Context
     */
    private Context context;

    /**
     * Factory
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * Model Cache
         */
        private final ModelCache<GlideUrl, GlideUrl> modelCache = new ModelCache<>(500);

        /**
         * Context
         */
        private Context context;

        /**
         * Factory constructor method with a special parameter Context.
         *
         * @param context Context
         */
        public Factory(Context context) {
            this.context = context;
        }

        /**
         * Factory build method
         *
         * @param multiFactory factory
         * @return Model Load
         */
        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // Each loader gets the factory's context and cache, so all fetchers it creates render
            // with that context.
            return new KMPDFGlideUrlLoad(modelCache, context);
        }

        @Override
        public void teardown() {

        }
    }

    /**
     * Constructor
     */
    public KMPDFGlideUrlLoad() {
        // Without a cache and context, PDF keys would create KMPDFFetcher with a null context.
        this(null, null);
    }

    /**
     * Constructor
     *
     * @param modelCache GlideUrl
     * @param context    Context
     */
    public KMPDFGlideUrlLoad(ModelCache<GlideUrl, GlideUrl> modelCache, Context context) {
        this.modelCache = modelCache;
        this.context = context;
    }

    /**
     * Build Load Data
     *
     * @param model   GlideUrl
     * @param width   width
     * @param height  height
     * @param options Options
     * @return LoadData
     */
    @Override
    public LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height, Options options) {
        GlideUrl url = model;
        // Width and height are fixed at 0, so the cache only canonicalises equal GlideUrl
        // instances and ignores target size.
        if (modelCache != null) {
            url = modelCache.get(model, 0, 0);
            if (url == null) {
                modelCache.put(model, 0, 0, model);
                url = model;
            }
        }
        // The timeout applies only to HttpUrlFetcher; the custom fetchers ignore it. Unless
        // overridden, it is 2500 ms.
        int timeout = options.get(TIMEOUT);
        DataFetcher<InputStream> fetcher = null;
        // The prefix of the cache key picks the fetcher; keys without either prefix fall back to
        // plain HTTP loading.
        if (url.getCacheKey().startsWith(KMPDFFetcher.KM_PDF)) {
            fetcher = new KMPDFFetcher(url, context);
        } else if (url.getCacheKey().startsWith(KMImageFetcher.KM_IMAGE)) {
            fetcher = new KMImageFetcher(url);
        } else {
            fetcher = new HttpUrlFetcher(url, timeout);
        }
        return new LoadData(url, fetcher);
    }

    /**
     * Whether this loader handles the model
     *
     * @param model GlideUrl
     * @return true
     */
    @Override
    public boolean handles(GlideUrl model) {
        // Claims every GlideUrl, so where it is registered it also takes ordinary http URLs, which
        // go through HttpUrlFetcher.
        return true;
    }
}
