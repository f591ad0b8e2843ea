/*
 * Finds every occurrence of a keyword page by page and tracks one current match for highlighting
 * and stepping. searchKeyword runs the engine over one page and caches its ranges in
 * docTextRnages. getSelections turns those ranges into one view rectangle each and caches them in
 * docTextRnageRects. setSearchConfig must come first, because it sets the keyword and mode and
 * empties both caches. searchBegin then picks the starting match, and searchForward and
 * searchBackward move it across pages, redrawing through the reader view. cancelSearch clears the
 * caches and turns highlighting off.
 */
package com.briribex.kmpdfreader.textsearch;

import android.content.Context;
import android.graphics.RectF;
import android.util.SparseArray;

import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.page.KMPDFTextPage;
import com.briribex.kmpdfkit.page.KMPDFTextSearcher;
import com.briribex.kmpdfkit.page.TextRange;
import com.briribex.kmpdfkit.page.TextSelection;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;

import java.util.ArrayList;

public class KMTextSearcher implements ITextSearcher {
    /**
     * Match ranges for each page, keyed by page index. searchKeyword and getSelections fill it;
     * setSearchConfig and cancelSearch empty it.
     */
    private SparseArray<ArrayList<TextRange>> docTextRnages = new SparseArray<>();
    /**
     * Highlight rectangles for each page, in the same order as that page's range list, with one
     * rectangle per range when filled.
     */
    private SparseArray<ArrayList<RectF>> docTextRnageRects = new SparseArray<>();
    /**
     * Engine created by the latest searchKeyword call, kept so cancelSearch can close it.
     */
    private KMPDFTextSearcher textSearcher;

    /**
     * The selected match. Its page is currentPageIndex, and its position in that page's range list
     * is currentTextRangeIndex.
     */
    private TextRange currentTextRange;
    private int currentPageIndex;
    private int currentTextRangeIndex;
    protected String keyword;
    protected int searchMode;
    protected KMPDFReaderView readerView;
    protected Context context;

    public KMTextSearcher(Context context, KMPDFReaderView readerView) {
        this.context = context;
        this.readerView = readerView;
    }

    @Override
    public ArrayList<RectF> getSelections(int pageIndex) {
        // A cached list is returned unchanged; only setSearchConfig or cancelSearch empties this
        // cache.
        ArrayList<RectF> rects = docTextRnageRects.get(pageIndex);
        if (rects != null)
            return rects;

        rects = new ArrayList<>();

        ArrayList<TextRange> textRnages = docTextRnages.get(pageIndex);
        // Runs the search on demand when this page has no cached ranges yet.
        if (textRnages == null) {
            textRnages = searchKeyword(pageIndex);
            docTextRnages.put(pageIndex, textRnages);
        }

        KMPDFPage page = readerView.getKmpdfDocument().pageAtIndex(pageIndex);
        if (page == null || !page.isValid())
            return rects;

        KMPDFTextPage textPage = page.getTextPage();
        if (textPage == null || !textPage.isValid())
            return rects;

        if (readerView != null) {
            // The size reported by getPageNoZoomSize is the target space that convertRectFromPage
            // maps selection rectangles into.
            RectF rectF = readerView.getPageNoZoomSize(pageIndex);

            // With an empty size no rectangles are built, but the empty list is still cached
            // below.
            if (!rectF.isEmpty()) {
                for (TextRange range : textRnages) {
                    TextSelection[] selections = textPage.getSelectionsByTextForRange(range);
                    RectF rect = null;
                    // A range that yields several selections is merged with union into a single
                    // bounding rectangle, so each range adds exactly one entry.
                    for (TextSelection selection : selections) {
                        RectF tmp = page.convertRectFromPage(readerView.isCropMode(), rectF.width(), rectF.height(), selection.getRectF());
                        if (rect == null) {
                            rect = tmp;
                        } else {
                            rect.union(tmp);
                        }
                    }
                    rects.add(rect);
                }
            }
        }

        // Stored even when empty, so later calls for this page skip the conversion.
        docTextRnageRects.put(pageIndex, rects);

        return rects;
    }

