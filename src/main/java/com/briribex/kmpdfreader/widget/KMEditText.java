/*
 * An edit field that places and sizes itself from a stored rectangle rather than the bounds its
 * parent passes in, and draws a stroke-only border the size of that rectangle on top of its text.
 * Callers set the rectangle with setArea before layout runs. setSingleLine has to come before
 * setAlign, because alignment reads the recorded single-line flag.
 */
package com.briribex.kmpdfreader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

public class KMEditText extends AppCompatEditText {
    private Paint borderPaint;
    private boolean isSingleLine;

    /**
     * Starts empty, so layout gives a zero-size view until setArea is called. setArea keeps the
     * caller's object, so later edits to it take effect on the next layout.
     */
    private RectF area = new RectF();
    private final RectF rectF = new RectF();

    public KMEditText(Context context) {
        super(context);
        initView();
    }

    public KMEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public KMEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Zero padding lets the text start right at the rectangle's edge.
        setPadding(0, 0, 0, 0);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);

        setWillNotDraw(false);
    }

    public void setArea(RectF area) {
        this.area = area;
    }

    public RectF getArea() {
        return area;
    }

    public void setBgColor(int color, int alpha) {
        if (alpha > 0) {
            // Puts the alpha into the top byte, e.g. color 0xff336699 with alpha 128 gives
            // 0x80336699. An alpha of zero or below gives full transparency.
            setBackgroundColor((alpha << 24) | (0x00ffffff & color));
        } else {
            setBackgroundColor(0x00000000);
        }
    }

    public void setBorderColor(int color) {
        // A zero alpha hides the border. Any other alpha is forced opaque, so 0x40ff0000 becomes
        // 0xffff0000.
        if (((color >> 24) & 0xff) == 0) {
           borderPaint.setColor(0x00000000);
        } else {
            borderPaint.setColor(0xff000000 | color);
        }
    }

    public void setBorderWidth(float width) {
        borderPaint.setStrokeWidth(width);
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        isSingleLine = singleLine;
    }

    public void setAlign(Layout.Alignment align) {
        switch (align) {
            case ALIGN_NORMAL:
                if (isSingleLine) {
                    setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else {
                    setGravity(Gravity.LEFT);
                }
                break;

            case ALIGN_OPPOSITE:
                if (isSingleLine) {
                    setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                } else {
                    setGravity(Gravity.TOP | Gravity.RIGHT);
                }
                break;

            case ALIGN_CENTER:
                if (isSingleLine) {
                    setGravity(Gravity.CENTER);
                } else {
                    setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // UNSPECIFIED is zero, so each spec carries the rectangle's size with no constraint mode.
        measure(MeasureSpec.UNSPECIFIED | (int) area.width(), MeasureSpec.UNSPECIFIED | (int) area.height());
        // Floor and ceil cover fractional edges, e.g. left 10.4 and right 50.2 give 10 to 51.
        super.layout((int) Math.floor(area.left), (int) Math.floor(area.top), (int) Math.ceil(area.right), (int) Math.ceil(area.bottom));
        updateMaxWidth();
    }

    private void updateMaxWidth() {
        // With text size 20, an area narrower than 10 uses the view width minus area.left instead.
        int maxWidth = (int) (area.width() < getTextSize() * 0.5f ? getWidth() - area.left : area.width());
        if (maxWidth != getMaxWidth()) {
            setMaxWidth(maxWidth);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Undoing the scroll offset keeps the border fixed to the view while the text scrolls.
        canvas.translate(getScrollX(), getScrollY());
        rectF.set(0, 0, area.width(), area.height());
        canvas.drawRect(rectF, borderPaint);
        canvas.restore();
    }

}
