/*
 * Base behaviour for markup annotations described by quad rectangles. onAnnotAttrChange copies the
 * annotation's bounds, quads, colour and page rotation into view coordinates at zoom 1.
 * onSingleTapUp uses them to decide whether a tap selects the annotation and, if so, shows the
 * context menu and hands the zoomed quads to the page's selection helper with this object as its
 * callback. onTouchEvent only hides and reshows the menu around a press.
 */
package com.briribex.kmpdfreader.proxy;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMPDFMarkupAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.page.KMPDFTextPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMScreenUtils;
import com.briribex.kmpdfreader.widget.selection.ISelectionHelper;

import java.util.ArrayList;

public abstract class KMPDFMarkupAnnotImpl extends KMAnnotImpl<KMPDFMarkupAnnotation> implements ISelectionHelper.ISelectCallback {

    /**
     * Page rotation in degrees; onSingleTapUp treats 0 and 180 as quads stacked top to bottom and
     * any other value as quads side by side.
     */
    protected int rotation;
    protected KMPDFMarkupAnnotation annotation;
    protected Paint paint = new Paint();
    protected Paint framePaint;
    protected int frameColor = Color.parseColor("#48B7F7");
    protected float frameLineWidth;
    protected KMPDFTextPage textPage;
    /**
     * Quads in view coordinates at zoom 1, filled by onAnnotAttrChange; null until the annotation
     * supplies some.
     */
    protected RectF[] quadRects;
    /* 选定框用来处理触摸事件的区域 */
    protected RectF focusedAnnotationDrawArea = new RectF();
    /**
     * Annotation colour; 0 makes the paint fully transparent.
     */
    protected int lineColor;

    /**
     * Selection helper of the page view, fetched again on each focusing tap.
     */
    private ISelectionHelper selectionHelper;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFMarkupAnnotation annot) {
        super.onInit(readerView, pageView, kmpdfPage, annot);

        this.textPage = kmpdfPage.getTextPage();
        this.annotation = annot;

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        frameLineWidth = KMScreenUtils.dp2px(readerView.getContext(), 1);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        framePaint.setPathEffect(new DashPathEffect(new float[] {10, 8}, 0));
    }

    @Override
    public KMPDFMarkupAnnotation onGetAnnotation() {
        return annotation;
    }

    @Override
    public void onAnnotAttrChange() {
        if (readerView != null && pageView != null && kmpdfPage != null) {
            RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (pageSize.isEmpty()) {
                return;
            }

            // Bounds and every quad go through the same page-to-view conversion, so area and
            // quadRects share one space.
            RectF newRect = kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), annotation.getRect());
            area.set(newRect);

            lineColor = annotation.getColor();

            RectF[] quadRects = annotation.getQuadRects();
            // A null or empty quad list leaves quadRects as it was.
            if (quadRects != null && quadRects.length > 0) {
                this.quadRects = new RectF[quadRects.length];

                for (int i = 0; i < quadRects.length; i++) {
                    this.quadRects[i] = kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), quadRects[i]);
                }
            }

            // setColor also sets alpha from the colour, so the annotation's own alpha must be
            // applied after it.
            if (lineColor != 0) {
                paint.setColor(lineColor);
                paint.setAlpha(annotation.getAlpha());
            } else {
                paint.setAlpha(0);
            }

            rotation = kmpdfPage.getRotation();
        }
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Focus is cleared first, so a miss leaves the annotation unfocused.
        this.setFocused(false);

        if (area != null && area.contains(x, y)) {
            // Taps inside area are refused when checkFocusable says no.
            if (!checkFocusable()) {
                return false;
            }
            // 点击位置还需落在quadRects覆盖的范围内
            if (quadRects != null && quadRects.length > 0) {
                // Without a page only a direct hit on one of the quads focuses.
                if (kmpdfPage == null) {
                    for (RectF rect : quadRects) {
                        if (rect.contains(x, y)) {
                            this.setFocused(true);
                            break;
                        }
                    }
                } else {
                    RectF minRectF = null;
                    RectF maxRectF = null;
                    // 找出quadRects中当前坐标系下最靠前和最靠后的rect
                    for (RectF rect : quadRects) {
                        // Example at rotation 0: quads with top–bottom 10–20, 25–35 and 40–50 give
                        // minRectF 10–20 and maxRectF 40–50.
                        if (rotation == 0 || rotation == 180) {
                            if (minRectF == null) {
                                minRectF = new RectF(rect);
                            } else if (minRectF.top > rect.top) {
                                minRectF.set(rect);
                            }

                            if (maxRectF == null) {
                                maxRectF = new RectF(rect);
                            } else if (maxRectF.bottom < rect.bottom) {
                                maxRectF.set(rect);
                            }
                        } else {
                            if (minRectF == null) {
                                minRectF = new RectF(rect);
                            } else if (minRectF.left > rect.left) {
                                minRectF.set(rect);
                            }

                            if (maxRectF == null) {
                                maxRectF = new RectF(rect);
                            } else if (maxRectF.right < rect.right) {
                                maxRectF.set(rect);
                            }
                        }
                    }

                    // 在首尾quadRect之间的区域点击，也算是设置这个批注为Focused状态
                    RectF middle = new RectF();
                    // Continuing the example, middle spans area's width from y 20 to 40, so a tap
                    // at y 22 between the first two lines still focuses; minRectF is set because
                    // quadRects is non-empty here.
                    if (rotation == 0 || rotation == 180) {
                        middle.set(area.left, minRectF.bottom, area.right, maxRectF.top);
                    } else {
                        middle.set(minRectF.right, area.top, maxRectF.left, area.bottom);
                    }

                    // 如果点在中间区域 || 在首尾文字框内, 设置focused
                    if (middle.contains(x, y) || minRectF.contains(x, y) || maxRectF.contains(x, y)) {
                        this.setFocused(true);
                    }
                }
            }
        }

        // A focused annotation publishes its quads, scaled to the current zoom, as selections on
        // the page's selection helper.
        if (isFocused()) {
            showContextMenu(readerView, pageView, area);

            if (pageView != null && pageView instanceof KMPDFPageView) {
                selectionHelper = ((KMPDFPageView) pageView).getSelectionHelper();

                if (selectionHelper != null) {
                    float scale = pageView.getScaleValue();

                    selectionHelper.setISelectCallback(this);

                    if (quadRects != null) {
                        ArrayList<RectF> selections = new ArrayList<>(quadRects.length);

                        for (RectF rect : quadRects) {
                            RectF sel = new RectF();
                            KMMathUtils.scaleRectF(rect, sel, scale);
                            selections.add(sel);
                        }

                        selectionHelper.setSelections(selections);
                    }
                }
            }
        }

        // False for a miss, a refused focus or an annotation without quads.
        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Claimed presses hide the context menu, which ACTION_UP shows again over area.
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    dismissContextMenu(readerView);

                    return true;
                } else {
                    return false;
                }

            case MotionEvent.ACTION_UP:
                showContextMenu(readerView, pageView, area);
                break;
        }

        // Every action except a refused press is consumed.
        return true;

    }
}