    @Override
    public ArrayList<RectF> getSelectedSelections() {
        // Same conversion as getSelections, but only for currentTextRange on currentPageIndex. The
        // result is not cached, so it always reflects the latest step.
        ArrayList<RectF> rects = new ArrayList<>();

        KMPDFPage page = readerView.getKmpdfDocument().pageAtIndex(currentPageIndex);
        if (page == null || !page.isValid())
            return rects;

        KMPDFTextPage textPage = page.getTextPage();
        if (textPage == null || !textPage.isValid())
            return rects;

        if (readerView != null) {
            RectF rectF = readerView.getPageNoZoomSize(currentPageIndex);

            if (rectF.isEmpty())
                return rects;

            TextSelection[] selections = textPage.getSelectionsByTextForRange(currentTextRange);
            RectF rect = null;
            for (TextSelection selection : selections) {
                RectF tmp = page.convertRectFromPage(readerView.isCropMode(), rectF.width(), rectF.height(), selection.getRectF());
                if (rect == null) {
                    rect = tmp;
                } else {
                    rect.union(tmp);
                }
            }
            rects.add(rect);
        }

        return rects;
    }

    @Override
    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    @Override
    public void setSearchConfig(String keyword, int searchMode) {
        // A new keyword or mode makes every cached range and rectangle stale, so both caches are
        // emptied before the new values are stored.
        docTextRnages.clear();
        docTextRnageRects.clear();
        this.keyword = keyword;
        this.searchMode = searchMode;
    }

    @Override
    public synchronized void searchBegin(int pageIndex, int dstRangeIndex) {
        // Shows pageIndex and selects match dstRangeIndex on it. If that index is outside
        // 0..size-1 or the page has no matches, highlighting is turned off and the current range
        // and index stay as they were.
        this.currentPageIndex = pageIndex;
        readerView.setDisplayPageIndex(pageIndex);

        ArrayList<TextRange> textRnages = searchKeyword(pageIndex);
        if (textRnages.size() != 0 && dstRangeIndex >= 0 && textRnages.size() > dstRangeIndex) {
            this.currentTextRangeIndex = dstRangeIndex;
            currentTextRange = textRnages.get(currentTextRangeIndex);
            readerView.setSearchingKeyword(true);
        } else {
            readerView.setSearchingKeyword(false);
        }
    }

    @Override
    public synchronized ArrayList<TextRange> searchKeyword(int pageIndex) {
        // A page already searched is answered from the cache.
        ArrayList<TextRange> textRnages = docTextRnages.get(pageIndex);
        if (textRnages != null)
            return textRnages;

        textRnages = new ArrayList<>();

        // An invalid page or text page returns an empty list that is not cached, so the next call
        // tries again.
        KMPDFPage page = readerView.getKmpdfDocument().pageAtIndex(pageIndex);
        if (page == null || !page.isValid())
            return textRnages;

        KMPDFTextPage textPage = page.getTextPage();
        if (textPage == null || !textPage.isValid())
            return textRnages;

        // A fresh engine is made for each page search.
        textSearcher = new KMPDFTextSearcher();
        // When findStart fails, the empty result is returned without caching.
        if (!textSearcher.findStart(textPage, keyword, 0, searchMode)) {
            textSearcher.findClose();
            return textRnages;
        }
        TextRange searchRange;
        // findNext returns null once no match is left, which ends the loop.
        while ((searchRange = textSearcher.findNext()) != null) {
            textRnages.add(searchRange);
        }
        textSearcher.findClose();
        docTextRnages.put(pageIndex, textRnages);
        return textRnages;
    }

