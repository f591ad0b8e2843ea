/*
 * Tracks text selection on one PDF page and draws it over the page view. A long press picks one
 * word, a drag on either handle moves one end of the range, and a free drag through
 * onSelectTouchEvent spans from the touch-down point. Every range change goes through
 * findSelections, which maps view points into page space, asks the text page for per-line results,
 * and maps each line back to a view rectangle. selections holds those view rectangles for onDraw,
 * and textSelections holds the page results for callers. kmpdfPage and textPage are filled by a
 * job queued in onAttach, and until that job finishes, onLongPress and findSelections return
 * without changing anything.
 */
package com.briribex.kmpdfreader.widget.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.briribex.kmpdfkit.document.KMPDFDocument;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.page.KMPDFTextPage;
import com.briribex.kmpdfkit.page.TextRange;
import com.briribex.kmpdfkit.page.TextSelection;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.R;
import com.briribex.kmpdfreader.contextmenu.IKMContextMenuShowListener;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KMPageSelections implements ISelectionHelper {
    private static final String TAG = KMPageSelections.class.getSimpleName();
    /**
     * Side length, in view pixels, of the square handle bitmaps. Half of it (integer 20) offsets a
     * dragged handle's touch point back toward the text.
     */
    private static final int SELECTION_BAR_WIDTH = 40;

    /**
     * Highlight rectangles in page-view coordinates at the current zoom. textSelections holds the
     * matching page-space results, except after setSelections, which fills only this list.
     */
    private ArrayList<RectF> selections;
    /**
     * Written by the loading job under the object's lock and read from touch handling, hence
     * volatile.
     */
    private volatile KMPDFPage kmpdfPage;
    private KMPDFDocument kmpdfDocument;
    private volatile KMPDFTextPage textPage;
    private Paint selectionPaint;
    private Paint bitmapPaint;
    private KMPDFPageView pageView;
    private Bitmap selectLeftBitmap;
    private Bitmap selectRightBitmap;
    private RectF selectLeftRect;
    private RectF selectRightRect;
    private RectF selectLeftTouchRect;
    private RectF selectRightTouchRect;
    private boolean isReadySelect;
    private boolean isTouchLeftSelectBar;
    /**
     * Recomputed on every draw: the highest and the lowest highlight rectangle, which anchor the
     * left and right handles.
     */
    private RectF firstSelection;
    private RectF lastSelection;
    /**
     * View-space ends of the current range, used as the inputs to findSelections.
     */
    private PointF firstPoint;
    private PointF lastPoint;
    private boolean isAttached;
    /**
     * Set after a successful long press so onTouchEvent still runs when no rectangle is drawn;
     * cleared only by cancelSelections.
     */
    private boolean isLongpressProcess;
    /**
     * True during a free drag in onSelectTouchEvent; onTouchEvent ignores all events while it is
     * set.
     */
    private boolean isSelectProcess;
    private boolean isShowTouchBar;
    private ISelectCallback selectCallback;

    private ArrayList<TextSelection> textSelections;
    /**
     * The most recently queued text-loading job; the job compares itself with this field so a
     * replaced job never publishes its page.
     */
    private volatile KMWorker.Job<Boolean> getTextTask;

    public KMPageSelections(Context context, KMPDFPageView pageView) {
        selections = new ArrayList<>();
        selectLeftRect = new RectF();
        selectRightRect = new RectF();
        selectLeftTouchRect = new RectF();
        selectRightTouchRect = new RectF();
        firstSelection = new RectF();
        lastSelection = new RectF();
        firstPoint = new PointF();
        lastPoint = new PointF();
        textSelections = new ArrayList<>();

        isReadySelect = false;
        isTouchLeftSelectBar = false;
        isAttached = false;
        isLongpressProcess = false;
        isSelectProcess = false;
        isShowTouchBar = true;
        this.pageView = pageView;
        selectionPaint = new Paint();
        selectionPaint.setAntiAlias(true);
        // Translucent black, so the text under a highlight stays readable.
        selectionPaint.setColor(0x33000000);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        selectLeftBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_select_left);
        selectRightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_select_right);


    }

    public void setKmpdfDocument(KMPDFDocument kmpdfDocument) {
        this.kmpdfDocument = kmpdfDocument;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Ties keep the earlier rectangle. Example: rects with top/bottom 10/30 and 40/60 give
        // firstSelection = the first and lastSelection = the second.
        if (selections != null && selections.size() > 0) {

            firstSelection.setEmpty();
            lastSelection.setEmpty();

            for (RectF selectionRect : selections) {

                if (firstSelection.isEmpty()) {
                    firstSelection.set(selectionRect);
                } else {
                    if (firstSelection.top > selectionRect.top) {
                        firstSelection.set(selectionRect);
                    }
                }

                if (lastSelection.isEmpty()) {
                    lastSelection.set(selectionRect);
                } else {
                    if (lastSelection.bottom < selectionRect.bottom) {
                        lastSelection.set(selectionRect);
                    }
                }

                canvas.drawRect(selectionRect, selectionPaint);
            }

            if (isShowTouchBar) {
                // The left handle hangs below-left of the first rect's bottom-left corner, and the
                // right handle below-right of the last rect's bottom-right corner. Example:
                // firstSelection left 100, bottom 50 gives a left handle of (60, 50, 100, 90).
                selectLeftRect.set(firstSelection.left - SELECTION_BAR_WIDTH, firstSelection.bottom, firstSelection.left, firstSelection.bottom + SELECTION_BAR_WIDTH);
                selectRightRect.set(lastSelection.right, lastSelection.bottom, lastSelection.right + SELECTION_BAR_WIDTH, lastSelection.bottom + SELECTION_BAR_WIDTH);

                canvas.drawBitmap(selectLeftBitmap, null, selectLeftRect, bitmapPaint);
                canvas.drawBitmap(selectRightBitmap, null, selectRightRect, bitmapPaint);
            }
        }
    }

    @Override
    public boolean onLongPress(float x, float y) {
        // Needs the page and text page loaded by onAttach; before that the press is not consumed.
        if (textPage == null || kmpdfPage == null || pageView == null) return false;

        ReaderView readerView = pageView.getParentView();
        if (readerView == null) return false;
        isShowTouchBar = true;
        selections.clear();

        TextSelection textSelection = null;
        // Touch coordinates are at the current zoom, so dividing by scale gives unzoomed view
        // space, which is what convertPointToPage expects together with the unzoomed page size.
        // Example: scale 2, x 300 gives 150.
        float scale = pageView.getScaleValue();

        RectF pageRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageRectF.isEmpty()) return false;

        ReaderView parentView = pageView.getParentView();
        if (parentView == null) return false;
        if (!(parentView instanceof KMPDFReaderView)) return false;

        PointF pagePoint = kmpdfPage.convertPointToPage(
                ((KMPDFReaderView) parentView).isCropMode(),
                pageRectF.width(),
                pageRectF.height(),
                new PointF(x / scale, y / scale));

        textSelection = textPage.getSelectionForWordPos(pagePoint);
        // Rejects words whose rectangle is under 1 unit wide or tall in page space.
        if (textSelection != null
                && textSelection.getRectF() != null
                && !(Math.abs(textSelection.getRectF().width()) < 1)
                && !(Math.abs(textSelection.getRectF().height()) < 1)) {

            // Maps the word back to unzoomed view space, then multiplies by scale so it lines up
            // with the drawn page.
            RectF selectRect = kmpdfPage.convertRectFromPage(
                    ((KMPDFReaderView) parentView).isCropMode(),
                    pageRectF.width(),
                    pageRectF.height(),
                    textSelection.getRectF());

            KMMathUtils.scaleRectF(selectRect, selectRect, scale);

            selections.add(selectRect);

            textSelections.clear();
            textSelections.add(textSelection);
            pageView.invalidate();
            // A callback is then installed that hides the menu when a handle drag starts and shows
            // it again on release. Every method returns false, so the selection survives the drag.
            showContextMenu();

            //宣告動作完成要做的事情
            setISelectCallback(new ISelectCallback() {
                @Override
                public boolean startSelect(KMPDFPage page, List<TextSelection> selection) {
                    dismissContentMenu();
                    return false;
                }

                @Override
                public boolean selecting(KMPDFPage page, List<TextSelection> selection) {
                    return false;
                }

                @Override
                public boolean endSelecting(KMPDFPage page, List<TextSelection> selection) {
                    showContextMenu();
                    return false;
                }
            });

            isLongpressProcess = true;

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Free drags and handle drags share firstPoint and lastPoint, so handle input is ignored
        // while a free drag runs.
        if (isSelectProcess) return false;

        // Continues only when there is a highlight, a long-press selection, or a handle drag
        // already underway.
        if (!(selections != null && selections.size() > 0) && !isLongpressProcess && !isReadySelect)
            return false;

        if (pageView == null) return false;
        KMPDFReaderView readerView = (KMPDFReaderView) pageView.getParentView();
        if (readerView == null) return false;

        boolean isMagnifierShow = false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {


            // Seeds the range ends from the first and last rectangles in list order: the
            // left-middle of the first one and the right-middle of the last one.
            int selectionCount = selections.size();
            if (selectionCount > 0) {
                firstPoint.set(selections.get(0).left, selections.get(0).centerY());
                lastPoint.set(selections.get(selectionCount - 1).right, selections.get(selectionCount - 1).centerY());
            }

            float halfWidth, halfHeight, centerX, centerY;

            // The touch area extends a full handle width and height on each side of the handle's
            // centre, so a 40×40 handle gets an 80×80 hit area. After cancelSelections both handle
            // rects are empty, so neither can be hit until the next draw.
            halfWidth = selectLeftRect.width();
            halfHeight = selectLeftRect.height();
            centerX = selectLeftRect.centerX();
            centerY = selectLeftRect.centerY();
            selectLeftTouchRect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);

            halfWidth = selectRightRect.width();
            halfHeight = selectRightRect.height();
            centerX = selectRightRect.centerX();
            centerY = selectRightRect.centerY();
            selectRightTouchRect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);

            if (selectLeftTouchRect.contains(event.getX(), event.getY())) {
                isMagnifierShow = true;
                isReadySelect = true;
                isTouchLeftSelectBar = true;
                readerView.showMagnifierWindow();
            } else if (selectRightTouchRect.contains(event.getX(), event.getY())) {
                isMagnifierShow = true;
                isReadySelect = true;
                isTouchLeftSelectBar = false;
                readerView.showMagnifierWindow();
            } else {
                isMagnifierShow = false;
                isReadySelect = false;
            }

            if (selectCallback != null && isMagnifierShow) {
                selectCallback.startSelect(kmpdfPage, textSelections);
            }

            // Consumes the down only when a handle was hit. Otherwise isReadySelect is false, and
            // later moves fall through to the last branch.
            return isReadySelect;

        } else if (isReadySelect && event.getActionMasked() == MotionEvent.ACTION_MOVE) {

            float x = event.getX();
            float y = event.getY();


            if (isTouchLeftSelectBar) {
                // The left handle sits below-left of the text, so the point is shifted 20 px right
                // and 20 px up. The right handle's point is shifted 20 px left and 20 px up.
                firstPoint.set(x + SELECTION_BAR_WIDTH / 2, y - SELECTION_BAR_WIDTH / 2);
                updateMagnifier(firstPoint.x, firstPoint.y);
            } else {
                lastPoint.set(x - SELECTION_BAR_WIDTH / 2, y - SELECTION_BAR_WIDTH / 2);
                updateMagnifier(lastPoint.x, lastPoint.y);
            }

            findSelections(firstPoint, lastPoint);

            if (selectCallback != null) {
                selectCallback.selecting(kmpdfPage, textSelections);
            }

            pageView.invalidate();

            return true;

        } else if (isReadySelect && (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {

            // isReadySelect is left as is here. A true result from endSelecting clears the whole
            // selection.
            readerView.dismissMagnifierWindow();


            if (selectCallback != null) {
                if (selectCallback.endSelecting(kmpdfPage, textSelections)) {
                    cancelSelections();
                }
            }


            return true;
        } else {
            // Any other event clears only the drawn rectangles. textSelections, the callback and
            // isLongpressProcess keep their values.
            selections.clear();
            pageView.invalidate();

            return false;
        }
    }

    @Override
    public void setISelectCallback(ISelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    /**
     * Free-drag selection from the touch-down point. It reports to the callback passed in, not to
     * the stored one, and cancelSelections still clears the stored one.
     */
    @Override
    public boolean onSelectTouchEvent(MotionEvent event, ISelectCallback iSelectCallback) {
        if (pageView == null) return false;
        ReaderView parentView = pageView.getParentView();
        if (parentView == null) return false;

        KMPDFReaderView readerView = (KMPDFReaderView) parentView;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Blocks onTouchEvent until up or cancel.
                isSelectProcess = true;

                isShowTouchBar = false;
                firstPoint.set(event.getX(), event.getY());
                lastPoint.set(event.getX(), event.getY());
                // With both ends identical, findSelections clears the old highlight and stops at
                // its under-1-unit check, so a down starts from an empty highlight.
                findSelections(firstPoint, lastPoint);
                readerView.showMagnifierWindow();
                updateMagnifier(event.getX(), event.getY());
                pageView.invalidate();

                if (iSelectCallback != null) {
                    iSelectCallback.startSelect(kmpdfPage, textSelections);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                lastPoint.set(event.getX(), event.getY());
                findSelections(firstPoint, lastPoint);
                updateMagnifier(event.getX(), event.getY());

                if (iSelectCallback != null) {
                    iSelectCallback.selecting(kmpdfPage, textSelections);
                }
                pageView.invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isSelectProcess = false;
                readerView.dismissMagnifierWindow();
                if (iSelectCallback != null) {
                    // The range is recomputed once more before the end callback, but only when a
                    // callback is given.
                    findSelections(firstPoint, lastPoint);
                    if (iSelectCallback.endSelecting(kmpdfPage, textSelections)) {
                        cancelSelections();
                    }
                }
                isShowTouchBar = true;

                // Reports false when the drag selected nothing.
                if (selections.isEmpty()) return false;

                return true;
        }
        return false;
    }

    /**
     * Both points are in page-view coordinates at the current zoom. When the preconditions fail,
     * nothing changes. When the page size is empty or the points are too close, selections is
     * already cleared but textSelections keeps its previous contents.
     */
    public void findSelections(PointF firstPoint, PointF lastPoint) {

        if (firstPoint == null || lastPoint == null || textPage == null || kmpdfPage == null || pageView == null)
            return;

        ReaderView readerView = pageView.getParentView();
        if (readerView == null) return;

        selections.clear();

        float scale = pageView.getScaleValue();
        RectF pageRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageRectF.isEmpty()) return;

        PointF firstPointHasScale = new PointF();
        PointF lastPointHasScale = new PointF();
        KMMathUtils.scalePointF(firstPoint, firstPointHasScale, 1 / scale);
        KMMathUtils.scalePointF(lastPoint, lastPointHasScale, 1 / scale);

        PointF firstPointInPage = kmpdfPage.convertPointToPage(
                readerView.isCropMode(),
                pageRectF.width(),
                pageRectF.height(),
                firstPointHasScale);

        PointF lastPointInPage = kmpdfPage.convertPointToPage(
                readerView.isCropMode(),
                pageRectF.width(),
                pageRectF.height(),
                lastPointHasScale);

        // Ends closer than 1 page unit on both axes select nothing.
        if (Math.abs(firstPointInPage.x - lastPointInPage.x) < 1 && Math.abs(firstPointInPage.y - lastPointInPage.y) < 1) {
            return;
        }

        TextRange selectRange;
        // The argument order depends only on which point has the smaller page y. The same 10, 10
        // arguments are passed in both cases.
        if (firstPointInPage.y < lastPointInPage.y) {
            selectRange = textPage.getCharsRangeAtPos(lastPointInPage, firstPointInPage, 10, 10);
        } else {
            selectRange = textPage.getCharsRangeAtPos(firstPointInPage, lastPointInPage, 10, 10);
        }

        // One result per text line. A null result leaves textSelections empty.
        TextSelection[] mlList = textPage.getSelectionsByLineForRange(selectRange);
        textSelections.clear();
        if (mlList != null)
            textSelections.addAll(Arrays.asList(mlList));


        for (TextSelection textSelection : textSelections) {
            RectF selectRect = textSelection.getRectF();


            // Each line rectangle goes back to unzoomed view space and is then scaled by the zoom
            // in place, giving a new rect per line.
            RectF dupeRectF = kmpdfPage.convertRectFromPage(
                    ((KMPDFReaderView) readerView).isCropMode(),
                    pageRectF.width(),
                    pageRectF.height(),
                    selectRect);

            KMMathUtils.scaleRectF(dupeRectF, dupeRectF, scale);

            selections.add(dupeRectF);
        }

        if (pageView != null)
            pageView.invalidate();
    }

    /**
     * The magnifier works in reader-view coordinates, so the page view's offset inside the reader
     * is added. Example: a page at left 0, top 1200 and a point (50, 30) give (50, 1230).
     */
    private void updateMagnifier(float x, float y) {
        if (pageView == null) return;
        KMPDFReaderView readerView = (KMPDFReaderView) pageView.getParentView();
        if (readerView == null) return;
        readerView.updateMagnifier(x + pageView.getLeft(), y + pageView.getTop());
    }

    /**
     * isAttached is set even when no document is set, in which case nothing loads. Any earlier job
     * is cancelled before the new one is queued.
     */
    @Override
    public void onAttach() {
        isAttached = true;

        if (kmpdfDocument == null) return;
        if (pageView == null) return;
        ReaderView readerView = pageView.getParentView();
        if (readerView == null) return;
        readerView.cancelJob(getTextTask);
        readerView.equeueJob(getTextTask = new KMWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                // Runs when the reader view executes the queued job. The check under the lock
                // drops the result if a newer job replaced this one or the page detached
                // meanwhile. The job returns true only when a text page was obtained.
                KMPDFPage page = kmpdfDocument.pageAtIndex(pageView.getPageNum());
                if (page == null) return false;

                KMPDFTextPage text = page.getTextPage();
                synchronized (KMPageSelections.this) {
                    if (getTextTask != this || !isAttached) return false;
                    kmpdfPage = page;
                    textPage = text;
                }
                return text != null;
            }
        });
    }

    @Override
    public void onDetach() {
        // Cleared before the lock so a job that has already loaded its page sees it and does not
        // publish. With kmpdfPage null, long press and findSelections return early even though
        // textPage stays set.
        isAttached = false;

        if (pageView != null) {
            ReaderView readerView = pageView.getParentView();
            if (readerView != null) {
                readerView.cancelJob(getTextTask);
            }
        }

        synchronized (this) {
            kmpdfPage = null;
        }
        selections.clear();
        textSelections.clear();
    }

    @Override
    public boolean isAttached() {
        return isAttached;
    }

    @Override
    public void cancelSelections() {
        // Also drops the stored callback, so later handle drags report to nobody until a new long
        // press sets one. It empties both handle rects and hides the context menu. A redraw is
        // requested only when there were rectangles.
        isLongpressProcess = false;
        if (selections != null && selections.size() > 0) {
            selections.clear();
            pageView.invalidate();
        }
        selectCallback = null;
        textSelections.clear();
        selectLeftRect.setEmpty();
        selectRightRect.setEmpty();
        dismissContentMenu();

    }

    @Override
    public void setSelections(ArrayList<RectF> selections) {
        // Copies the given rects into the owned list. textSelections is emptied, so getSelections
        // returns nothing for rectangles set this way.
        this.selections.clear();
        this.selections.addAll(selections);
        textSelections.clear();
    }

    @Override
    public List<TextSelection> getSelections() {
        // Returns the live list, which later selection changes modify.
        return textSelections;
    }

    /**
     * The menu is anchored at the union of all highlight rectangles, divided by the zoom into
     * unzoomed view space. Example: (10,10,50,30) and (10,40,80,60) give (10,10,80,60), which at
     * scale 2 becomes (5,5,40,30).
     */
    private void showContextMenu() {
        if (pageView == null) {
            return;
        }

        final ReaderView parentView = pageView.getParentView();
        if (parentView != null
                && parentView instanceof KMPDFReaderView) {

            IKMContextMenuShowListener contextMenuShowListener = ((KMPDFReaderView) parentView).getContextMenuShowListener();
            if (contextMenuShowListener == null) {
                return;
            }

            if (selections != null && selections.size() > 0) {
                RectF rectF = null;
                for (RectF selection : selections) {
                    if (rectF == null) {
                        rectF = new RectF(selection);
                    } else {
                        rectF.union(selection);
                    }
                }

                if (rectF == null || rectF.isEmpty()) {
                    return;
                }

                KMMathUtils.scaleRectF(rectF, rectF, 1 / pageView.getScaleValue());

                contextMenuShowListener.showContextMenu(
                        pageView,
                        IKMContextMenuShowListener.ContextMenuType.SelectText, rectF);
            }
        }
    }

    private void dismissContentMenu() {
        if (pageView == null) {
            return;
        }

        final ReaderView parentView = pageView.getParentView();
        if (parentView != null
                && parentView instanceof KMPDFReaderView) {
            IKMContextMenuShowListener contextMenuShowListener = ((KMPDFReaderView) parentView).getContextMenuShowListener();
            if (contextMenuShowListener == null) {
                return;
            }

            contextMenuShowListener.dismissContextMenu();
        }
    }

    /**
     * Places the popup at the view's top-left corner on screen, 2 px lower. It does nothing if the
     * view is not attached to a window.
     */
    private void showPopupwindow(PopupWindow popWindow, View parentView) {
        if (parentView == null || !parentView.isAttachedToWindow()) {
            return;
        }

        int[] location = new int[2];
        parentView.getLocationOnScreen(location);
        popWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, location[0], location[1] + 2);
    }
}
