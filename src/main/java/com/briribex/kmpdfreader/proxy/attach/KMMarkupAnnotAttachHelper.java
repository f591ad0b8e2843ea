/*
 * Hands text-markup gestures to the page view's selection helper and serves as that helper's
 * callback. onTouchEvent forwards each event with this object as the callback. startSelect reports
 * NO_TEXT_ON_PAGE through the reader's error callback when the page has a valid text page with no
 * characters. onInit must run first to fetch the selection helper, and onDraw draws nothing.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.page.KMPDFTextPage;
import com.briribex.kmpdfkit.page.TextSelection;
import com.briribex.kmpdfreader.attribute.KMReaderAttribute;
import com.briribex.kmpdfreader.reader.IPDFErrorMessageCallback;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.widget.selection.ISelectionHelper;

import java.util.List;

public class KMMarkupAnnotAttachHelper implements IAnnotAttachHelper, ISelectionHelper.ISelectCallback {

    protected KMPDFPage          kmpdfPage;
    protected KMPDFReaderView    readerView;
    protected KMReaderAttribute  readerAttribute;
    protected KMPDFPageView      pageView;
    protected ISelectionHelper   selectionHelper;

    public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        this.selectionHelper = this.pageView.getSelectionHelper();
    }

    public void setKMPDFPage(KMPDFPage page) {
        this.kmpdfPage = page;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean ret= false;
        //transfer to selectionHelper
        if (selectionHelper != null) {
            // With no selection helper the event is left unconsumed.
            ret |= selectionHelper.onSelectTouchEvent(event, this);
        }

        return ret;
    }

    @Override
    public boolean startSelect(KMPDFPage page, final List<TextSelection> select) {
        if (page != null && page.isValid()) {
            KMPDFTextPage textPage = page.getTextPage();
            // Only a valid text page with zero characters triggers the error; a null or invalid
            // text page is skipped silently.
            if (textPage != null && textPage.isValid() && textPage.getCountChars() <= 0) {
                KMPDFReaderView readerView = this.readerView;
                if (readerView != null) {
                    IPDFErrorMessageCallback callback = readerView.getPdfErrorMessageCallback();
                    if (callback != null) {
                        callback.onError(IPDFErrorMessageCallback.ErrorId.NO_TEXT_ON_PAGE);
                    }
                }
            }
        }
        // Returns false in every case, whether or not the error was reported.
        return false;
    }

    @Override
    public boolean selecting(KMPDFPage page, List<TextSelection> selects) {
        return false;
    }

    @Override
    public boolean endSelecting(KMPDFPage page, List<TextSelection> selects) {
        // Unlike selecting and startSelect, the end of a selection returns true.
        return true;
    }

    public void onDraw(Canvas canvas) {
    }
}
