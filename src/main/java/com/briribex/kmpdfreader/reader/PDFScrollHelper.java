/*
 * Base for ReaderView scroll helpers, holding the scroll state that subclasses share: offsets,
 * speed rate, last touch point and gesture bookkeeping. The Scroller and VelocityTracker are built
 * from the view's context and ViewConfiguration. Subclasses implement page jumps, touch handling,
 * fling stepping and offset setting. They report progress through checkScrollState, which records
 * each state and forwards it to the single registered listener. canScrollX and canScrollY default
 * to true for subclasses to narrow.
 */
package com.briribex.kmpdfreader.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import androidx.core.view.ViewConfigurationCompat;

public abstract class PDFScrollHelper {
    /**
     * Minimum summed movement, in raw pixels, before a move counts as a drag.
     */
    protected static final int DRAG_TOLERANCE = 5;

    public enum ScrollState {DRAGGING, DRAGEND, FLING, FLINGEND, JUMPING, JUMPEND}

    protected ReaderView readerView;

    protected Context context;
    protected ScrollState scrollState;
    protected float speedRate = 0;
    protected float offsetHorizontal = 0, offsetVertical = 0;

    protected Scroller mScroller;
    protected float mTouchSlop;
    protected VelocityTracker mVelocityTracker;
    protected float oldX, oldY;
    protected int mMaxFlintVelocity, mMinFlintVelocity;

    /**
     * These start values match no real event, so a move arriving before any recorded event only
     * resets the reference point.
     */
    protected long recordedLastMotionEventDowntime = 0;
    protected int recordedLastMotionEventAction = MotionEvent.ACTION_CANCEL;

    protected OnScrollListener onScrollListener;

    public PDFScrollHelper(ReaderView readerView) {
        this.readerView = readerView;
        context = readerView.getContext();
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        mVelocityTracker = VelocityTracker.obtain();

        // Fling velocities are in pixels per second, scaled for screen density.
        mMaxFlintVelocity = configuration.getScaledMaximumFlingVelocity();
        mMinFlintVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only a running animation is stopped; the offsets are kept.
        mScroller.abortAnimation();
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * The state is stored even without a listener. The callback fires on every call, even when the
     * state is unchanged, so onFling repeats on each fling step.
     */
    protected void checkScrollState(ScrollState state) {
        scrollState = state;
        if (onScrollListener != null) {
            switch (state) {
                case DRAGGING:
                    onScrollListener.onDragging();
                    break;
                case DRAGEND:
                    onScrollListener.onDragEnd();
                    break;
                case FLING:
                    onScrollListener.onFling();
                    break;
                case FLINGEND:
                    onScrollListener.onFlingEnd();
                    break;
                case JUMPING:
                    onScrollListener.onJumping();
                    break;
                case JUMPEND:
                    onScrollListener.onJumpEnd();
                    break;
            }
        }
    }

    /**
     * Zero when idle; during a fling, the Scroller's current velocity divided by the maximum fling
     * velocity.
     */
    public float getSpeedRate() {
        return speedRate;
    }

    public abstract void setDisplayIndex(int position);

    public abstract boolean onTouchEvent(MotionEvent event);

    public abstract void computeScroll();

    public void abortScroll() {
        if (mScroller != null) {
            mScroller.abortAnimation();
        }
    }

    public abstract void setOffsetXY(float x, float y);

    public boolean canScrollX() {
        return true;
    }

    public boolean canScrollY() {
        return true;
    }

    /**
     * One callback per ScrollState value, called from checkScrollState.
     */
    interface OnScrollListener {
        void onDragging();

        void onDragEnd();

        void onFling();

        void onFlingEnd();

        void onJumping();

        void onJumpEnd();
    }
}
