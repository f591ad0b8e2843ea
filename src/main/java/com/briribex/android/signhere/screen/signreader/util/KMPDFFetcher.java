package com.briribex.android.signhere.screen.signreader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.LogTime;
import com.briribex.android.signhere.sdkwrapper.PdfBasicInfoHelper;
import com.briribex.kmpdfkit.document.KMPDFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Pdf Fetcher
 */
public class KMPDFFetcher implements DataFetcher<InputStream> {

    /**
     * 自訂協定
     */
    public final static String KM_PDF = "KMPDF:";

    /**
     * Debug Tag
     */
    private static final String TAG = "KMPDFFetcher";

    /**
     * Tag to pdf file
     */
    private static final String TAG_FILE = "file";

    /**
     * Tag to password
     */
    private static final String TAG_PASSWORD = "password";

    /**
     * Tag to page index
     */
    private static final String TAG_PAGE_INDEX = "pageIndex";

    /**
     * Tag to width
     */
    private static final String TAG_WIDTH = "width";

    /**
     * Tag to show mode
     */
    private static final String TAG_SHOW_MODE = "showmode";

    /**
     * Tag to draw annotation
     */
    private static final String TAG_DRAW_ANNOTATION = "drawannot";

    /**
     * Max Redirects
     */
    private static final int MAXIMUM_REDIRECTS = 5;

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
     * KMPDFDocument
     */
    private KMPDFDocument tempDocument;

    /**
     * Temp File Path
     */
    private String tempFilePath;

    /**
     * Temp File Uri
     */
    private Uri tempFileUri;

    /**
     * Context
     */
    private final Context context;

    /**
     * GlideUrl
     */
    private final GlideUrl glideUrl;

    /**
     * is Cancelled
     */
    private volatile boolean isCancelled;

    /**
     * To Custom URL
     *
     * @param file      Pdf file
     * @param pageIndex Page Index
     * @param width     Width
     * @return Custom URL
     */
    public static String getUrl(String file, int pageIndex, int width) {
        // With no password, the key's password field becomes the JSON literal null.
        return getUrl(file, null, pageIndex, width);
    }

    /**
     * To Custom URL
     *
     * @param file      Pdf file
     * @param password  Password
     * @param pageIndex Page Index
     * @param width     Width
     * @return Custom URL
     */
    public static String getUrl(String file, String password, int pageIndex, int width) {
        return getUrl(file, password, pageIndex, width, true);
    }

    /**
     * To Custom URL
     *
     * @param file      Pdf file
     * @param password  Password
     * @param pageIndex Page Index
     * @param width     Width
     * @return Custom URL
     */
    public static String getUrl(String file, String password, int pageIndex, int width, boolean isDrawAnnotation) {
        return getUrl(file, password, pageIndex, width, 0, isDrawAnnotation);
    }

    /**
     * To Custom URL
     *
     * @param file      Pdf file
     * @param password  Password
     * @param pageIndex Page Index
     * @param width     Width
     * @return Custom URL
     */
    public static String getUrl(String file, String password, int pageIndex, int width, int showMode, boolean isDrawAnnotation) {
        // Numbers are written as quoted strings, yet getInt still reads them because org.json
        // converts numeric strings. Locale.US keeps digits ASCII. Quotes and backslashes in the
        // file and password are escaped. Example: file "a.pdf", page 2, width 800, mode
        // 0, annotation on gives
        // KMPDF:{"file":"a.pdf","pageIndex":"2","width":"800","showmode":"0","drawannot":"1","password":null}.
        return String.format(Locale.US, "%s{\"%s\":\"%s\",\"%s\":\"%d\",\"%s\":\"%d\",\"%s\":\"%d\",\"%s\":\"%d\",\"%s\":%s}",
                KM_PDF,
                TAG_FILE, escape(file),
                TAG_PAGE_INDEX, pageIndex,
                TAG_WIDTH, width,
                TAG_SHOW_MODE, showMode,
                TAG_DRAW_ANNOTATION, isDrawAnnotation ? 1 : 0,
                TAG_PASSWORD, password == null ? null : "\"" + escape(password) + "\"");
    }

