/*
 * Static helpers that render drawables and views into bitmaps, draw icons onto a bitmap, crop,
 * scale to fit a box, and write JPEG files. convertPng2Jpg chains several of them: it decodes a
 * PNG, saves its colors with saveBitmap, rewrites the same bitmap into a gray mask derived from
 * alpha with convertRGB2Gray, and saves that too. Some methods recycle their source bitmap and
 * others draw into a bitmap the caller supplies, so callers must track which bitmap stays valid
 * after each call.
 */
package com.briribex.kmpdfreader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * processing bitmap resource.
 */
public class KMBitmapUtils {

    /**
     * get Bitmap resource from vector drawable.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, @DrawableRes int drawableId) {
        // Renders at the drawable's intrinsic size into ARGB_8888. Bitmap.createBitmap throws when
        // that size is zero or negative, as it is for drawables with no intrinsic size.
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Composited small icon to background.
     */
    public static void composeBitmap(Bitmap bitmap, Bitmap[] ture, Point[] point) {
        // Draws into bitmap in place, so it must be mutable; a Canvas cannot be built on an
        // immutable bitmap.
        if (bitmap == null || bitmap.isRecycled())
            return;

        // ture and point are parallel arrays, and ture[i] is drawn with its top-left corner at
        // point[i]. Any mismatch in length returns without drawing anything.
        if (ture == null || point == null || ture.length == 0 ||
                point.length == 0 || ture.length != point.length)
            return;

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        for (int i = 0; i < ture.length; i++) {
            Bitmap subIcon = ture[i];
            Point pos = point[i];
            // Null or recycled icons are skipped while the rest are still drawn.
            if (subIcon == null || subIcon.isRecycled())
                continue;
            canvas.drawBitmap(subIcon, pos.x, pos.y, paint);
        }
        canvas.save();
        canvas.restore();
    }

    /**
     * Composited small icon to background.
     */
    public static void composeBitmap(Bitmap bitmap, Bitmap ture, Point point) {
        // Single-icon form; any null or recycled argument returns without drawing.
        if (bitmap == null || bitmap.isRecycled())
            return;

        if (ture == null || ture.isRecycled())
            return;

        if (point == null)
            return;

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawBitmap(ture, point.x, point.y, paint);
        canvas.save();
        canvas.restore();
    }

    public static void getViewDrawingCache(View view, Bitmap bitmap) {
        // The caller supplies a mutable bitmap of the right size. The white fill gives transparent
        // parts of the view a white background.
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
    }

    /**
     * load Bitmap from view.
     */
    public static Bitmap loadBitmapFromView(View view) {
        if (view == null) {
            return null;
        }
        // Uses the view's current size, so the view must be laid out; a zero width or height makes
        // createBitmap throw. ARGB_4444 halves memory compared with ARGB_8888 at lower color
        // depth.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * crop Bitmap.
     */
    public static void cropBitmap(Bitmap bitmap, Bitmap mask, Rect rect) {
        if (bitmap == null)
            return;

        // An empty or inverted rect returns before the mask is touched.
        if (rect == null || rect.left >= rect.right || rect.top >= rect.bottom)
            return;

        if (mask == null)
            return;

        Bitmap outBitmap = mask;
        if (outBitmap.isRecycled()) {
            outBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        }
        // The mask is cleared to white first, so any part of rect that falls outside the source
        // stays white.
        outBitmap.eraseColor(Color.WHITE);

        // Here rect lies entirely above or to the left of the source, so nothing is copied.
        if (rect.right <= 0 || rect.bottom <= 0) {
            return;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Rect bmp = new Rect(0, 0, w, h);
        // intersect clips bmp to the part of rect that lies inside the source.
        bmp.intersect(rect);
        if (bmp.isEmpty())
            return;

        int[] pixels = new int[bmp.width() * bmp.height()];
        bitmap.getPixels(pixels, 0, bmp.width(), bmp.left, bmp.top, bmp.width(), bmp.height());

        // When rect starts at negative coordinates, these offsets shift the copy. Example: a 50x50
        // source with rect (-10,-5,90,95) gives bmp (0,0,50,50), dx 10 and dy 5, so source pixel
        // (0,0) lands at mask (10,5).
        int dx = Math.abs(Math.min(rect.left, 0));
        int dy = Math.abs(Math.min(rect.top, 0));

        int stride = bmp.width();
        // setPixels throws IllegalArgumentException when the region does not fit inside the mask;
        // that exception is swallowed and the mask stays white.
        try {
            outBitmap.setPixels(pixels, 0, stride, dx, dy, bmp.width(), bmp.height());
        } catch (IllegalArgumentException ignore) {
        }
    }

    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        if (bitmap == null) {
            return null;
        }

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // Returns null for an empty rect or one that starts past the right or bottom edge.
        if (rect.width() <= 0 || rect.height() <= 0 || rect.left >= width || rect.top >= height) {
            return null;
        }

        // Example: a 100x80 source with rect (-20,10,150,60) clamps to (0,10,100,60), a 100x50
        // crop.
        int left = Math.max(0, rect.left);
        int top = Math.max(0, rect.top);
        int right = Math.min(width, rect.right);
        int bottom = Math.min(height, rect.bottom);
        if (right <= left || bottom <= top) {
            return null;
        }

        Bitmap ret = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top, null, false);
        // When a new bitmap was created, the source is recycled and callers must not use it
        // afterwards. createBitmap can hand back the source itself, and in that case it is kept.
        if (!(bitmap == null || bitmap.isRecycled() || ret == bitmap)) {
            bitmap.recycle();
        }
        return ret;
    }

