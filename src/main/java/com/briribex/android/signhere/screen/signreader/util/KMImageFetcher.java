package com.briribex.android.signhere.screen.signreader.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.LogTime;
import com.briribex.android.signhere.utils.BitmapUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 單頁瀏覽原型 Image Fetcher
 */
public class KMImageFetcher implements DataFetcher<InputStream> {

    /**
     * 自訂協定
     */
    public final static String KM_IMAGE = "KMImage:";

    /**
     * Debug Tag
     */
    private static final String TAG = "KMImageFetcher";

    /**
     * Tag to image source
     */
    private static final String TAG_SOURCE = "source";

    /**
     * Bitmap
     */
    private Bitmap bitmap;

    /**
     * Byte Array Output Stream
     */
    private ByteArrayOutputStream byteArrayOutputStream;

    /**
     * Byte Array Input Stream
     */
    private ByteArrayInputStream byteArrayInputStream;

    /**
     * GlideUrl
     */
    private GlideUrl glideUrl;

    /**
     * is Cancelled
     */
    private volatile boolean isCancelled;

    /**
     * Max Redirects
     */
    private static final int MAXIMUM_REDIRECTS = 5;

    /**
     * To Custom URL
     *
     * @param source Image source
     * @return Custom URL
     */
    public static String getUrl(String source) {
        // The source is inserted without JSON escaping, so a quote or backslash in it makes the
        // key unparseable in loadData. The cache key is the whole string, so equal sources share
        // one cache entry.
        return String.format("%s{\"%s\":\"%s\"}", KM_IMAGE, TAG_SOURCE, source);
    }

    /**
     * Constructor
     *
     * @param url URL
     */
    public KMImageFetcher(GlideUrl url) {
        glideUrl = url;
    }

    /**
     * Load Data
     *
     * @param priority Priority
     * @param callback DataCallback
     */
    @Override
    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
        // The cache key carries the "KMImage:" prefix; everything after the first colon must be
        // the JSON object built by getUrl.
        String url = glideUrl.getCacheKey();
        long startTime = LogTime.getLogTime();
        try {
            // indexOf finds the first colon, which belongs to the prefix, so colons inside the
            // source are kept.
            String urlStr = url.substring(url.indexOf(":") + 1);
            JSONObject jsonObject = new JSONObject(urlStr);
            String source = jsonObject.getString(TAG_SOURCE);
            // A null result (cancelled) is still passed to onDataReady rather than reported as a
            // failure.
            InputStream result = loadDataWithRedirects(source, 0);
            callback.onDataReady(result);
        } catch (JSONException e) {
            callback.onLoadFailed(e);
        } catch (Exception e) {
            callback.onLoadFailed(e);
        } finally {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Finished http url fetcher fetch in " + LogTime.getElapsedMillis(startTime));
            }
        }
    }

    /**
     * Load Data With Redirects
     *
     * @param source        Image source
     * @param redirectCount Redirect Count
     * @return InputStream
     */
    private InputStream loadDataWithRedirects(String source, int redirectCount)
            throws Exception {
        // Each retry decodes the same source again; after five attempts (counts 0 to 4) the load
        // fails with an exception.
        if (redirectCount >= MAXIMUM_REDIRECTS) {
            throw new Exception("Too many (> " + MAXIMUM_REDIRECTS + ") redirects!");
        } else {
            bitmap = BitmapUtil.string2Bitmap(source);
            // A null or already recycled bitmap is treated as a transient failure and retried with
            // the same source.
            if (bitmap == null || bitmap.isRecycled()) {
                return loadDataWithRedirects(source, redirectCount + 1);
            } else {
                byteArrayOutputStream = new ByteArrayOutputStream();
                // The PNG is written to an in-memory buffer, so the whole encoded image is held
                // twice: once as the buffer and once as the copied byte array.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                // An empty encoding releases the current buffers and bitmap before retrying, so
                // the retry starts from fresh fields.
                if (byteArrayOutputStream.size() <= 0) {
                    cleanup();
                    return loadDataWithRedirects(source, redirectCount + 1);
                } else {
                    byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                    // Cancellation is only checked after decoding and encoding finish; the work is
                    // not interrupted midway.
                    if (isCancelled) {
                        return null;
                    } else {
                        return byteArrayInputStream;
                    }
                }
            }
        }
    }

    /**
     * ReCycle
     */
    @Override
    public void cleanup() {
        // Closing byte array streams has no effect on their data, so ignoring IOException loses
        // nothing.
        if (byteArrayInputStream != null) {
            try {
                byteArrayInputStream.close();
            } catch (IOException e) {
            }
        }
        if (byteArrayOutputStream != null) {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
            }
        }
        // The bitmap is recycled here, after Glide has consumed the stream, because the stream
        // holds a copy of its bytes and not the bitmap.
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public DataSource getDataSource() {
        // Reported as REMOTE, which shapes how Glide's disk cache treats the result even though
        // the bytes come from a local decode.
        return DataSource.REMOTE;
    }

    /**
     * Async Cancel
     */
    @Override
    public void cancel() {
        // Only sets a flag; a loadData already running sees it at its next check and returns null.
        isCancelled = true;
    }
}
