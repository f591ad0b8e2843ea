/*
 * Shows a countdown in seconds that updates once per second and then switches to a clickable,
 * underlined finish text. readAttributes loads the default text, sizes and colors, then applies
 * any XML overrides. It then saves the start count and builds a ticker Runnable that re-posts
 * itself while seconds remain. At the end it restores the count, so startCountDown can run the
 * countdown again.
 */
package com.briribex.android.signhere.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.utils.ScreenUtils;

/**
 * 倒數計時文字 Timer。
 */
public class CountDownTimerTextView extends AppCompatTextView {

    /**
     * Default starting seconds, replaced by the XML attribute when one is given; the ticker
     * decrements it.
     */
    private int remainingSeconds = 120;
    /**
     * The starting value saved after the attributes are read. The ticker restores remainingSeconds
     * from it when the countdown ends.
     */
    private int initialCount;
    private String finishedText;
    private float finishedTextSize;
    private float runningTextSize;
    private int finishedColor;
    private int runningColor;
    private Runnable ticker;
    private final Context context;

    public CountDownTimerTextView(Context context) {
        super(context);
        this.context = context;
        readAttributes(null);
    }

    public CountDownTimerTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
    }

    public CountDownTimerTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {

        // 沒有設定自定義屬性時，使用預設值
        finishedText = context.getResources().getString(2131821482);
        finishedTextSize = context.getResources().getDimension(2131166071);
        finishedColor = ContextCompat.getColor(context, 2131099697);
        runningColor = ContextCompat.getColor(context, 2131099725);
        runningTextSize = context.getResources().getDimension(2131166071);

        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CountDownTimerTextView);

            remainingSeconds = attributes.getInteger(5, remainingSeconds);
            // Keeps the default finish text when the attribute is absent.
            finishedText = attributes.hasValue(0) ? attributes.getString(0) : finishedText;
            finishedTextSize = attributes.getDimension(2, finishedTextSize);
            finishedColor = attributes.getColor(1, finishedColor);
            runningColor = attributes.getColor(3, runningColor);
            runningTextSize = attributes.getDimension(4, runningTextSize);
            attributes.recycle();
        }

        // Taken after the attribute override, so a reset returns to the configured start value and
        // not to 120.
        initialCount = remainingSeconds;

        // 每秒執行事件
        ticker = () -> {
            if (remainingSeconds > 0) {
                setText(remainingSeconds + " s");
                setTextSize(TypedValue.COMPLEX_UNIT_PX, runningTextSize);
                setTextColor(runningColor);
                remainingSeconds--;
                TextPaint paint = getPaint();
                // Clearing all paint flags removes the underline set by the finish branch.
                // Anti-aliasing is then turned back on because it is cleared too.
                paint.setFlags(0);
                paint.setAntiAlias(true);
                postDelayed(ticker, 1000L);
            } else {
                setClickable(true);
                setText(finishedText);
                setTextSize(TypedValue.COMPLEX_UNIT_PX, finishedTextSize);
                setTextColor(finishedColor);
                TextPaint paint = getPaint();
                paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
                paint.setAntiAlias(true);
                remainingSeconds = initialCount;
            }
        };
    }

    /**
     * The view stays unclickable until the finish branch makes it clickable again. post runs the
     * first tick on the next pass of the UI message queue.
     */
    public void startCountDown() {
        setClickable(false);
        post(ticker);
    }
}
