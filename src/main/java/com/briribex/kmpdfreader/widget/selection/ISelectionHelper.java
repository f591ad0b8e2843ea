package com.briribex.kmpdfreader.widget.selection;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.page.TextSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * Contract for drawing and driving a text selection on one page view; implementations report
 * through ISelectCallback at start, during and end of a drag.
 */
public interface ISelectionHelper {
    /**
     * draw selection
     *
     * @param canvas
     */
    void onDraw(Canvas canvas);

    /**
     * let user to auto select text
     *
     * @param x
     * @param y
     * @return Whether select auto success
     */
    boolean onLongPress(float x, float y);

    /**
     * when user already auto select text, then we can start catch touch event for adjust select range
     *
     * @param event
     * @return false if onLongPress not correctly run or can't handle Touch event, true if Touch event is handled
     */
    boolean onTouchEvent(MotionEvent event);

    /**
     * set select region
     *
     * @param selections
     */
    void setSelections(ArrayList<RectF> selections);

    /**
     * get selection strings
     *
     * @return
     */
    List<TextSelection> getSelections();

    void cancelSelections();

    void setISelectCallback(ISelectCallback selectCallback);

    /**
     * @return true if can handle touch event, false has no place need to handle touch event
     */
    boolean onSelectTouchEvent(MotionEvent event, ISelectCallback selectCallback);

    void onAttach();

    void onDetach();

    boolean isAttached();

    interface ISelectCallback {
        /**
         * Called once on touch down of a drag; the return value is ignored by KMPageSelections.
         */
        boolean startSelect(KMPDFPage page, List<TextSelection> selection);

        /**
         * Called on every move after the selection has been recomputed, so the list already
         * reflects the new range.
         */
        boolean selecting(KMPDFPage page, List<TextSelection> selection);

        /**
         * 获取操作函返回值，以决定selection的后续流程。
         *
         * @param page
         * @param selection
         * @return true: selection结束，false：selection 继续
         */
        boolean endSelecting(KMPDFPage page, List<TextSelection> selection);
    }
}
