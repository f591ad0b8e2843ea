/*
 * Draws a squiggly underline under each marked text quad and rewrites the annotation from a
 * finished text selection. onDraw turns quadRects into one wavy Path that is cached across frames.
 * The Path is rebuilt only when it is empty or the zoom scale has changed. When endSelecting
 * succeeds in converting the selection into the annotation's rect, quads, marked text and
 * appearance stream, it clears the Path so the next draw rebuilds it from the new state.
 */
package com.briribex.kmpdfreader.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;

import com.briribex.kmpdfkit.annotation.KMPDFMarkupAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFSquigglyAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.page.TextSelection;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;

import java.util.List;

public class KMPDFSquigglyAnnotImpl extends KMPDFMarkupAnnotImpl {
    /**
     * Scale the cached path was last drawn at; a change of more than 1E-3 from it forces a
     * rebuild.
     */
    private float oldScale;
    private RectF drawRect = new RectF();
    private Path path = new Path();

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage page, KMPDFMarkupAnnotation annotation) {
        super.onInit(readerView, pageView, page, annotation);

        // Stroke style makes the path render as a line instead of a filled shape; round caps and
        // joins soften the wave's ends and peaks.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        if (quadRects == null) {
            return;
        }

        int size = quadRects.length;
        // The path is rebuilt when it is null, empty (first draw, or after updateAnnotAttr reset
        // it) or the scale moved; otherwise the last path is redrawn as is.
        if (path == null || path.isEmpty() || Math.abs(oldScale - scale) > 1E-3f) {
            if (path == null) {
                path = new Path();
            } else {
                path.reset();
            }

            // Each quad adds its own subpaths to the shared path, so one drawPath call strokes
            // every quad.
            for (int i = 0; i < size; i++) {
                KMMathUtils.scaleRectF(quadRects[i], drawRect, scale);
                float rectWidth;
                float rectHeight;
                // At rotation 0 or 180 the text runs horizontally, so the quad's height is the
                // line thickness (rectWidth) and its width is the run length (rectHeight); at 90
                // and 270 the two swap.
                if (rotation == 0 || rotation == 180) {
                    rectWidth = Math.abs(drawRect.height());
                    rectHeight = Math.abs(drawRect.width());
                } else {
                    rectWidth = Math.abs(drawRect.width());
                    rectHeight = Math.abs(drawRect.height());
                }

                // u is the wave amplitude, growing with line thickness, and r is the step between
                // crest and trough, fixed in page units; e.g. at scale 1 a quad 12 high and 30
                // wide at rotation 0 gives u = 12*6/32+1 = 3.25, r = 3 and q = ceil(30/3) = 10, so
                // nine curves run from left to left + 27.
                float u = rectWidth * 6f / 32f + 1f;
                float r = 3 * scale;
                int q = (int) Math.ceil(rectHeight / r);

                // default sits before case 0, so any rotation other than 90, 180 or 270 is drawn
                // like rotation 0.
                switch (rotation) {
                    default:
                    case 0:
                        // j == 0 starts a new subpath so separate quads are not joined; odd steps
                        // put the control point u above the bottom edge and even steps u below,
                        // each curve ending back on the bottom edge.
                        for (int j = 0; j < q; j++) {
                            if (j == 0) {
                                path.moveTo(drawRect.left, drawRect.bottom);
                            } else if (j % 2 == 1) {
                                path.quadTo(drawRect.left + (j - 0.5f) * r, drawRect.bottom - u,
                                        drawRect.left + j * r, drawRect.bottom);
                            } else {
                                path.quadTo(drawRect.left + (j - 0.5f) * r, drawRect.bottom + u,
                                        drawRect.left + j * r, drawRect.bottom);
                            }
                        }
                        break;
                    case 90:
                        // For vertical text the wave runs down the left edge; unlike case 0 the
                        // end points alternate between left - u and left + u, so the stroke
                        // crosses the edge instead of returning to it.
                        for (int j = 0; j < q; j++) {
                            if (j == 0) {
                                path.moveTo(drawRect.left, drawRect.top);
                            } else if (j % 2 == 1) {
                                path.quadTo(drawRect.left + u, drawRect.top + (j - 0.5f) * r,
                                        drawRect.left - u, drawRect.top + j * r);
                            } else {
                                path.quadTo(drawRect.left - u, drawRect.top + (j - 0.5f) * r,
                                        drawRect.left + u, drawRect.top + j * r);
                            }
                        }
                        break;
                    case 180:
                        // Same shape as case 0 but along the top edge.
                        for (int j = 0; j < q; j++) {
                            if (j == 0) {
                                path.moveTo(drawRect.left, drawRect.top);
                            } else if (j % 2 == 1) {
                                path.quadTo(drawRect.left + (j - 0.5f) * r, drawRect.top - u,
                                        drawRect.left + j * r, drawRect.top);
                            } else {
                                path.quadTo(drawRect.left + (j - 0.5f) * r, drawRect.top + u,
                                        drawRect.left + j * r, drawRect.top);
                            }
                        }
                        break;
                    case 270:
                        // Same shape as case 90 but along the right edge.
                        for (int j = 0; j < q; j++) {
                            if (j == 0) {
                                path.moveTo(drawRect.right, drawRect.top);
                            } else if (j % 2 == 1) {
                                path.quadTo(drawRect.right + u, drawRect.top + (j - 0.5f) * r,
                                        drawRect.right - u, drawRect.top + j * r);
                            } else {
                                path.quadTo(drawRect.right - u, drawRect.top + (j - 0.5f) * r,
                                        drawRect.right + u, drawRect.top + j * r);
                            }
                        }
                        break;
                }

            }
        }

        // Stored even when the path was reused, so the next frame compares against the scale just
        // drawn.
        oldScale = scale;
        // Stroke width follows the zoom so the line stays 1.5 page units thick.
        paint.setStrokeWidth(1.5f * scale);
        canvas.drawPath(path, paint);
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
        // Any missing view, page or annotation, or an invalid page or annotation, leaves the
        // annotation untouched and shows no menu.
        if (readerView == null || kmpdfPage == null || !kmpdfPage.isValid() || annotation == null || !annotation.isValid() || pageView == null) {
            return;
        }
        // Unzoomed page size feeds both coordinate conversions below; an empty size aborts before
        // anything changes.
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }

        // 更新标注其它属性(rect & quads & apstream)
        KMPDFSquigglyAnnotation squigglyAnnotation = (KMPDFSquigglyAnnotation) annotation;
        final int size = selectionList.size();
        RectF[] tempQuadRects = new RectF[size];
        RectF markupRectF = new RectF();
        StringBuilder sb = new StringBuilder();
        // Null selections are skipped; the rest each add to the bounding box, the quads and the
        // marked text.
        for (int i = 0; i < size; i++) {
            TextSelection textSelection = selectionList.get(i);
            if (textSelection != null) {
                RectF selectionRectF = new RectF(textSelection.getRectF());
                // The bounding box is grown in device coordinates; the first rect seeds it while
                // the box is still empty and later ones are unioned in.
                RectF selectionDeviceRectF = kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), selectionRectF);
                if (markupRectF.isEmpty()) {
                    markupRectF.set(selectionDeviceRectF);
                } else {
                    markupRectF.union(selectionDeviceRectF);
                }

                // Quads stay in page coordinates and are copied so later changes to the
                // selection's rect do not alter them.
                tempQuadRects[i] = new RectF(textSelection.getRectF());
                String text = textPage.getText(textSelection.getTextRange());
                // TextUtils.isEmpty also covers null; pieces are joined with no separator.
                if (!TextUtils.isEmpty(text)) {
                    sb.append(text);
                }
            }
        }
        squigglyAnnotation.setMarkedText(sb.toString());
        // The device bounding box is mapped back to page coordinates to become the annotation
        // rect.
        RectF pageRectF = kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), markupRectF);
        // The && chain stops at the first failed call and skips the later ones; the marked text
        // has already been set either way.
        boolean success = squigglyAnnotation.setRect(pageRectF);
        success = success && squigglyAnnotation.setQuadRects(tempQuadRects);
        success = success && squigglyAnnotation.updateAp();
        if (success) {
            // Clearing the cached path makes the next onDraw rebuild it from the updated quads.
            path.reset();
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
        return false;
    }
}
