// Stand-in for the image cropper library's crop view (com.theartofdev.edmodo:android-image-cropper):
// shows a picture with a crop window that is dragged by its corners or moved whole, and cuts the
// picture to that window.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The library's CropImageView extends FrameLayout and puts the picture and the crop window in
 * child views; this stub draws both itself on a plain View.
 */
public class CropImageView extends View {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum CropShape { RECTANGLE, OVAL }

    private static final float MIN_SIZE = 32f;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final RectF imageRect = new RectF();
    // The crop window in view coordinates, always inside imageRect.
    private final RectF cropRect = new RectF();
    private final float touchSlop;
    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private CropShape cropShape = CropShape.RECTANGLE;
    private boolean fixAspectRatio;
    private boolean touching;
    // -1 moves the whole window; 0..3 move the top-left, top-right, bottom-right, bottom-left corner.
    private int dragCorner;
    private float lastX, lastY;

    /**
     * The library also has a constructor that takes an AttributeSet, so it can be declared in a
     * layout; this stub has only this one.
     */
    public CropImageView(Context context) {
        super(context);
        touchSlop = 24 * context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.WHITE);
        shadePaint.setColor(0x99000000);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        cropRect.setEmpty();
        requestLayout();
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    /**
     * Turning this on always makes the window square here; the library keeps the ratio given to
     * setAspectRatio, which is 1:1 until set.
     */
    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        cropRect.setEmpty();
        invalidate();
    }

    /** The crop window, in the picture's own pixels. */
    public Rect getCropRect() {
        layoutImage();
        float scale = bitmap.getWidth() / imageRect.width();
        Rect rect = new Rect(Math.round((cropRect.left - imageRect.left) * scale), Math.round((cropRect.top - imageRect.top) * scale),
                Math.round((cropRect.right - imageRect.left) * scale), Math.round((cropRect.bottom - imageRect.top) * scale));
        rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect;
    }

    /** The part of the picture inside the crop window; outside an oval window it is transparent. */
    public Bitmap getCroppedImage() {
        Rect rect = getCropRect();
        Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        if (cropShape != CropShape.OVAL) {
            return cropped;
        }
        Bitmap oval = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(oval);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, rect.width(), rect.height()), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(cropped, 0, 0, paint);
        return oval;
    }

    // Fits the picture into the view and, the first time, puts the window over 80% of it.
    private void layoutImage() {
        if (bitmap == null) {
            return;
        }
        float width = getWidth() > 0 ? getWidth() : bitmap.getWidth();
        float height = getHeight() > 0 ? getHeight() : bitmap.getHeight();
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        RectF fitted = new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        if (!fitted.equals(imageRect)) {
            imageRect.set(fitted);
            cropRect.setEmpty();
        }
        if (cropRect.isEmpty()) {
            float side = Math.min(w, h) * 0.8f;
            float cw = fixAspectRatio ? side : w * 0.8f, ch = fixAspectRatio ? side : h * 0.8f;
            cropRect.set(imageRect.centerX() - cw / 2, imageRect.centerY() - ch / 2, imageRect.centerX() + cw / 2, imageRect.centerY() + ch / 2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        layoutImage();
        canvas.drawBitmap(bitmap, null, imageRect, null);
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(imageRect, Path.Direction.CW);
        if (cropShape == CropShape.OVAL) {
            outside.addOval(cropRect, Path.Direction.CW);
        } else {
            outside.addRect(cropRect, Path.Direction.CW);
        }
        canvas.drawPath(outside, shadePaint);
        canvas.drawRect(cropRect, borderPaint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            for (int i = 1; i < 3; i++) {
                float x = cropRect.left + cropRect.width() * i / 3, y = cropRect.top + cropRect.height() * i / 3;
                canvas.drawLine(x, cropRect.top, x, cropRect.bottom, borderPaint);
                canvas.drawLine(cropRect.left, y, cropRect.right, y, borderPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                dragCorner = cornerAt(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                drag(x - lastX, y - lastY);
                break;
            default:
                touching = false;
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private int cornerAt(float x, float y) {
        float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(corners[i][0] - x) < touchSlop && Math.abs(corners[i][1] - y) < touchSlop) {
                return i;
            }
        }
        return -1;
    }

    private void drag(float dx, float dy) {
        if (dragCorner == -1) {
            dx = Math.max(imageRect.left - cropRect.left, Math.min(dx, imageRect.right - cropRect.right));
            dy = Math.max(imageRect.top - cropRect.top, Math.min(dy, imageRect.bottom - cropRect.bottom));
            cropRect.offset(dx, dy);
            return;
        }
        boolean left = dragCorner == 0 || dragCorner == 3, top = dragCorner == 0 || dragCorner == 1;
        if (fixAspectRatio) {
            // One shared step keeps the window square.
            float d = Math.abs(dx) > Math.abs(dy) ? (left ? -dx : dx) : (top ? -dy : dy);
            dx = left ? -d : d;
            dy = top ? -d : d;
        }
        RectF next = new RectF(cropRect);
        if (left) next.left = Math.max(imageRect.left, Math.min(next.left + dx, next.right - MIN_SIZE));
        else next.right = Math.min(imageRect.right, Math.max(next.right + dx, next.left + MIN_SIZE));
        if (top) next.top = Math.max(imageRect.top, Math.min(next.top + dy, next.bottom - MIN_SIZE));
        else next.bottom = Math.min(imageRect.bottom, Math.max(next.bottom + dy, next.top + MIN_SIZE));
        if (!fixAspectRatio || Math.abs(next.width() - next.height()) < 1f) {
            cropRect.set(next);
        }
    }
}
