/*
 * Base Glide cache key for PDF bitmap models: subclasses supply a string through getCacheKey, and
 * equality, the hash and the disk-cache digest all derive from it, so two models with the same
 * string share cache entries.
 */
package com.briribex.kmpdfreader.loader;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.model.Headers;

import java.security.MessageDigest;

/**
 *
 * PDF Bitmap Url
 */
public abstract class PDFBitmapUrl implements Key {
    private final Headers headers = Headers.DEFAULT;

    /**
     * The key bytes and the hash are each computed once and reused, so fields changed after first
     * use change equals but not these two values.
     */
    private volatile byte[] cacheKeyBytes;
    private int hashCode;

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(getCacheKeyBytes());
    }

    private byte[] getCacheKeyBytes() {
        if (cacheKeyBytes == null) {
            cacheKeyBytes = getCacheKey().getBytes(CHARSET);
        }
        return cacheKeyBytes;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PDFBitmapUrl) {
            PDFBitmapUrl other = (PDFBitmapUrl) o;
            return getCacheKey().equals(other.getCacheKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            hashCode = getCacheKey().hashCode();
            hashCode = 31 * hashCode + headers.hashCode();
        }
        return hashCode;
    }

    protected abstract String getCacheKey();
}
