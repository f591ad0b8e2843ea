package com.briribex.kmpdfkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image helpers for building pages from pictures.
 */
public class PicUtils {

    /**
     * Writes the image at uri as a JPEG file in the cache folder; returns the file's uri, or null
     * when the image cannot be read or written.
     */
    public static Uri ImgToJPG(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            File file = new File(context.getCacheDir(), String.format("img-%d.jpg", System.nanoTime()));
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    return null;
                }
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            return null;
        }
    }
}
