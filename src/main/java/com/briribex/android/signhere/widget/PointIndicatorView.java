/*
 * A custom view that draws a row of dots, filling the dot at position with the selected colour and
 * every other dot with the unselected colour. layout stores the measured size, and draw uses it to
 * place the dots. Count, radius and colours come from the PointIndicatorView styleable attributes;
 * setCount and setPosition change count and position afterwards.
 */
package com.briribex.android.signhere.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.briribex.android.signhere.R;

public class PointIndicatorView extends View {

    private Context context;
    private int radius;
    private int unselectedColor;
    private int selectedColor;
    private int count;
    private int position = 0;

    private int viewWidth;
    private int viewHeight;
    private Paint paint;

    public PointIndicatorView(Context context) {
        this(context, null);
    }

    public PointIndicatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PointIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(attrs);
        initPaint();
    }

    /**
     * With one dot, the dot is centred. Otherwise the first and last dots touch the edges and the
     * rest are spaced evenly, with the step truncated by integer division. For example, width 100,
     * radius 5 and count 3 give a step of (100 - 10) / 2 = 45 and centres at 5, 50 and 95. Count 1
     * is handled separately because the spacing formula divides by count - 1.
     */
    private void drawDots(Canvas canvas) {
        if (count == 1) {
            paint.setColor(selectedColor);
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius, paint);
        } else {
            for (int i = 0; i < count; i++) {
                if (i == position) {
                    paint.setColor(selectedColor);
                } else {
                    paint.setColor(unselectedColor);
                }
                int x = (viewWidth - radius * 2) / (count - 1) * i + radius;
                canvas.drawCircle(x, viewHeight / 2, radius, paint);
            }
        }
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PointIndicatorView);

        // Attributes are read by styleable index; the radius defaults to 5 pixels and the count to
        // 1.
        radius = a.getDimensionPixelSize(1, 5);
        count = a.getInt(0, 1);
        selectedColor = a.getColor(2, Color.parseColor("#586af2"));
        unselectedColor = a.getColor(3, Color.parseColor("#c1c0c6"));
        a.recycle();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The dots are drawn after super.draw, so they sit on top of the background and any other
        // content.
        drawDots(canvas);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        // The measured size is stored here because drawDots reads these fields rather than
        // getWidth or getHeight.
        this.viewWidth = getMeasuredWidth();
        this.viewHeight = getMeasuredHeight();
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPosition(int position) {
        // Wraps the index into range: count 3 and position 4 give 1. Neither setter invalidates
        // the view, so the change appears on the next draw.
        this.position = position % count;
    }
}
