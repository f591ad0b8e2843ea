/*
 * Coordinates a RecyclerView with a SwipeRefreshLayout so pull-to-refresh is enabled only while a
 * drag moves more vertically than horizontally. On touch down it disables refresh and asks parents
 * not to intercept. On each move it compares the step since the last event and enables refresh
 * only for mostly vertical steps. On release it enables refresh again. Every event is still passed
 * on to the normal RecyclerView dispatch.
 */
package com.briribex.android.signhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomRecyclerView extends RecyclerView {

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * -1 marks "no position yet". The move check requires both values above 0, so a touch at an
     * edge coordinate of 0 is also treated as unknown.
     */
    private float lastX = -1;
    private float lastY = -1;

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (null != swipeRefreshLayout) {
                    swipeRefreshLayout.setEnabled(false);
                }
                // Asks parent views not to intercept this gesture, so the list keeps receiving it.
                requestDisallowInterceptTouchEvent(true);
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (null != swipeRefreshLayout) {
                    // 垂直滑動時才允許下拉刷新
                    if (lastX > 0 && lastY > 0) {
                        float deltaX = ev.getX() - lastX;
                        float deltaY = ev.getY() - lastY;
                        // Each step is compared on its own. For example, dx 5 and dy 12 enable
                        // refresh, dx 12 and dy 5 disable it, and equal values disable it.
                        if (Math.abs(deltaX) < Math.abs(deltaY)) {
                            swipeRefreshLayout.setEnabled(true);
                        } else {
                            swipeRefreshLayout.setEnabled(false);
                        }
                    } else {
                        swipeRefreshLayout.setEnabled(false);
                    }
                }
                // Updated on every move, so the next comparison uses the change since the last
                // event rather than since the touch began.
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (null != swipeRefreshLayout) {
                    // Refresh is re-enabled on release; lastX and lastY are set again when the
                    // next gesture starts.
                    swipeRefreshLayout.setEnabled(true);
                }
                break;
        }
        // The event always reaches RecyclerView's normal dispatch; this method only toggles the
        // refresh layout.
        return super.dispatchTouchEvent(ev);
    }
}
