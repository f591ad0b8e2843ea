/*
 * Creates an underline annotation from the text a user has just selected on a page. When
 * endSelecting runs, it takes the underline colour and alpha from the reader settings, gathers
 * every selection's rectangle and text, computes their combined bounds, and stores all of it on a
 * new annotation. After the page view adds the annotation, it is sent a single tap at the centre
 * of those bounds. Fields come from KMMarkupAnnotAttachHelper.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFUnderlineAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.page.KMPDFTextPage;
import com.briribex.kmpdfkit.page.TextSelection;
import com.briribex.kmpdfreader.attribute.KMUnderlineAttr;
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl;

import java.util.List;

public class KMUnderlineAnnotAttachHelper extends KMMarkupAnnotAttachHelper {
    @Override
    public boolean endSelecting(KMPDFPage kmpdfPage, List<TextSelection> addedTextSelection) {
        // The settings lookup runs ahead of the null checks, so readerAttribute has to be non-null
        // on every call.
        KMUnderlineAttr underlineAttr = readerAttribute.getAnnotAttribute().getUnderlineAttr();
        if (addedTextSelection == null || addedTextSelection.size() <= 0 || this.kmpdfPage == null ||
                pageView == null || readerView == null) {
            // No selection, or no page or views, hands the call to the superclass.
            return super.endSelecting(kmpdfPage, addedTextSelection);
        } else {
            RectF originPageRect = readerView.getPageNoZoomSize(pageView.getPageNum());
            // An empty unzoomed page size stops the call before any annotation is created.
            if (originPageRect.isEmpty()) return false;
            KMPDFTextPage pdfTextPage = this.kmpdfPage.getTextPage();

            KMPDFUnderlineAnnotation underlineAnnotation =
                    (KMPDFUnderlineAnnotation) this.kmpdfPage.addAnnot(KMPDFAnnotation.Type.UNDERLINE);
            if (underlineAnnotation == null) return false;
            underlineAnnotation.setColor(underlineAttr.getColor());
            underlineAnnotation.setAlpha(underlineAttr.getAlpha());

            int selectionSize = addedTextSelection.size();
            TextSelection textSelection;
            RectF unionRectF = new RectF();
            RectF zoomRectF;
            RectF scaleRectF;
            // Indexed like the selection list; a null entry leaves its slot null.
            RectF[] rectArray = new RectF[addedTextSelection.size()];
            StringBuilder markedText = new StringBuilder();
            String charStr;
            for (int i = 0; i < selectionSize; i++) {
                textSelection = addedTextSelection.get(i);
                if (textSelection != null) {
                    zoomRectF = new RectF(textSelection.getRectF());
                    // The union is kept in view space and the quads in page space. Each quad is
                    // copied unconverted, and the union is converted back to page coordinates
                    // before setRect.
                    scaleRectF = this.kmpdfPage.convertRectFromPage(readerView.isCropMode(), originPageRect.width(), originPageRect.height(), zoomRectF);
                    if (unionRectF.isEmpty()) {
                        unionRectF.set(scaleRectF);
                    } else {
                        unionRectF.union(scaleRectF);
                    }
                    rectArray[i] = new RectF(textSelection.getRectF());
                    // Every non-empty piece of text is appended in list order, with nothing
                    // between pieces.
                    charStr = pdfTextPage.getText(textSelection.getTextRange());
                    if (!TextUtils.isEmpty(charStr)) {
                        markedText.append(charStr);
                    }
                }
            }
            PointF endTouch = new PointF(unionRectF.centerX(), unionRectF.centerY());

            underlineAnnotation.setQuadRects(rectArray);
            underlineAnnotation.setMarkedText(markedText.toString());
            underlineAnnotation.setRect(this.kmpdfPage.convertRectToPage(readerView.isCropMode(), originPageRect.width(), originPageRect.height(), unionRectF));
            underlineAnnotation.updateAp();

            // A non-null proxy receives a tap at the union's centre, in unzoomed view units.
            BaseAnnotImpl proxy = pageView.addAnnotation(underlineAnnotation, true);
            if (proxy != null) {
                proxy.onSingleTapUp(endTouch.x, endTouch.y);
            }
            // false is returned here too, even though an annotation was added.
            return false;
        }
    }
}
