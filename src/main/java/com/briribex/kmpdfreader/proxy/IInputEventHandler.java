package com.briribex.kmpdfreader.proxy;

import android.view.MotionEvent;

/**
 * Through this interface, we can handle the <code>onTouchEvent</code>...
 * the parameter always comes from PageView.
 */
public interface IInputEventHandler {

    /**
     * onSingle tap up. <tt>xOnPage</tt> and <tt>yOnPage</tt> are coordinate at page.
     *
     * @param xOnPage the x coordinate at page
     * @param yOnPage the y coordinate at page
     */
    boolean onSingleTapUp(float xOnPage, float yOnPage);

    /**
     * onLong press. <tt>xOnPage</tt> and <tt>yOnPage</tt> are coordinate at page.
     *
     * @param xOnPage the x coordinate at page
     * @param yOnPage the y coordinate at page
     */
    boolean onLongPress(float xOnPage, float yOnPage);

    /**
     * Raw touch events from the page view. The return value reports whether this handler consumed
     * the event.
     */
    boolean onTouchEvent(MotionEvent event);
}
