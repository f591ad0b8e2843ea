/*
 * Draws a text highlight as filled rectangles and rebuilds it from a text selection. onDraw scales
 * each inherited quad rectangle to the zoom and fills it with the inherited paint. When selecting
 * ends, endSelecting passes the final selections to updateAnnotAttr, which writes the marked text,
 * bounding rectangle and quad rectangles to the annotation and regenerates its appearance. It then
 * refreshes cached state, redraws and shows the context menu; startSelect only hides the menu.
 */
package com.briribex.kmpdfreader.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;

import com.briribex.kmpdfkit.annotation.KMPDFHighlightAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.page.TextSelection;
import com.briribex.kmpdfkit.utils.KMMathUtils;

import java.util.List;

/**
 * Highlight的注解实现
 */
public class KMPDFHighlightAnnotImpl extends KMPDFMarkupAnnotImpl {
    private RectF drawRect;                                     // 绘制的区域

    public KMPDFHighlightAnnotImpl () {
        this.drawRect = new RectF();
    }

    public void onDraw(Context context, Canvas canvas, float scaleValue) {
        // Nothing is drawn until quadRects is set; drawRect is reused, so drawing allocates no
        // rectangles.
        if (quadRects == null)
            return;

        for (RectF quadRect : quadRects) {
            drawRect.set(quadRect);                                     // 拷贝渲染区域
            KMMathUtils.scaleRectF(drawRect, drawRect, scaleValue);       // 区域坐标映射
            canvas.drawRect(drawRect, paint);
        }
    }

    /**
     * 开始执行选择操作
     *
     * @param kmpdfPage         page对象
     * @param selections        选区集合
     * @return                  是否消费事件
     */
    public boolean startSelect(KMPDFPage kmpdfPage, List<TextSelection> selections) {
        dismissContextMenu(readerView);
        return false;
    }

    /**
     * 结束文本选择
     *
     * @param kmpdfPage         Page对象
     * @param selections        选区集合
     * @return                  是否消费事件
     */
    public boolean endSelecting(KMPDFPage kmpdfPage, List<TextSelection> selections) {
        updateAnnotAttr(selections);
        return false;
    }

    private void updateAnnotAttr(List<TextSelection> selections) {
        // Returns without changes when detached or invalid, or when the page has no unzoomed size
        // yet.
        if (readerView != null && kmpdfPage != null && kmpdfPage.isValid() && annotation != null && annotation.isValid() && pageView != null) {
            RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (pageNoZoomSize.isEmpty())
                return;

            KMPDFHighlightAnnotation kmpdfHighlightAnnotation = (KMPDFHighlightAnnotation) annotation;

            // Slots match selection indexes, so a null selection leaves a null entry in the array.
            RectF[] quadRects = new RectF[selections.size()];               // 渲染矩形集合
            RectF wholeRect = new RectF();                                  // 整体包围盒
            StringBuilder markedString = new StringBuilder();               // 选择文本字符串
            for (int i = 0; i < selections.size(); i++) {
                TextSelection tSel = selections.get(i);
                if (tSel == null)
                    continue;

                RectF selRect = new RectF(tSel.getRectF());
                // Only the bounding box is converted to view space, for the union; quadRects keep
                // the selection's own coordinates. Example: selections on two lines give one box
                // covering both.
                RectF tmpRect = kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), selRect);
                if (wholeRect.isEmpty())
                    wholeRect.set(tmpRect);
                else
                    wholeRect.union(tmpRect);
                quadRects[i] = new RectF(tSel.getRectF());
                String curText = textPage.getText(tSel.getTextRange());
                if (!TextUtils.isEmpty(curText)) {
                    markedString.append(curText);
                }
            }

            kmpdfHighlightAnnotation.setMarkedText(markedString.toString());
            // The marked text is already set; rect, quads and appearance are set in order and a
            // failure skips the rest. Only full success refreshes cached state and redraws, while
            // the menu is shown either way.
            if (kmpdfHighlightAnnotation.setRect(kmpdfPage.convertRectToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), wholeRect)) &&
                kmpdfHighlightAnnotation.setQuadRects(quadRects) &&
                kmpdfHighlightAnnotation.updateAp()) {
                onAnnotAttrChange();
                if (pageView != null)
                    pageView.invalidate();
            }

            showContextMenu(readerView, pageView, area);
        }
    }

    /**
     * 选择过程中执行操作
     *
     * @param kmpdfPage         page对象
     * @param selections        选区集合
     * @return                  是否消费事件
     */
    public boolean selecting(KMPDFPage kmpdfPage, List<TextSelection> selections) {
        return false;
    }
}
