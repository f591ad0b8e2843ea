/*
 * Turns a finished text selection on a page into a strikeout annotation. endSelecting reads colour
 * and alpha from the strikeout settings, collects one quad rectangle and the text of each
 * selection, and bounds them all with a single rectangle. The annotation is then added to the page
 * view and tapped at the centre of that rectangle. It relies on readerAttribute, pageView,
 * readerView and kmpdfPage inherited from KMMarkupAnnotAttachHelper.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFStrikeoutAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.page.KMPDFTextPage;
import com.briribex.kmpdfkit.page.TextSelection;
import com.briribex.kmpdfreader.attribute.KMStrikeoutAttr;
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl;

import java.util.List;

public class KMStrikeoutAnnotAttachHelper extends KMMarkupAnnotAttachHelper {
    @Override
    public boolean endSelecting(KMPDFPage kmpdfPage, List<TextSelection> addedTextSelection) {
        // This is read before the checks below, so readerAttribute must be set even when the
        // superclass handles the call.
        KMStrikeoutAttr strikeoutAttr = readerAttribute.getAnnotAttribute().getStrikeoutAttr();
        if (addedTextSelection == null || addedTextSelection.size() <= 0 || this.kmpdfPage == null ||
                pageView == null || readerView == null) {
            // An empty or missing selection, or an unset page or view, is left to the superclass.
            return super.endSelecting(kmpdfPage, addedTextSelection);
        } else {
            RectF originPageRect = readerView.getPageNoZoomSize(pageView.getPageNum());
            // Stops before creating an annotation when the unzoomed page size is empty.
            if (originPageRect.isEmpty()) return false;
            KMPDFTextPage pdfTextPage = this.kmpdfPage.getTextPage();

            // The cast result is checked for null before use.
            KMPDFStrikeoutAnnotation strikeoutAnnotation =
                    (KMPDFStrikeoutAnnotation) this.kmpdfPage.addAnnot(KMPDFAnnotation.Type.STRIKEOUT);
            if (strikeoutAnnotation == null) return false;
            strikeoutAnnotation.setColor(strikeoutAttr.getColor());
            strikeoutAnnotation.setAlpha(strikeoutAttr.getAlpha());

            int selectionSize = addedTextSelection.size();
            TextSelection textSelection;
            RectF unionRectF = new RectF();
            RectF zoomRectF;
            RectF scaleRectF;
            // Slots for null selections stay null, so the array keeps the list's indices.
            RectF[] rectArray = new RectF[addedTextSelection.size()];
            StringBuilder markedText = new StringBuilder();
            String charStr;
            for (int i = 0; i < selectionSize; i++) {
                textSelection = addedTextSelection.get(i);
                if (textSelection != null) {
                    zoomRectF = new RectF(textSelection.getRectF());
                    // The bounding rectangle is built in view space from converted copies, while
                    // the quad rectangles keep the selection's own page coordinates.
                    scaleRectF = this.kmpdfPage.convertRectFromPage(readerView.isCropMode(), originPageRect.width(), originPageRect.height(), zoomRectF);
                    if (unionRectF.isEmpty()) {
                        unionRectF.set(scaleRectF);
                    } else {
                        unionRectF.union(scaleRectF);
                    }
                    rectArray[i] = new RectF(textSelection.getRectF());
                    // Selected text is joined with no separator; empty pieces are skipped.
                    charStr = pdfTextPage.getText(textSelection.getTextRange());
                    if (!TextUtils.isEmpty(charStr)) {
                        markedText.append(charStr);
                    }
                }
            }
            PointF endTouch = new PointF(unionRectF.centerX(), unionRectF.centerY());

            strikeoutAnnotation.setQuadRects(rectArray);
            strikeoutAnnotation.setMarkedText(markedText.toString());
            strikeoutAnnotation.setRect(this.kmpdfPage.convertRectToPage(readerView.isCropMode(), originPageRect.width(), originPageRect.height(), unionRectF));
            strikeoutAnnotation.updateAp();
            // The new annotation gets a tap at the centre of the marked area, in unzoomed view
            // units.
            BaseAnnotImpl proxy = pageView.addAnnotation(strikeoutAnnotation, true);
            if (proxy != null) {
                proxy.onSingleTapUp(endTouch.x, endTouch.y);
            }
            // Returns false even after adding the annotation.
            return false;
        }
    }
}