    private static String escape(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * To Custom URL
     *
     * @param uri       Pdf file Uri
     * @param pageIndex Page Index
     * @param width     Width
     * @return Custom URL
     */
    public static String getUrl(Uri uri, int pageIndex, int width) {
        return getUrl(uri, null, pageIndex, width);
    }

    /**
     * To Custom URL
     *
     * @param uri       Pdf file Uri
     * @param password  Password
     * @param pageIndex Page Index
     * @param width     Width
     * @return Custom URL
     */
    public static String getUrl(Uri uri, String password, int pageIndex, int width) {
        return getUrl(uri, password, pageIndex, width, true);
    }

    /**
     * To Custom URL
     *
     * @param uri       Pdf file Uri
     * @param password  Password
     * @param pageIndex Page Index
     * @param width     Width
     * @return Custom URL
     */
    public static String getUrl(Uri uri, String password, int pageIndex, int width, boolean isDrawAnnotation) {
        return getUrl(uri, password, pageIndex, width, 0, isDrawAnnotation);
    }

    /**
     * To Custom URL
     *
     * @param uri       Pdf file Uri
     * @param password  Password
     * @param pageIndex Page Index
     * @param width     Width
     * @return Custom URL
     */
    public static String getUrl(Uri uri, String password, int pageIndex, int width, int showMode, boolean isDrawAnnotation) {
        // A Uri is stored as its string form; loadData routes it back to the Uri path when it
        // starts with "content" or "file".
        return getUrl(uri.toString(), password, pageIndex, width, showMode, isDrawAnnotation);
    }

    /**
     * Constructor
     *
     * @param url     URL
     * @param context Context
     */
    public KMPDFFetcher(GlideUrl url, Context context) {
        glideUrl = url;
        this.context = context;
    }

    /**
     * Load Data
     *
     * @param priority Priority
     * @param callback DataCallback
     */
    @Override
    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
        String url = glideUrl.getCacheKey();
        // The start time is taken but never used, so this fetcher logs no duration.
        LogTime.getLogTime();

        try {
            // The first colon ends the "KMPDF:" prefix, so colons in the file path or Uri stay in
            // the JSON text.
            String urlStr = url.substring(url.indexOf(":") + 1);
            JSONObject jsonObject = new JSONObject(urlStr);
            String file = jsonObject.getString(TAG_FILE);
            int pageIndex = jsonObject.getInt(TAG_PAGE_INDEX);
            int width = jsonObject.getInt(TAG_WIDTH);
            int showMode = jsonObject.getInt(TAG_SHOW_MODE);
            int annotation = jsonObject.getInt(TAG_DRAW_ANNOTATION);
            // When the key holds password null, a Java null reaches open.
            String password = jsonObject.isNull(TAG_PASSWORD) ? null : jsonObject.getString(TAG_PASSWORD);
            InputStream result;
            // Strings starting with "content" or "file" are parsed as Uri; any other string is
            // opened as a plain path.
            if (!file.startsWith("content") && !file.startsWith("file")) {
                // The flag was written as 1 or 0 by getUrl; any value other than 1 turns
                // annotation drawing off.
                result = loadDataWithRedirects(file, password, pageIndex, width, showMode, annotation == 1, 0);
            } else {
                result = loadDataWithRedirects(Uri.parse(file), password, pageIndex, width, showMode, annotation == 1, 0);
            }
            // A null result from a failed open or cancellation is delivered as data, not through
            // onLoadFailed.
            callback.onDataReady(result);
        } catch (Exception e) {
            callback.onLoadFailed(e);
        }
    }

