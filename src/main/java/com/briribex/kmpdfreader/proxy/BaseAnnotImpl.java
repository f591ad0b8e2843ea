/*
 * Holds the state shared by annotation proxies. onInit stores the reader view, page view and page,
 * while focus, reviewing and visibility are plain flags kept on the proxy. The hidden state
 * instead lives in the annotation's own flag bits, read and written through onGetAnnotation, which
 * subclasses supply. checkFocusable gates editing on the reader view's permission. The magnifier
 * helpers forward to a KMPDFReaderView, resolving it from the page view's parent when onInit has
 * not set it.
 */
package com.briribex.kmpdfreader.proxy;

import android.graphics.Paint;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfreader.reader.IPDFErrorMessageCallback;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;

public abstract class BaseAnnotImpl<Annotation extends KMPDFAnnotation> implements IAnnotationImpl<Annotation> {
    protected ReaderView readerView;
    protected PageView pageView;
    protected KMPDFPage kmpdfPage;
    protected Paint reviewingPaint;
    public boolean isDirty = true;//annotation是否需要重绘

    private boolean isFocused;
    private boolean isReviewing;
    /**
     * Visible by default. This flag is separate from the annotation's hidden flag bit handled by
     * setHidden and isHidden.
     */
    private boolean isVisible = true;

    /**
     * To check if the annotation is focused.
     */
    public boolean isFocused() {
        return isFocused;
    }

    /**
     * set focused flag for annotation view.
     */
    public void setFocused(boolean focused) {
        isFocused = focused;
    }

    /**
     * To check if the annotation is reviewing.
     */
    public boolean isReviewing() {
        return isReviewing;
    }

    /**
     * set reviewing flag for annotation view.
     */
    public void setReviewing(boolean isReviewing) {
        this.isReviewing = isReviewing;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, Annotation annotation) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.kmpdfPage = kmpdfPage;
    }

    /**
     * set the annotation is Visible of not.
     *
     * @param visible Visible.
     */
    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * To check if the annotation is visible.
     */
    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Sets or clears only the bit with value 2 and keeps the rest: flag 4 becomes 6 when hiding,
     * and 6 becomes 4 when showing. Returns the result of setFlag, or false when there is no valid
     * annotation.
     */
    public boolean setHidden(boolean hidden) {
        KMPDFAnnotation kmpdfAnnotation = onGetAnnotation();
        if (kmpdfAnnotation != null && kmpdfAnnotation.isValid()) {
            int originFlag = kmpdfAnnotation.getFlag();
            // PDFAnnotationFlagHidden
            return hidden
                    ? kmpdfAnnotation.setFlag(originFlag | 2)
                    : kmpdfAnnotation.setFlag(originFlag & (~2));
        }
        return false;
    }

    /**
     * A missing or invalid annotation counts as not hidden.
     */
    public boolean isHidden() {
        KMPDFAnnotation kmpdfAnnotation = onGetAnnotation();
        if (kmpdfAnnotation != null && kmpdfAnnotation.isValid()) {
            int originFlag = kmpdfAnnotation.getFlag();
            // PDFAnnotationFlagHidden
            return (originFlag & 2) != 0;
        }
        return false;
    }

    /**
     * Reports CANNOT_EDIT and returns false when the reader view does not allow adding or editing annotations.
     */
    public boolean checkFocusable() {
        // A null reader view, or one of another type, does not block editing.
        if (readerView != null && readerView instanceof KMPDFReaderView) {
            KMPDFReaderView kmpdfReaderView = (KMPDFReaderView) readerView;
            if (!kmpdfReaderView.isAllowAddAndEditAnnot()) {
                IPDFErrorMessageCallback pdfErrorMessageCallback = kmpdfReaderView.getPdfErrorMessageCallback();
                if (pdfErrorMessageCallback != null) {
                    pdfErrorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.CANNOT_EDIT);
                }
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean onLongPress(float mRenderX, float mRenderY) {
        // Long presses are not consumed by default.
        return false;
    }

    protected void showMagnifierWindow() {
        // When onInit left readerView null, the page view's parent is looked up and stored in the
        // field for later calls. Without either view, the call does nothing.
        if (readerView == null) {
            if (pageView == null) {
                return;
            }
            readerView = pageView.getParentView();
            if (readerView == null) {
                return;
            }
        }
        // Only a KMPDFReaderView provides the magnifier; other reader views are ignored.
        if (readerView instanceof KMPDFReaderView) {
            ((KMPDFReaderView) readerView).showMagnifierWindow();
        }
    }

    protected void dismissMagnifierWindow() {
        if (readerView == null) {
            if (pageView == null) {
                return;
            }
            readerView = pageView.getParentView();
            if (readerView == null) {
                return;
            }
        }
        if (readerView instanceof KMPDFReaderView) {
            ((KMPDFReaderView) readerView).dismissMagnifierWindow();
        }
    }

    protected void updateMagnifier(float x, float y) {
        // pageView is needed even when readerView is known, because x and y are page-local. They
        // are shifted by the page view's left and top into reader coordinates. Example: touch (10,
        // 20) on a page at left 30, top 500 goes to (40, 520).
        if (pageView == null) {
            return;
        }
        if (readerView == null) {
            readerView = pageView.getParentView();
            if (readerView == null) {
                return;
            }
        }

        if (readerView instanceof KMPDFReaderView) {
            ((KMPDFReaderView) readerView).updateMagnifier(x + pageView.getLeft(), y + pageView.getTop());
        }

    }
}
