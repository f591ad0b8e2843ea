/*
 * Turns a finished text selection into a highlight annotation on the current page. Each selected
 * piece adds its rect to the quads, kept in PDF coordinates, and adds its text to the marked text.
 * The same rects are also converted to unzoomed view coordinates and merged into one bounding
 * rect. That bounding rect, converted back to page coordinates, becomes the annotation rect, and
 * its centre is used to tap the new annotation once the page view has added it.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFHighlightAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.page.KMPDFTextPage;
import com.briribex.kmpdfkit.page.TextSelection;
import com.briribex.kmpdfreader.attribute.KMHighlightAttr;
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl;

import java.util.List;

public class KMHighlightAnnotAttachHelper extends KMMarkupAnnotAttachHelper {

    @Override
    public boolean endSelecting(KMPDFPage kmPage, List<TextSelection> selection) {

        final KMHighlightAttr highlightAttr = readerAttribute.getAnnotAttribute().getHighlightAttr();

        // A missing or empty selection, or unbound views, defer to the parent class's handling.
        if (selection == null || selection.size() <= 0 || kmpdfPage == null || pageView == null || readerView == null) {
            return super.endSelecting(kmPage, selection);
        }
        //动态创建注释时，需要以不缩放图坐标系进行转换
        RectF realPageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (realPageSize.isEmpty()) return false;
        KMPDFTextPage textPage = kmpdfPage.getTextPage();
        //为当前页添加高亮注释
        KMPDFHighlightAnnotation highlightAnnotation =
                (KMPDFHighlightAnnotation) kmpdfPage.addAnnot(KMPDFAnnotation.Type.HIGHLIGHT);
        if (highlightAnnotation == null) return false;
        highlightAnnotation.setColor(highlightAttr.getColor());
        highlightAnnotation.setAlpha(highlightAttr.getAlpha());
        //获取选择的矩形区域
        int quadRectCount = selection.size();
        RectF unionRect = new RectF();
        // There is one slot per selection entry, so an index in quadRects matches the same index
        // in the selection list.
        RectF[] quadRects = new RectF[quadRectCount];
        StringBuilder markedText = new StringBuilder();
        for (int i = 0; i < quadRectCount; i++) {
            TextSelection textSelection = selection.get(i);
            if (textSelection == null) continue;
            RectF textSelectRectF = new RectF(textSelection.getRectF());
            //从pdf坐标系转换为不缩放图坐标系
            textSelectRectF = kmpdfPage.convertRectFromPage(readerView.isCropMode(), realPageSize.width(), realPageSize.height(), textSelectRectF);
            // Seeding from the first rect keeps the initial zero rect at the origin out of the
            // union; for example, (10,10,100,20) and (10,25,60,35) give (10,10,100,35).
            if (unionRect.isEmpty()) {
                unionRect.set(textSelectRectF);
            } else {
                unionRect.union(textSelectRectF);
            }
            //设置注释的矩形区域
            quadRects[i] = new RectF(textSelection.getRectF());
            //获取选择区域的文字添加到注释
            String selectedMarkedText = textPage.getText(textSelection.getTextRange());
            if (!TextUtils.isEmpty(selectedMarkedText)) {
                // Pieces are joined with no separator between them.
                markedText.append(selectedMarkedText);
            }
        }
        // The centre is taken in unzoomed view coordinates, for example (55, 22.5) for the union
        // above, and is used as the tap point below.
        PointF point = new PointF(unionRect.centerX(), unionRect.centerY());
        highlightAnnotation.setQuadRects(quadRects);
        highlightAnnotation.setMarkedText(markedText.toString());
        highlightAnnotation.setRect(kmpdfPage.convertRectToPage(readerView.isCropMode(), realPageSize.width(), realPageSize.height(), unionRect));
        highlightAnnotation.updateAp();
        BaseAnnotImpl highlightAnnotImpl = pageView.addAnnotation(highlightAnnotation, true);
        if (highlightAnnotImpl != null) {
            highlightAnnotImpl.onSingleTapUp(point.x, point.y);
        }
        // The method returns false whether or not the highlight was added.
        return false;
    }
}