    /**
     * Load Data With Redirects
     *
     * @param file          Pdf file
     * @param password      Password
     * @param pageIndex     Page Index
     * @param width         Width
     * @param redirectCount Redirect Count
     * @return InputStream
     */
    private InputStream loadDataWithRedirects(String file, String password, int pageIndex, int width, int showMode, boolean isDrawAnnotation, int redirectCount)
            throws Exception {
        // Retries render the page again from the same document; the fifth failed attempt throws.
        if (redirectCount >= MAXIMUM_REDIRECTS) {
            throw new Exception("Too many (> " + MAXIMUM_REDIRECTS + ") redirects!");
        } else {
            KMPDFDocument kmPDFDocument;
            // The opened document is reused while the path matches, so a retry after an empty bitmap
            // does not reopen the file. A failed open returns null at once and is never retried.
            if (tempFilePath == null || !tempFilePath.equals(file) || tempDocument == null) {
                kmPDFDocument = new KMPDFDocument(context);
                KMPDFDocument.PSOPDFDocumentError result = kmPDFDocument.open(file, password);
                if (result == KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorSuccess) {
                    tempDocument = kmPDFDocument;
                    tempFilePath = file;
                } else {
                    return null;
                }
            } else {
                kmPDFDocument = tempDocument;
            }
            // Rendering goes through the shared PdfBasicInfoHelper instance at the requested
            // width.
            bitmap = PdfBasicInfoHelper.INSTANCE.getBitmap(kmPDFDocument, pageIndex, width, isDrawAnnotation);
            if (bitmap == null || bitmap.isRecycled()) {
                return loadDataWithRedirects(file, password, pageIndex, width, showMode, isDrawAnnotation, redirectCount + 1);
            } else {
                byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                // An empty PNG releases the current buffers, bitmap and document before the retry
                // creates new ones.
                if (byteArrayOutputStream.size() <= 0) {
                    cleanup();
                    return loadDataWithRedirects(file, password, pageIndex, width, showMode, isDrawAnnotation, redirectCount + 1);
                } else {
                    byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                    // The flag is read only after rendering and encoding finish, so a cancelled
                    // load still pays the full cost.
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
     * Load Data With Redirects
     *
     * @param file          Pdf file
     * @param password      Password
     * @param pageIndex     Page Index
     * @param width         Width
     * @param redirectCount Redirect Count
     * @return InputStream
     */
    private InputStream loadDataWithRedirects(Uri file, String password, int pageIndex, int width, int showMode, boolean isDrawAnnotation, int redirectCount)
            throws Exception {
        if (redirectCount >= MAXIMUM_REDIRECTS) {
            throw new Exception("Too many (> " + MAXIMUM_REDIRECTS + ") redirects!");
        } else {
            KMPDFDocument kmPDFDocument;
            // The opened document is reused while the Uri matches, so a retry after an empty bitmap
            // does not reopen the file.
            if (tempFileUri == null || !tempFileUri.equals(file) || tempDocument == null) {
                kmPDFDocument = new KMPDFDocument(context);
                KMPDFDocument.PSOPDFDocumentError result = kmPDFDocument.open(file, password);
                if (result == KMPDFDocument.PSOPDFDocumentError.kPDFDocumentErrorSuccess) {
                    tempDocument = kmPDFDocument;
                    tempFileUri = file;
                } else {
                    return null;
                }
            } else {
                kmPDFDocument = tempDocument;
            }
            bitmap = PdfBasicInfoHelper.INSTANCE.getBitmap(kmPDFDocument, pageIndex, width, isDrawAnnotation);
            if (bitmap == null || bitmap.isRecycled()) {
                return loadDataWithRedirects(file, password, pageIndex, width, showMode, isDrawAnnotation, redirectCount + 1);
            } else {
                byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                if (byteArrayOutputStream.size() <= 0) {
                    cleanup();
                    return loadDataWithRedirects(file, password, pageIndex, width, showMode, isDrawAnnotation, redirectCount + 1);
                } else {
                    byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                    // Same late cancellation check as the string path: the finished stream is
                    // dropped and null is returned.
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
        // The streams, the bitmap and the opened document are released here.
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
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
        if (tempDocument != null) {
            tempDocument.close();
            tempDocument = null;
        }
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public DataSource getDataSource() {
        // REMOTE is reported although the page is rendered from a local document.
        return DataSource.REMOTE;
    }

    /**
     * Async Cancel
     */
    @Override
    public void cancel() {
        isCancelled = true;
    }
}
