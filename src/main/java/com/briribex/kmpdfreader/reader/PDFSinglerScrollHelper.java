/*
 * Turns touch input into paging between slideshows of a ReaderView, along the vertical axis in
 * vertical mode and the horizontal axis otherwise. While a finger moves, the content pans by the
 * finger's raw movement. On lift, the helper picks a target slideshow and an edge to align, then
 * animates there with the inherited scroller. During that animation computeScroll copies the
 * scroller position into the offsets each frame and, when the scroller stops, turns JUMPING into
 * JUMPEND. Neighbor choices are anchored to the index captured when the gesture started.
 */
package com.briribex.kmpdfreader.reader;

import android.graphics.RectF;
import android.view.MotionEvent;

public class PDFSinglerScrollHelper extends PDFScrollHelper {
    /**
     * START, MID and END tell setDisplaySlideshowByAnimation which part of the target to align
     * with the view: the leading edge, the center or the trailing edge.
     */
    private static final int START = 0;
    private static final int MID = 1;
    private static final int END = 2;
    /**
     * Slideshow index under the view when the current gesture began. ACTION_UP offers only this
     * index and its direct neighbors as targets, so one gesture moves by at most one slideshow.
     */
    private int scrollStartSlideshowIndex;
    private float downX;
    private float downY;

    public PDFSinglerScrollHelper(ReaderView readerView) {
        super(readerView);
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, dx and dy are the gap between its position and the stored
        // offsets, so each step still passes through the clamping in changeOffsetXY. speedRate is
        // the velocity as a fraction of the maximum, e.g. 4000 / 8000 = 0.5.
        if (mScroller.computeScrollOffset()) {
            float dx = mScroller.getCurrX() - offsetHorizontal;
            float dy = mScroller.getCurrY() - offsetVertical;
            changeOffsetXY(dx, dy);
            speedRate = mScroller.getCurrVelocity() / mMaxFlintVelocity;
        } else {
            // Only a scroll in the JUMPING state reports JUMPEND, and only once, because the state
            // changes right away and later idle frames match no branch.
            if (scrollState == PDFScrollHelper.ScrollState.JUMPING) {
                checkScrollState(PDFScrollHelper.ScrollState.JUMPEND);
                speedRate = 0;
            }
        }
    }

    private void setDisplaySlideshow(int index, int mode) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event, including the down, goes into the tracker so the velocity read at ACTION_UP
        // covers the whole gesture.
        mVelocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                oldX = event.getRawX();
                oldY = event.getRawY();
                downX = event.getX();
                downY = event.getY();
                // A new touch stops any running snap animation, so the finger takes over from the
                // current offset.
                mScroller.abortAnimation();
                speedRate = 0;

                scrollStartSlideshowIndex = readerView.calculateSlideshowIndex();
                recordedLastMotionEventDowntime = event.getDownTime();
                recordedLastMotionEventAction = event.getAction();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Movement counts as one continuous drag only when it shares the down time of the
                // last recorded event and that event was not a pointer lift. Otherwise it falls
                // through and is re-anchored.
                if (recordedLastMotionEventDowntime == event.getDownTime() && recordedLastMotionEventAction != MotionEvent.ACTION_POINTER_UP) {
                    // Negated because content follows the finger: if the finger moves from y=300
                    // to y=340, dy is -40 and offsetVertical drops by 40.
                    float dx = -(event.getRawX() - oldX);
                    float dy = -(event.getRawY() - oldY);
                    if (Math.abs(dx) + Math.abs(dy) <= 5) {   // 位移變化量小於 5px，不作任何 scrolling 動作
                        // oldX and oldY stay unchanged here, so small moves add up until their
                        // combined x+y distance from the last anchor passes 5 px.
                        recordedLastMotionEventDowntime = event.getDownTime();
                        recordedLastMotionEventAction = event.getAction();
                        return false;
                    }
                    oldX = event.getRawX();
                    oldY = event.getRawY();
                    checkScrollState(PDFScrollHelper.ScrollState.DRAGGING);
                    changeOffsetXY(dx, dy);
                    mScroller.abortAnimation();
                    speedRate = 0;
                    recordedLastMotionEventDowntime = event.getDownTime();
                    recordedLastMotionEventAction = event.getAction();
                    return true;
                }
                // a new gesture or a lifted pointer restarts tracking like a down event
                oldX = event.getRawX();
                oldY = event.getRawY();
                downX = event.getX();
                downY = event.getY();
                mScroller.abortAnimation();
                speedRate = 0;