    @Override
    public void searchForward() {
        // Example: on a page with 3 matches at index 2, textRangeIndex becomes 3, which equals the
        // size. The search therefore moves to the next page that has matches and selects index 0
        // there.
        int textRangeIndex = this.currentTextRangeIndex + 1;
        ArrayList<TextRange> textRnages = docTextRnages.get(currentPageIndex);

        // Stepping needs the current page to be searched already; searchBegin or getSelections
        // fill that cache entry.
        if (textRnages == null)
            return;

        if (textRangeIndex >= textRnages.size()) {
            if ((currentPageIndex + 1) < readerView.getPageCount()) {
                int dstPageIndex = currentPageIndex + 1;
                ArrayList<TextRange> nextRnages;
                // Searches later pages in order. If no later page has a match, the method returns
                // with the selection unchanged and does not wrap to the first page.
                while (true) {
                    nextRnages = searchKeyword(dstPageIndex);
                    if (nextRnages != null && nextRnages.size() != 0) {
                        break;
                    }
                    dstPageIndex++;
                    if (dstPageIndex >= readerView.getPageCount())
                        return;
                }
                int prevPageIndex = currentPageIndex;
                currentPageIndex = dstPageIndex;
                currentTextRangeIndex = 0;
                if (nextRnages.size() > currentTextRangeIndex) {
                    currentTextRange = nextRnages.get(currentTextRangeIndex);
                    readerView.setDisplayPageIndex(currentPageIndex);
                    // Both pages are redrawn so the old highlight disappears and the new one
                    // appears.
                    readerView.invalidateChild(prevPageIndex);
                    readerView.invalidateChild(currentPageIndex);
                }
            }
        } else {
            currentTextRangeIndex = textRangeIndex;
            if (textRnages.size() > currentTextRangeIndex) {
                currentTextRange = textRnages.get(currentTextRangeIndex);

                // The view scrolls only when the page is off screen, so stepping within a visible
                // page keeps the view still.
                if (!readerView.isPageInScreen(currentPageIndex)) {
                    readerView.setDisplayPageIndex(currentPageIndex);
                }
                readerView.invalidateChild(currentPageIndex);
            }
        }
    }

    @Override
    public void searchBackward() {
        // Mirror of searchForward: going below 0 moves to the nearest earlier page with matches
        // and selects its last one. For example, a page with 4 matches gives index 3.
        int textRangeIndex = this.currentTextRangeIndex - 1;
        ArrayList<TextRange> textRnages = docTextRnages.get(this.currentPageIndex);

        if (textRnages == null)
            return;

        if (textRangeIndex < 0) {
            if ((currentPageIndex - 1) >= 0) {
                int dstPageIndex = currentPageIndex - 1;
                ArrayList<TextRange> nextRnages;
                // The backward scan stops at page 0 without wrapping to the last page.
                while (true) {
                    nextRnages = searchKeyword(dstPageIndex);
                    if (nextRnages != null && nextRnages.size() != 0) {
                        break;
                    }
                    dstPageIndex--;
                    if (dstPageIndex < 0)
                        return;
                }

                int prevPageIndex = this.currentPageIndex;
                this.currentPageIndex = dstPageIndex;
                this.currentTextRangeIndex = nextRnages.size() - 1;

                if (nextRnages.size() > currentTextRangeIndex) {
                    currentTextRange = nextRnages.get(currentTextRangeIndex);
                    readerView.setDisplayPageIndex(currentPageIndex);
                    readerView.invalidateChild(prevPageIndex);
                    readerView.invalidateChild(currentPageIndex);
                }
            }
        } else {
            currentTextRangeIndex = textRangeIndex;
            if (textRnages.size() > currentTextRangeIndex) {
                currentTextRange = textRnages.get(currentTextRangeIndex);
                if (!readerView.isPageInScreen(currentPageIndex)) {
                    readerView.setDisplayPageIndex(currentPageIndex);
                }
                readerView.invalidateChild(currentPageIndex);
            }
        }
    }

    @Override
    public void cancelSearch() {
        // Closes the engine left by the most recent searchKeyword call.
        if (textSearcher != null) {
            textSearcher.findClose();
        }
        // With both caches empty, searchForward and searchBackward return early until searchBegin
        // searches again.
        docTextRnages.clear();
        docTextRnageRects.clear();
        readerView.setSearchingKeyword(false);
        readerView.invalidate();
    }
}
