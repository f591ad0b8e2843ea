package com.briribex.kmpdfkit.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.briribex.kmpdfkit.common.KMDocumentException;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and uri helpers for opening and saving documents.
 */
public class KMFileUtils {

    /**
     * The local file path of a uri: the path of a file uri, or the data column of a content uri;
     * null when the uri names no local file.
     */
    public static String toPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                // No data column: the uri names no local file.
            }
        }
        return null;
    }

    public static Uri toUri(String path) {
        return Uri.fromFile(new File(path));
    }

    public static boolean isCanWrite(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return isCanWrite(new File(uri.getPath()));
        }
        DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
        return documentFile != null && documentFile.canWrite();
    }

    public static boolean isCanWrite(File file) {
        return file != null && file.exists() && file.canWrite();
    }

    /**
     * Creates an empty file in dir (made when missing), replacing one of the same name; null when
     * it cannot be created.
     */
    public static File createWritableFile(String dir, String name) {
        File dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdirs()) {
            return null;
        }
        File file = new File(dirFile, name);
        try {
            if (file.exists() && !file.delete()) {
                return null;
            }
            return file.createNewFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Makes sure a writable file stands at path, creating it and its folders when missing.
     */
    public static boolean checkAndCreateWritableFile(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            return false;
        }
        return isCanWrite(file);
    }

    /**
     * Copies the content at one uri over the content at another.
     */
    public static boolean copyByUri(Context context, Uri from, Uri to) throws KMDocumentException {
        ContentResolver resolver = context.getContentResolver();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = resolver.openInputStream(from);
            outputStream = resolver.openOutputStream(to, "wt");
        } catch (FileNotFoundException e) {
            closeQuietly(inputStream);
            throw new KMDocumentException(KMDocumentException.ErrType.FILE_NOT_FOUND);
        } catch (SecurityException e) {
            closeQuietly(inputStream);
            throw new KMDocumentException(KMDocumentException.ErrType.CANNOT_WRITE);
        }
        if (inputStream == null || outputStream == null) {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            throw new KMDocumentException(KMDocumentException.ErrType.FILE_NOT_FOUND);
        }
        return copyByStream(inputStream, outputStream);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing is left to do when closing fails.
        }
    }

    /**
     * Copies everything from in to out, then closes both.
     */
    public static boolean copyByStream(InputStream in, OutputStream out) throws KMDocumentException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            throw new KMDocumentException(KMDocumentException.ErrType.CANNOT_WRITE);
        } finally {
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                // Closing failed after the copy; nothing is left to do.
            }
        }
    }
}