    /**
     * create fit `frame` and keep source aspect ratio.
     */
    public static Bitmap createBitmapFitRect(Context context, int rawId, float width, float height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), rawId);

        int bmpHeight = bitmap.getHeight();
        int bmpWidth = bitmap.getWidth();
        float factor;

        // The scale comes from the tighter axis so both sides fit the box. Example: a 200x100
        // image into 100x100 has height ratio 1.0, not greater than width ratio 2.0, so factor is
        // 100/200 = 0.5 and the result is 100x50.
        if (1.0f * bmpHeight / height > 1.0f * bmpWidth / width) {
            factor = height / bmpHeight;
        } else {
            factor = width / bmpWidth;
        }

        Matrix matrix = new Matrix();
        matrix.preScale(factor, factor);

        Bitmap destBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);

        // The decoded source is recycled unless createBitmap returned it unchanged.
        if (bitmap != null && destBitmap != bitmap) {
            bitmap.recycle();
        }

        return destBitmap;
    }

    public static String[] convertPng2Jpg(Context context, String pngPath) {
        // Returns null for an empty path, a missing or unreadable file, a failed decode, or a
        // failed save of either output.
        if (TextUtils.isEmpty(pngPath)) {
            return null;
        }

        File pngFile = new File(pngPath);
        if (!(pngFile.exists() && pngFile.canRead())) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decoded as mutable so convertRGB2Gray can rewrite its pixels in place.
        opts.inMutable = true;
        Bitmap pngBitmap = BitmapFactory.decodeFile(pngPath, opts);
        if (pngBitmap == null) {
            return null;
        }
        // Both output names are fixed inside the cache directory, so each call overwrites the
        // files from the previous call.
        String tmpJpgPath = context.getCacheDir() + File.separator + "png2jpgtmp_src.jpg";
        String tmpJpxPath = context.getCacheDir() + File.separator + "png2jpgtmp_mask.jpg";

        saveBitmap(pngBitmap, tmpJpgPath);
        if (!new File(tmpJpgPath).exists()) {
            return null;
        }

        // Must come after the first save, because it overwrites the color pixels with the gray
        // mask.
        convertRGB2Gray(pngBitmap);

        saveBitmap(pngBitmap, tmpJpxPath);
        if (!new File(tmpJpxPath).exists()) {
            return null;
        }

        return new String[]{tmpJpgPath, tmpJpxPath};
    }

    private static Bitmap convertRGB2Alpha_8(Bitmap bitmap) {
        // ALPHA_8 keeps only the alpha channel of the drawn pixels.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    private static Bitmap convertTransparent2White(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Fills with black and then draws the source over it, so fully transparent pixels end up
        // black.
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    /**
     * Replace each pixel with an opaque gray whose level is the pixel's alpha value
     *
     * @param bmpOriginal Original drawings to be converted
     */
    public static void convertRGB2Gray(Bitmap bmpOriginal) {

        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();
        final int size = width * height;
        int[] pixels = new int[size];
        bmpOriginal.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++) {
            int tmp = pixels[i];
            // The unsigned shift gives alpha in 0..255, so an opaque pixel has alpha 255;
            // subtracting 1 << 24 in the next line yields 0xFFFFFFFF for it.
            int alpha = (tmp & 0xff000000) >>> 24;
            // Example: alpha 0x80 gives 0x00808080 minus 0x01000000, which as an int is
            // 0xFF808080, an opaque mid gray.
            pixels[i] = (alpha << 16) - (1 << 24) + (alpha << 8) + alpha;
        }
        bmpOriginal.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Save the picture as a JPEG file
     *
     * @param bitmap   Bitmap to be saved pictures
     * @param filePath File storage path,including the file name
     */
    public static void saveBitmap(Bitmap bitmap, String filePath) {
        FileOutputStream fos = null;
        try {
            File imageFilePath = new File(filePath);

            // Any existing file is deleted and recreated. If createNewFile then returns false, the
            // method returns without writing or reporting.
            if (imageFilePath.exists()) {
                imageFilePath.delete();
            }

            File parentFile = imageFilePath.getParentFile();
            // Missing parent directories are created; if that fails, nothing is written and no
            // error is reported.
            if (!(parentFile.exists())) {
                boolean mkdirs = parentFile.mkdirs();
                if (!mkdirs) {
                    return;
                }
            }

            boolean newFile = imageFilePath.createNewFile();

            if (!newFile) {
                return;
            }

            fos = new FileOutputStream(imageFilePath);
            // Writes JPEG at quality 100. A failed compress becomes an IOException so the catch
            // block deletes the partial file.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                throw new IOException("compress failed");
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            new File(filePath).delete();
        } finally {
            // Once opened, the stream is closed on every path, including after a failed write.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * get Bitmap resource from vector drawable or bitmap drawable.
     */
    public static Bitmap getBitmapFromDrawable(Context context, @DrawableRes int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        // A BitmapDrawable's own backing bitmap is returned directly, without drawing a new one.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawable || drawable instanceof VectorDrawableCompat) {
            // Wrapped and mutated so setting bounds and drawing do not change state shared with
            // other drawables loaded from the same resource.
            Drawable wrapDrawable = DrawableCompat.wrap(drawable).mutate();

            Bitmap bitmap = Bitmap.createBitmap(wrapDrawable.getIntrinsicWidth(),
                    wrapDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            wrapDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            wrapDrawable.draw(canvas);
            return bitmap;
        } else {
            // Drawables of any other type are rejected.
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }
}