                scrollStartSlideshowIndex = readerView.calculateSlideshowIndex();
                recordedLastMotionEventDowntime = event.getDownTime();
                recordedLastMotionEventAction = event.getAction();
                return true;
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second, capped at mMaxFlintVelocity. A positive value
                // means the finger moved down or right, toward the previous slideshow.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlintVelocity);
                int velocityX = (int) mVelocityTracker.getXVelocity();
                int velocityY = (int) mVelocityTracker.getYVelocity();
                int slideshowIndex = readerView.calculateSlideshowIndex();
                RectF slideshowRectF = readerView.getSlideshowRect(slideshowIndex);
                // The visible area in content coordinates, compared against the rect of the
                // slideshow under the view at lift time.
                RectF viewRectF = new RectF(offsetHorizontal, offsetVertical, offsetHorizontal + readerView.getWidth(), offsetVertical + readerView.getHeight());

                if (readerView.isVerticalMode()) {
                    // A fast downward fling goes to the previous slideshow, aligned at its END,
                    // only if the current slideshow's top edge has come into view and a previous
                    // index exists.
                    if (velocityY > mMinFlintVelocity && slideshowRectF.top > viewRectF.top && readerView.checkSlideshowIndex(scrollStartSlideshowIndex - 1)) {
                        setDisplaySlideshowByAnimation(scrollStartSlideshowIndex - 1, END);
                    } else if ((-velocityY) > mMinFlintVelocity && slideshowRectF.bottom < viewRectF.bottom && readerView.checkSlideshowIndex(scrollStartSlideshowIndex + 1)) {
                        setDisplaySlideshowByAnimation(scrollStartSlideshowIndex + 1, START);
                    } else {
                        // A slow release with a gap above snaps to whichever slideshow's center is
                        // nearer the view center. Example: view center 1000, current center 1300,
                        // previous center 400 gives distances 300 and 600, so the current one is
                        // aligned at START.
                        if (slideshowRectF.top > viewRectF.top) {   // slideshow 內容沒有頂到 view 頂端
                            if (readerView.checkSlideshowIndex(scrollStartSlideshowIndex - 1)) {
                                float viewCY = offsetVertical + readerView.getHeight() / 2;
                                RectF fromViewToSlideshowRectF = slideshowRectF;
                                RectF toViewToSlideshowRectF = readerView.getSlideshowRect(scrollStartSlideshowIndex - 1);
                                float fromDistance = Math.abs(fromViewToSlideshowRectF.centerY() - viewCY);
                                float toDistance = Math.abs(toViewToSlideshowRectF.centerY() - viewCY);
                                if (fromDistance < toDistance) {
                                    setDisplaySlideshowByAnimation(scrollStartSlideshowIndex, START);
                                } else {
                                    setDisplaySlideshowByAnimation(scrollStartSlideshowIndex - 1, END);
                                }
                            } else {
                                setDisplaySlideshowByAnimation(scrollStartSlideshowIndex, START);
                            }
                        } else if (slideshowRectF.bottom < viewRectF.bottom) {  // slideshow 內容沒有底到 view 底端
                            if (readerView.checkSlideshowIndex(scrollStartSlideshowIndex + 1)) {
                                float viewCY = offsetVertical + readerView.getHeight() / 2;
                                RectF fromViewToSlideshowRectF = slideshowRectF;
                                RectF toViewToSlideshowRectF = readerView.getSlideshowRect(scrollStartSlideshowIndex + 1);
                                float fromDistance = Math.abs(fromViewToSlideshowRectF.centerY() - viewCY);
                                float toDistance = Math.abs(toViewToSlideshowRectF.centerY() - viewCY);
                                if (fromDistance < toDistance) {
                                    setDisplaySlideshowByAnimation(scrollStartSlideshowIndex, END);
                                } else {
                                    setDisplaySlideshowByAnimation(scrollStartSlideshowIndex + 1, START);
                                }
                            } else {
                                setDisplaySlideshowByAnimation(scrollStartSlideshowIndex, END);
                            }
                        } else {    // slideshow 完整出現在 view 裡
                            // No edge of the slideshow is inside the view, so the drag ends in
                            // place with no animation.
                            checkScrollState(PDFScrollHelper.ScrollState.DRAGEND);
                        }
                    }
                } else {    // ltr
                    // Horizontal mode repeats the vertical logic with left and right in place of
                    // top and bottom, and with x velocity.
                    if (velocityX > mMinFlintVelocity && slideshowRectF.left > viewRectF.left && readerView.checkSlideshowIndex(scrollStartSlideshowIndex - 1)) {
                        setDisplaySlideshowByAnimation(scrollStartSlideshowIndex - 1, END);
                    } else if ((-velocityX) > mMinFlintVelocity && slideshowRectF.right < viewRectF.right && readerView.checkSlideshowIndex(scrollStartSlideshowIndex + 1)) {
                        setDisplaySlideshowByAnimation(scrollStartSlideshowIndex + 1, START);
                    } else {
                        if (slideshowRectF.left > viewRectF.left) {  // slideshow 內容沒有頂到 view 左側
                            if (readerView.checkSlideshowIndex(scrollStartSlideshowIndex - 1)) {
                                float viewCX = offsetHorizontal + readerView.getWidth() / 2;
                                RectF fromViewToSlideshowRectF = slideshowRectF;
                                RectF toViewToSlideshowRectF = readerView.getSlideshowRect(scrollStartSlideshowIndex - 1);
                                float fromDistance = Math.abs(fromViewToSlideshowRectF.centerX() - viewCX);
                                float toDistance = Math.abs(toViewToSlideshowRectF.centerX() - viewCX);
                                if (fromDistance < toDistance) {
                                    setDisplaySlideshowByAnimation(scrollStartSlideshowIndex, START);
                                } else {
                                    setDisplaySlideshowByAnimation(scrollStartSlideshowIndex - 1, END);
                                }
                            } else {
                                setDisplaySlideshowByAnimation(scrollStartSlideshowIndex, START);
                            }
                        } else if (slideshowRectF.right < viewRectF.right) {    // slideshow 內容沒有底到 view 右側
                            if (readerView.checkSlideshowIndex(scrollStartSlideshowIndex + 1)) {
                                float viewCX = offsetHorizontal + readerView.getWidth() / 2;
                                RectF fromViewToSlideshowRectF = slideshowRectF;
                                RectF toViewToSlideshowRectF = readerView.getSlideshowRect(scrollStartSlideshowIndex + 1);
                                float fromDistance = Math.abs(fromViewToSlideshowRectF.centerX() - viewCX);
                                float toDistance = Math.abs(toViewToSlideshowRectF.centerX() - viewCX);
                                if (fromDistance < toDistance) {
                                    setDisplaySlideshowByAnimation(scrollStartSlideshowIndex, END);
                                } else {
                                    setDisplaySlideshowByAnimation(scrollStartSlideshowIndex + 1, START);
                                }
                            } else {
                                setDisplaySlideshowByAnimation(scrollStartSlideshowIndex, END);
                            }
                        } else {    // slideshow 完整出現在 view 裡
                            checkScrollState(PDFScrollHelper.ScrollState.DRAGEND);
                        }
                    }
                }
                // Recorded so the next ACTION_MOVE can tell whether it continues this gesture.
                recordedLastMotionEventDowntime = event.getDownTime();
                recordedLastMotionEventAction = event.getAction();
                return true;
            default:
                // Other actions such as ACTION_POINTER_UP are only recorded. A recorded pointer
                // lift makes the next move re-anchor instead of jumping by the distance between
                // fingers.
                recordedLastMotionEventDowntime = event.getDownTime();
                recordedLastMotionEventAction = event.getAction();
                return false;
        }
    }

    @Override
    public void setDisplayIndex(int index) {
        // The given index is first mapped through calculateSlideshowIndex. Out-of-range results
        // are ignored with no change.
        int absIndex = readerView.calculateSlideshowIndex(index);
        if (!readerView.checkSlideshowIndex(absIndex)) {
            return;
        }

        RectF slideshowRectF = readerView.getSlideshowRect(absIndex);
        boolean isVerticalMode = readerView.isVerticalMode();
        int width = readerView.getWidth();
        int height = readerView.getHeight();
        float dx = 0, dy = 0;
        if (isVerticalMode) {
            // Centers the slideshow immediately, with no animation and no state change. The result
            // is truncated to whole pixels, and near the content ends the clamp in changeOffsetXY
            // can keep it from being exactly centered.
            dy = (int) (slideshowRectF.centerY() - (height / 2) - offsetVertical);
        } else {
            dx = (int) (slideshowRectF.centerX() - (width / 2) - offsetHorizontal);
        }

        changeOffsetXY(dx, dy);
    }

    /**
     * Works out the offset change needed for the chosen alignment and hands it to the scroller as
     * a 500 ms scroll. computeScroll then applies it frame by frame and ends the JUMPING state set
     * here.
     */
    private void setDisplaySlideshowByAnimation(int index, int mode) {
        int absIndex = index;
        if (!readerView.checkSlideshowIndex(absIndex)) {
            return;
        }

        checkScrollState(PDFScrollHelper.ScrollState.JUMPING);
        RectF slideshowRectF = readerView.getSlideshowRect(absIndex);
        boolean isVerticalMode = readerView.isVerticalMode();
        int width = readerView.getWidth();
        int height = readerView.getHeight();

        float dx = 0, dy = 0;
        switch (mode) {
            case START:
                if (isVerticalMode) {
                    // A slideshow shorter than the view is centered for both START and END.
                    // Example: view height 800 and rect 2000..2600 give a target offset of 2300 -
                    // 400 = 1900.
                    if (slideshowRectF.height() < height) {
                        dy = (slideshowRectF.centerY() - (height / 2) - offsetVertical);
                    } else {
                        // A taller slideshow puts its top at the view top, so reading starts at
                        // its beginning.
                        dy = (slideshowRectF.top - offsetVertical);
                    }
                } else {
                    if (slideshowRectF.width() < width) {
                        dx = (slideshowRectF.centerX() - (width / 2) - offsetHorizontal);
                    } else {
                        dx = (slideshowRectF.left - offsetHorizontal);
                    }
                }
                break;
            case MID:
                if (isVerticalMode) {
                    dy = (slideshowRectF.centerY() - (height / 2) - offsetVertical);
                } else {
                    dx = (slideshowRectF.centerX() - (width / 2) - offsetHorizontal);
                }
                break;
            case END:
                if (isVerticalMode) {
                    if (slideshowRectF.height() < height) {
                        dy = (slideshowRectF.centerY() - (height / 2) - offsetVertical);
                    } else {
                        // END puts the bottom edge at the view bottom. Example: bottom 5000 and
                        // height 800 give a target offset of 4200.
                        dy = (slideshowRectF.bottom - height - offsetVertical);
                    }
                } else {
                    if (slideshowRectF.width() < width) {
                        dx = (slideshowRectF.centerX() - (width / 2) - offsetHorizontal);
                    } else {
                        dx = (slideshowRectF.right - width - offsetHorizontal);
                    }
                }
                break;
        }

        // The scroller works in ints, so fractional offsets and deltas are truncated. A target
        // outside the content bounds is still limited, because every frame passes through
        // changeOffsetXY.
        mScroller.startScroll((int) offsetHorizontal, (int) offsetVertical, (int) dx, (int) dy, 500);

        readerView.requestLayout();
        readerView.invalidate();
    }

    private void changeOffsetXY(float dx, float dy) {
        // Limits each offset to 0..(content size - view size). Example: content width 3000, view
        // width 1000, offset 1900 and dx 300 give min(2200, 2000) = 2000. Content narrower than
        // the view pins the offset at 0.
        offsetHorizontal = Math.max(0, Math.min(offsetHorizontal + dx, readerView.getContentWidth() - readerView.getWidth()));
        offsetVertical = Math.max(0, Math.min(offsetVertical + dy, readerView.getContentHeight() - readerView.getHeight()));
        // Pushes the clamped offsets to the view, so it sees only values that stay within bounds.
        readerView.setScrollOffset(offsetHorizontal, offsetVertical);
    }

    @Override
    public void setOffsetXY(float x, float y) {
        // Stores the values without clamping and without passing them to readerView. The next
        // changeOffsetXY call starts from these values.
        offsetHorizontal = x;
        offsetVertical = y;
    }

}
