/*
 * Declares keyword search over document pages with one current match: set the keyword and mode,
 * start at a page and match index, step forward or backward, fetch highlight rectangles, and
 * cancel.
 */
package com.briribex.kmpdfreader.textsearch;

import android.graphics.RectF;

import com.briribex.kmpdfkit.page.TextRange;

import java.util.ArrayList;

public interface ITextSearcher {
    
    ArrayList<RectF> getSelections(int pageIndex);
    
    ArrayList<RectF> getSelectedSelections();
    
    int getCurrentPageIndex();
    
    void setSearchConfig(String keyword, int searchMode);
    
    void searchForward();
    
    void searchBackward();
    
    void searchBegin(int pageIndex, int textRangeIndex);
    
    ArrayList<TextRange> searchKeyword(int pageIndex);
    
    void cancelSearch();
}
