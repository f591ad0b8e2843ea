/*
 * A small round selector drawn in code. It always draws a filled inner circle in the colour given
 * to setColor, and when selected it adds a ring in the theme_navy colour around it. The radii are
 * recomputed from the measured width on every draw. setColor and setSelect change state without
 * invalidating, so a change appears only on the next draw.
 */
package com.briribex.android.signhere.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.briribex.android.signhere.R;

/**
 * 自繪的小圓圈按鈕
 */
public class SelectableCircleView extends View {

    private Context context;

    private boolean selected = false;
    private float outerRadius, innerRadius;

    private Paint fillPaint, strokePaint;

    public SelectableCircleView(Context context) {
        this(context, null);
    }

    public SelectableCircleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectableCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaints();
    }

    private void initPaints() {
        // Until setColor is called, the fill uses Paint's default colour, black.
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(context, R.color.theme_navy));
        strokePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.circle_stroke_width));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 貼齊 View 的中心點
        int offset = getMeasuredWidth() / 2;

        // The centre is (width / 2, width / 2), which is the view's centre only when the view is
        // square. For example, width 40 gives centre 20, outer radius 17 and inner radius 17 *
        // 0.67 = 11.39.
        outerRadius = (float) (offset * 0.85);
        innerRadius = (float) (outerRadius * 0.67);

        canvas.save();

        // When unselected only the inner fill is drawn; when selected the stroked outer ring is
        // drawn as well.
        if (selected) {
            canvas.drawCircle(offset, offset, outerRadius, strokePaint);
            canvas.drawCircle(offset, offset, innerRadius, fillPaint);
        } else {
            canvas.drawCircle(offset, offset, innerRadius, fillPaint);
        }

        canvas.restore();
    }

    /**
     * 設定此 View 顏色
     */
    public void setColor(int color) {
        if (fillPaint != null) {
            fillPaint.setColor(color);
        }
    }

    /**
     * 設定此 View 是否被選取
     */
    public void setSelect(boolean isSelect) {
        selected = isSelect;
    }
}
