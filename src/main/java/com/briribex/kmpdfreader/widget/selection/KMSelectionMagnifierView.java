/*
 * Shows a bitmap scaled into a given rectangle and clipped to a circle. update stores the bitmap
 * and target area, rebuilds the circular clip path and requests a redraw. onDraw then applies that
 * path and draws the bitmap. The background is transparent, and setWillNotDraw(false) makes sure
 * onDraw runs.
 */
package com.briribex.kmpdfreader.widget.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class KMSelectionMagnifierView extends View {
    private Context context;
    private RectF showArea;
    private Path path;

    private Bitmap bitmap;
    private Paint bitmapPaint;

    public KMSelectionMagnifierView(Context context) {
        super(context);
        path = new Path();
        initView(context);
    }

    public KMSelectionMagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        path = new Path();
        initView(context);
    }

    public KMSelectionMagnifierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        path = new Path();
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        bitmapPaint = new Paint();

        showArea = new RectF();

        setWillNotDraw(false);

        setBackgroundColor(0x00000000);


    }

    public void update(final Bitmap bitmap, final RectF showArea) {
        this.bitmap = bitmap;
        // The bitmap is kept by reference, not copied. The circle's radius comes from the width
        // alone, so a 200×200 area gives a radius-100 circle centred on it.
        this.showArea.set(showArea);
        path.reset();
        path.addCircle(showArea.centerX(), showArea.centerY(), showArea.width() / 2, Path.Direction.CW);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Canvas throws when asked to draw a recycled bitmap, so drawing is skipped then, as well
        // as before the first update.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, null, showArea, bitmapPaint);
    }


}
