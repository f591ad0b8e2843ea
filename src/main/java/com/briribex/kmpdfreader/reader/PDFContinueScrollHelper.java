/*
 * Drives continuous scrolling of a ReaderView by three routes: jumping to a page, dragging by
 * touch, and flinging with the inherited Scroller. Every touch event is fed to the shared
 * VelocityTracker. Moves shift the shared offsetHorizontal and offsetVertical through
 * changeOffsetXY, and a release either starts a fling or ends the drag. computeScroll must be
 * called repeatedly while a fling runs; it applies each Scroller step the same way and reports
 * FLINGEND when the Scroller stops. Offsets set by setDisplayIndex and changeOffsetXY are clamped
 * and pushed to readerView.setScrollOffset, while setOffsetXY only stores them.
 */
package com.briribex.kmpdfreader.reader;

import android.graphics.RectF;
import android.view.MotionEvent;

public class PDFContinueScrollHelper extends PDFScrollHelper {
    public PDFContinueScrollHelper(ReaderView readerView) {
        super(readerView);
    }

    @Override
    public void setDisplayIndex(int position) {
        // Positions outside the page range are ignored silently, leaving the offsets unchanged.
        if (position < 0 || position >= readerView.getPageCount()) {
            return;
        }

        final RectF rect = readerView.getPagePos(position);

        // Along the scroll axis, the first page pins the view to the start, the last page lines
        // its far edge up with the view's far edge, and any other page lines its leading edge up
        // with the view. The cross axis is centred; with content width 1200 and view width 1000
        // that gives (1200 - 1000) / 2 = 100.
        if (readerView.isVerticalMode()) {
            if (position == 0) {
                offsetVertical = 0;
            } else if (position == readerView.getPageCount() - 1) {
                offsetVertical = rect.bottom - readerView.getHeight();
            } else {
                offsetVertical = rect.top;
            }
            offsetHorizontal = (readerView.getContentWidth() - readerView.getWidth()) / 2f;
        } else {
            if (position == 0) {
                offsetHorizontal = 0;
            } else if (position == readerView.getPageCount() - 1) {
                offsetHorizontal = rect.right - readerView.getWidth();
            } else {
                offsetHorizontal = rect.left;
            }
            offsetVertical = (readerView.getContentHeight() - readerView.getHeight()) / 2f;
        }

        // Clamping keeps each offset within 0 and content size minus view size. When content is
        // smaller than the view, min gives a negative value and max turns it into 0.
        offsetHorizontal = Math.max(0, Math.min(offsetHorizontal, readerView.getContentWidth() - readerView.getWidth()));
        offsetVertical = Math.max(0, Math.min(offsetVertical, readerView.getContentHeight() - readerView.getHeight()));

        readerView.setScrollOffset(offsetHorizontal, offsetVertical);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is added before the switch, including unhandled ones, so ACTION_UP can read
        // a velocity for the whole gesture.
        mVelocityTracker.addMovement(event);
        boolean handled = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                oldX = event.getRawX();
                oldY = event.getRawY();
                // A new touch stops any running fling, so the content stays under the finger.
                mScroller.abortAnimation();
                speedRate = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move is applied only when it continues the gesture of the previous event (same
                // down time) and that event was not a pointer lifting. Otherwise the reference
                // point is reset, so the coordinate jump is not turned into a scroll.
                if (recordedLastMotionEventDowntime == event.getDownTime() && recordedLastMotionEventAction != MotionEvent.ACTION_POINTER_UP) {
                    float deltaX = 0;
                    float deltaY = 0;
                    if (canScrollX()) {
                        // The delta is negated so the content follows the finger: moving right by
                        // 30 px gives deltaX = -30, which lowers the offset.
                        deltaX = -(event.getRawX() - oldX);
                    }
                    if (canScrollY()) {
                        deltaY = -(event.getRawY() - oldY);
                    }
                    // oldX/oldY are updated only past the tolerance, so small moves add up. Two 3
                    // px moves give 6 > 5, and the combined 6 px is applied at once.
                    if ((Math.abs(deltaX) + Math.abs(deltaY)) > DRAG_TOLERANCE) {
                        oldX = event.getRawX();
                        oldY = event.getRawY();
                        changeOffsetXY(deltaX, deltaY);
                        mScroller.abortAnimation();
                        speedRate = 0;

                        checkScrollState(ScrollState.DRAGGING);
                        break;
                    }
                    // Sub-threshold moves are reported as not handled.
                    handled = false;
                    break;
                }// new gesture or a pointer went up: restart from the current position
                else {
                    oldX = event.getRawX();
                    oldY = event.getRawY();
                    mScroller.abortAnimation();
                    speedRate = 0;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Velocity is measured in pixels per second (1000 ms units) and capped at the
                // maximum fling velocity.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlintVelocity);
                final int vX = (int) mVelocityTracker.getXVelocity();
                final int vY = (int) mVelocityTracker.getYVelocity();
                // A fling starts if either axis exceeds the minimum. It is negated like drags, and
                // its bounds of ±20000 around the current offset are loose because changeOffsetXY
                // clamps each step to the content.
                if ((Math.abs(vX) > mMinFlintVelocity || Math.abs(vY) > mMinFlintVelocity)) {
                    checkScrollState(ScrollState.FLING);
                    mScroller.fling((int) offsetHorizontal, (int) offsetVertical,
                            -vX, -vY,
                            (int) (offsetHorizontal - 20000f), (int) (offsetHorizontal + 20000f),
                            (int) (offsetVertical - 20000f), (int) (offsetVertical + 20000f));
                    // invalidate schedules a redraw so the fling can be stepped.
                    readerView.requestLayout();
                    readerView.invalidate();
                } else {
                    checkScrollState(ScrollState.DRAGEND);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Recorded after every event so the next ACTION_MOVE can tell whether it belongs to the
        // same gesture.
        recordedLastMotionEventDowntime = event.getDownTime();
        recordedLastMotionEventAction = event.getAction();

        return handled;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // The delta is the Scroller position minus the current offset, so changeOffsetXY moves
            // to that position, clamped. speedRate is the current speed as a fraction of the
            // maximum fling velocity.
            changeOffsetXY(mScroller.getCurrX() - offsetHorizontal, mScroller.getCurrY() - offsetVertical);
            checkScrollState(ScrollState.FLING);
            speedRate = mScroller.getCurrVelocity() / mMaxFlintVelocity;
        } else if (scrollState == ScrollState.FLING) {
            // Because the state then becomes FLINGEND, this branch fires once per fling.
            checkScrollState(ScrollState.FLINGEND);
            speedRate = 0;
        }
    }

    /**
     * Applies a delta with the same clamping as setDisplayIndex, then pushes the result to the
     * view.
     */
    private void changeOffsetXY(float deltaX, float deltaY) {
        offsetHorizontal = Math.max(0, Math.min(offsetHorizontal + deltaX, readerView.getContentWidth() - readerView.getWidth()));
        offsetVertical = Math.max(0, Math.min(offsetVertical + deltaY, readerView.getContentHeight() - readerView.getHeight()));
        readerView.setScrollOffset(offsetHorizontal, offsetVertical);

        // stop the fling once an edge of the content is reached
        if (readerView.isVerticalMode()) {
            // Only the scroll axis of the current mode is checked, within 1 px. With content
            // height 5000, view height 1000 and offset 4000, 4000 + 1000 - 5000 = 0, so the fling
            // is finished.
            if (Math.abs(offsetVertical) < 1 || Math.abs(offsetVertical+readerView.getHeight()-readerView.getContentHeight())<1) {
                mScroller.forceFinished(true);
            }
        } else {
            if (Math.abs(offsetHorizontal) < 1 || Math.abs(offsetHorizontal+readerView.getWidth()-readerView.getContentWidth())<1) {
                mScroller.forceFinished(true);
            }
        }
    }

    @Override
    public void setOffsetXY(float offsetX, float offsetY) {
        // Values are neither clamped nor sent to the view; they become the base for the next drag,
        // fling step or jump.
        this.offsetHorizontal = offsetX;
        this.offsetVertical = offsetY;
    }

    @Override
    public boolean canScrollX() {
        // The ternary applies to the whole || expression. In vertical mode the base class decides.
        // In horizontal mode, horizontal scrolling is allowed only when the content is at least as
        // wide as the view.
        return readerView.isVerticalMode() || readerView.getContentWidth() >= readerView.getWidth()
                ? super.canScrollX()
                : false;
    }

    @Override
    public boolean canScrollY() {
        // Mirrors canScrollX: in vertical mode, vertical scrolling needs content at least as tall
        // as the view.
        return !readerView.isVerticalMode() || readerView.getContentHeight() >= readerView.getHeight()
                ? super.canScrollY()
                : false;
    }

}
