/*
 * Draws a strikeout line across each marked text quad and rewrites the annotation from a finished
 * text selection. Unlike the squiggly proxy it keeps no cached path: onDraw scales every quad and
 * strokes one straight line per quad on each frame, with thickness and offset derived from the
 * quad's size. endSelecting converts the selection's rects into the annotation's rect and quads,
 * collects their text, and regenerates the appearance stream before redrawing the page.
 */
package com.briribex.kmpdfreader.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;

import com.briribex.kmpdfkit.annotation.KMPDFStrikeoutAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.page.TextSelection;
import com.briribex.kmpdfkit.utils.KMMathUtils;

import java.util.List;

public class KMPDFStrikeoutAnnotImpl extends KMPDFMarkupAnnotImpl {
    /**
     * Scratch rect reused for every quad on every draw.
     */
    private RectF drawRect = new RectF();

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        if (quadRects == null) {
            return;
        }

        int size = quadRects.length;
        for (int i = 0; i < size; i++) {
            KMMathUtils.scaleRectF(quadRects[i], drawRect, scale);

            final float rectWidth;
            // At rotation 0 or 180 the quad's height is the text line thickness; at 90 and 270 its
            // width is.
            if (rotation == 0 || rotation == 180) {
                rectWidth = Math.abs(drawRect.height());
            } else {
                rectWidth = Math.abs(drawRect.width());
            }
            // Stroke width and offset scale with line thickness; e.g. a 20-high quad at rotation 0
            // gets a 2.8-wide line drawn 7.5 above the bottom edge.
            paint.setStrokeWidth(0.14f * rectWidth);
            final float lineOffset = rectWidth * (0.25f + 0.125f);
            // default sits before case 0, so any rotation other than 90, 180 or 270 is drawn like
            // rotation 0.
            switch (rotation) {
                default:
                case 0:
                    canvas.drawLine(drawRect.left, drawRect.bottom - lineOffset, drawRect.right, drawRect.bottom - lineOffset, paint);
                    break;
                // Vertical text gets a vertical line, offset in from the left edge at 90 and in
                // from the right edge at 270.
                case 90:
                    canvas.drawLine(drawRect.left + lineOffset, drawRect.top, drawRect.left + lineOffset, drawRect.bottom, paint);
                    break;
                case 180:
                    canvas.drawLine(drawRect.left, drawRect.top + lineOffset, drawRect.right, drawRect.top + lineOffset, paint);
                    break;
                case 270:
                    canvas.drawLine(drawRect.right - lineOffset, drawRect.top, drawRect.right - lineOffset, drawRect.bottom, paint);
                    break;
            }
        }
    }

    @Override
    public boolean startSelect(KMPDFPage page, List<TextSelection> selectionList) {
        // Hides the menu while a new selection is made; updateAnnotAttr shows it again when the
        // selection ends.
        dismissContextMenu(readerView);
        return false;
    }

    @Override
    public boolean endSelecting(KMPDFPage page, List<TextSelection> selectionList) {
        updateAnnotAttr(selectionList);
        return false;
    }

    /**
     * 更新annot属性
     */
    private void updateAnnotAttr(List<TextSelection> selectionList) {
        // Any missing view, page or annotation, or an invalid one, leaves the annotation untouched
        // and shows no menu.
        if (readerView == null || kmpdfPage == null || !kmpdfPage.isValid() || annotation == null || !annotation.isValid() || pageView == null) {
            return;
        }
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }

        // 更新标注其它属性(rect & quads & apstream)
        KMPDFStrikeoutAnnotation strikeoutAnnotation = (KMPDFStrikeoutAnnotation) annotation;
        // Each non-null selection adds its device rect to the bounding box, its page rect to the
        // quads and its text to the marked text, joined with no separator.
        final int size = selectionList.size();
        RectF[] tempQuadRects = new RectF[size];
        RectF markupRectF = new RectF();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            TextSelection textSelection = selectionList.get(i);
            if (textSelection != null) {
                RectF selectionRectF = new RectF(textSelection.getRectF());
                RectF selectionDeviceRectF = kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), selectionRectF);
                if (markupRectF.isEmpty()) {
                    markupRectF.set(selectionDeviceRectF);
                } else {
                    markupRectF.union(selectionDeviceRectF);
                }

                tempQuadRects[i] = new RectF(textSelection.getRectF());
                String text = textPage.getText(textSelection.getTextRange());
                if (!TextUtils.isEmpty(text)) {
                    sb.append(text);
                }
            }
        }
        strikeoutAnnotation.setMarkedText(sb.toString());
        RectF pageRectF = kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), markupRectF);
        // The && chain stops at the first failed call; the marked text is already set either way.
        boolean success = strikeoutAnnotation.setRect(pageRectF);
        success = success && strikeoutAnnotation.setQuadRects(tempQuadRects);
        success = success && strikeoutAnnotation.updateAp();
        // Nothing needs clearing here because onDraw reads quadRects directly each frame.
        if (success) {
            onAnnotAttrChange();
            if (pageView != null) {
                pageView.invalidate();
            }
        }

        // The menu is shown at area whether or not the update succeeded.
        showContextMenu(readerView, pageView, area);
    }

    @Override
    public boolean selecting(KMPDFPage page, List<TextSelection> selectionList) {
        // Intermediate selection changes are ignored; only the finished selection updates the
        // annotation.
        return false;
    }
}
