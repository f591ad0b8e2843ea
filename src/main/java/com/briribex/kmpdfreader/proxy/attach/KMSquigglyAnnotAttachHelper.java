/*
 * Turns a finished text selection into a squiggly underline annotation. When selections exist and
 * the page, page view and reader view are set, it adds a SQUIGGLY annotation coloured from the
 * reader's squiggly attributes. Each selection rectangle becomes a quad in page coordinates, and
 * the selections' text, joined in order, becomes the marked text. The annotation rectangle is the
 * union of the selections, taken in view space and converted back to page coordinates. After the
 * page view adds it, a tap at that union's centre is sent to the new annotation's view; any other
 * case goes to the parent's endSelecting.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFSquigglyAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.page.KMPDFTextPage;
import com.briribex.kmpdfkit.page.TextSelection;
import com.briribex.kmpdfreader.attribute.KMSquigglyAttr;
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl;

import java.util.List;

public class KMSquigglyAnnotAttachHelper extends KMMarkupAnnotAttachHelper {
    @Override
    public boolean endSelecting(KMPDFPage kmpdfPage, List<TextSelection> selList) {
        KMSquigglyAttr squigglyAttr = readerAttribute.getAnnotAttribute().getSquigglyAttr();

        // Unless all of these hold, the parent helper handles the selection.
        if (selList != null && selList.size() > 0 && this.kmpdfPage != null && pageView != null && readerView != null) {
            RectF pageRect = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (pageRect.isEmpty()) {
                return false;
            }

            // The text page supplies the characters for each selection's text range.
            KMPDFTextPage textPage = this.kmpdfPage.getTextPage();

            // The result is checked for null before it is used.
            KMPDFSquigglyAnnotation kmpdfSquigglyAnnotation = (KMPDFSquigglyAnnotation) this.kmpdfPage.addAnnot(KMPDFAnnotation.Type.SQUIGGLY);
            if (kmpdfSquigglyAnnotation == null) {
                return false;
            }
            kmpdfSquigglyAnnotation.setColor(squigglyAttr.getColor());
            kmpdfSquigglyAnnotation.setAlpha(squigglyAttr.getAlpha());

            int len = selList.size();
            // Union of all selections in unzoomed view coordinates, later converted back for the
            // annotation rectangle.
            RectF rect = new RectF();
            // One slot per selection; a null selection leaves its slot null.
            RectF[] rectFS = new RectF[len];
            String markedText = null;

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; ++i) {
                TextSelection selCur = selList.get(i);
                if (selCur != null) {
                    RectF pageCurRectF = new RectF(selCur.getRectF());
                    pageCurRectF = this.kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageRect.width(), pageRect.height(), pageCurRectF);
                    // The first converted rectangle seeds the union and later ones widen it; (10,
                    // 20, 110, 40) and (10, 45, 60, 65) give (10, 20, 110, 65).
                    if (rect.isEmpty()) {
                        rect.set(pageCurRectF);
                    } else {
                        rect.union(pageCurRectF);
                    }

                    // Quads keep the selection's original page coordinates, not the converted view
                    // rectangle.
                    rectFS[i] = new RectF(selCur.getRectF());

                    // Empty text is skipped, and pieces are appended with no separator between
                    // lines.
                    String s = textPage.getText(selCur.getTextRange());
                    if (!TextUtils.isEmpty(s)) {
                        sb.append(s);
                    }
                }
            }

            // The centre is in the same unzoomed view coordinates as the union, which are the
            // coordinates passed to onSingleTapUp.
            PointF centerPoint = new PointF(rect.centerX(), rect.centerY());
            kmpdfSquigglyAnnotation.setQuadRects(rectFS);
            markedText = sb.toString();
            kmpdfSquigglyAnnotation.setMarkedText(markedText);

            RectF pdfRect = this.kmpdfPage.convertRectToPage(readerView.isCropMode(), pageRect.width(), pageRect.height(), rect);

            kmpdfSquigglyAnnotation.setRect(pdfRect);
            kmpdfSquigglyAnnotation.updateAp();
            BaseAnnotImpl baseAnnot = pageView.addAnnotation(kmpdfSquigglyAnnotation, true);

            if (baseAnnot != null) {
                baseAnnot.onSingleTapUp(centerPoint.x, centerPoint.y);
            }

            // Returns false even after an annotation has been created.
            return false;
        } else {
            return super.endSelecting(kmpdfPage, selList);
        }
    }
}
