/*
 * A view that draws a circular progress ring. It draws a full oval in the empty colour and, on top
 * of it, an arc in the cover colour that sweeps clockwise from the top through percent of a full
 * turn. onLayout stores the content size and padding, and onDraw draws nothing until that size is
 * non-zero. Each setter stores its value and invalidates so the ring redraws.
 */
package com.briribex.android.signhere.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 自繪的進度轉盤
 */
public class ProgressCircleView extends View {

    /**
     * 畫布寬
     */
    int width;

    /**
     * 畫布高
     */
    int height;

    /**
     * 畫布左方內距
     */
    int paddingLeft;

    /**
     * 畫布上方內距
     */
    int paddingTop;

    /**
     * 百分比
     */
    float percent = 0;

    /** 筆 */
    Paint paint = new Paint();

    /** 空白顏色 */
    private int emptyColor = Color.LTGRAY;

    /** 進度顏色 */
    private int coverColor = 0xFF0077FD;

    public ProgressCircleView(Context context) {
        super(context);

        initPaint();
    }

    public ProgressCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    public ProgressCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint();
    }

    /**
     * 初始化 {@link #paint}
     */
    private void initPaint() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // The stroke is 8 pixels wide and centred on the oval's edge, so half of it falls outside
        // the content rectangle.
        paint.setStrokeWidth(8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (width != 0 && height != 0) {
            // 取長寬最小的 / 2
            int size = Math.min(width, height) / 2;

            // 畫圓
            paint.setColor(emptyColor);
            // The oval fills the content rectangle, so it is a circle only when the content area
            // is square.
            canvas.drawOval(new RectF(paddingLeft, paddingTop, paddingLeft + width, paddingTop + height),
                    paint);

            // 畫進度
            paint.setColor(coverColor);
            // -90 degrees is the 12 o'clock position. percent is a fraction: 0.25 sweeps 90
            // degrees to 3 o'clock, and 1 closes the ring.
            canvas.drawArc(new RectF(paddingLeft, paddingTop, paddingLeft + width, paddingTop + height),
                    -90, 360 * percent, false,
                    paint);


            super.onDraw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The content size excludes padding: a 200-pixel-wide view with 10 pixels of padding on
        // each side draws within 180 pixels.
        width = right - left - getPaddingLeft() - getPaddingRight();
        height = bottom - top - getPaddingBottom() - getPaddingTop();

        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
    }

    /**
     * 設這個 View 的進度顏色
     */
    public void setCoverColor(int color) {
        coverColor = color;

        invalidate();
    }

    /**
     * 設這個 View 的空白顏色
     */
    public void setEmptyColor(int color) {
        emptyColor = color;

        invalidate();
    }

    /**
     * 設這個 View 的進度百分比
     */
    public void setPercent(float percent) {
        this.percent = percent;

        invalidate();
    }
}
