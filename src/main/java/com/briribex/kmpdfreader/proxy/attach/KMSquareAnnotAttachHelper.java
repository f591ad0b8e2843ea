/*
 * Lets the user drag out a rectangle annotation on a page. ACTION_DOWN records the start point and
 * loads the stroke and fill paints from the reader's square attributes. ACTION_MOVE updates the
 * end point and requests a redraw, and onDraw normalises start and end into drawRect and paints a
 * filled, outlined preview. On ACTION_UP after a real drag, drawRect is unscaled, converted to
 * page coordinates and set on a new SQUARE annotation carrying the same attributes. drawRect is
 * written only in onDraw, so the stored rectangle is the one from the last drawn preview.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMBorderStyle;
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFSquareAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.attribute.KMReaderAttribute;
import com.briribex.kmpdfreader.attribute.KMSquareAttr;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;

public class KMSquareAnnotAttachHelper implements IAnnotAttachHelper {
    protected KMPDFReaderView readerView;
    protected KMPDFPageView pageView;
    protected KMPDFPage kmpdfPage;
    /**
     * Both attribute objects are fetched once in onInit; their current values are read again on
     * each ACTION_DOWN.
     */
    protected KMReaderAttribute readerAttribute;
    protected KMSquareAttr squareAttr;

    /**
     * Start and end points are in page-view pixels, including the current zoom.
     */
    private PointF start = new PointF();
    private PointF end = new PointF();

    private Paint linePaint = new Paint();
    private Paint fillPaint = new Paint();

    /**
     * Normalised rectangle, with left ≤ right and top ≤ bottom, written by onDraw and read on
     * ACTION_UP.
     */
    private RectF drawRect = new RectF();

    /**
     * Border style and width are captured at ACTION_DOWN and reused at ACTION_UP, so the saved
     * annotation matches the preview.
     */
    protected KMBorderStyle borderStyle;
    private float lineWidth;
    /**
     * Set only once a move passes the threshold; it gates both the preview drawing and annotation
     * creation.
     */
    private boolean isDragging = false;

    @Override
    public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();

        this.squareAttr = readerAttribute.getAnnotAttribute().getSquareAttr();

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
    }

    @Override
    public void setKMPDFPage(KMPDFPage kmpdfPage) {
        this.kmpdfPage = kmpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readerView == null || pageView == null || kmpdfPage == null) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.start.set(event.getX(), event.getY());
                linePaint.setColor(squareAttr.getLineColor());
                linePaint.setAlpha(squareAttr.getLineAlpha());
                // The attribute's border width is the default; a non-null border style replaces it
                // with its own width.
                lineWidth = squareAttr.getBorderWidth();
                borderStyle = squareAttr.getBorderStyle();
                if (borderStyle != null) {
                    switch (borderStyle.getStyle()) {
                        case Border_Solid:
                            linePaint.setStyle(Paint.Style.STROKE);
                            linePaint.setPathEffect(null);
                            break;
                        case Border_Dashed:
                            float[] dashArr = borderStyle.getDashArr();
                            // DashPathEffect needs an even number of at least two intervals, so
                            // {6, 3} draws dashes while {6} or an empty array falls back to a
                            // solid stroke.
                            if (dashArr.length > 0 && dashArr.length % 2 == 0) {
                                linePaint.setStyle(Paint.Style.STROKE);
                                PathEffect effect = new DashPathEffect(dashArr, 0);
                                linePaint.setPathEffect(effect);
                            } else {
                                linePaint.setStyle(Paint.Style.STROKE);
                                linePaint.setPathEffect(null);
                            }
                            break;
                        default:
                            break;
                    }

                    lineWidth = borderStyle.getBorderWidth();
                }

                // Stroke width is zoomed for the preview; width 2 at scale 1.5 draws a 3-pixel
                // line.
                linePaint.setStrokeWidth(lineWidth * pageView.getScaleValue());

                fillPaint.setColor(squareAttr.getBgColor());
                fillPaint.setAlpha(squareAttr.getBgAlpha());
                break;
            case MotionEvent.ACTION_MOVE:
                // Only start dragging once the pointer has moved far enough on both axes
                if (Math.abs(event.getX() - this.start.x) > 10 && Math.abs(event.getY() - start.y) > 10) {
                    end.set(event.getX(), event.getY());
                    isDragging = true;
                    pageView.invalidate();
                }

                break;
            case MotionEvent.ACTION_UP:
                // A tap, or a drag that never passed the threshold, creates nothing and returns
                // false.
                if (!isDragging) {
                    return false;
                }

                // Cleared before the checks below, so every early return still ends the drag.
                isDragging = false;
                RectF pageRect = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageRect.isEmpty()) {
                    return false;
                }
                KMPDFSquareAnnotation kmpdfSquareAnnotation = (KMPDFSquareAnnotation) kmpdfPage.addAnnot(KMPDFAnnotation.Type.SQUARE);

                if (kmpdfSquareAnnotation == null || !kmpdfSquareAnnotation.isValid()) {
                    return false;
                }
                kmpdfSquareAnnotation.setLineColor(squareAttr.getLineColor());
                kmpdfSquareAnnotation.setLineAlpha(squareAttr.getLineAlpha());
                kmpdfSquareAnnotation.setBgColor(squareAttr.getBgColor());
                kmpdfSquareAnnotation.setBgAlpha(squareAttr.getBgAlpha());
                kmpdfSquareAnnotation.setLineWidth(this.lineWidth);
                // lineWidth and borderStyle are the values captured at ACTION_DOWN, not re-read
                // from the attributes.
                kmpdfSquareAnnotation.setBorderStyle(borderStyle);

                RectF scaleRect = new RectF();

                // Dividing by the zoom maps the preview rectangle to the unzoomed page size used
                // by the conversion; at scale 2 the factor is 0.5.
                KMMathUtils.scaleRectF(drawRect, scaleRect, 1 / pageView.getScaleValue());

                RectF pdfRect = kmpdfPage.convertRectToPage(readerView.isCropMode(), pageRect.width(), pageRect.height(), scaleRect);
                scaleRect.set(pdfRect);

                kmpdfSquareAnnotation.setRect(scaleRect);
                // The appearance is regenerated last, after every property and the rectangle have
                // been set.
                kmpdfSquareAnnotation.updateAp();

                pageView.addAnnotation(kmpdfSquareAnnotation, true);

                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture discards the preview without an annotation; the redraw
                // clears it because onDraw returns early.
                isDragging = false;
                pageView.invalidate();
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!isDragging) return;

        // Start and end are ordered per axis, so dragging in any direction works; start (300, 200)
        // and end (100, 250) give left 100, right 300, top 200, bottom 250.
        if (start.x < end.x) {
            drawRect.left = start.x;
            drawRect.right = end.x;
        } else {
            drawRect.left = end.x;
            drawRect.right = start.x;
        }

        if (start.y < end.y) {
            drawRect.top = start.y;
            drawRect.bottom = end.y;
        } else {
            drawRect.top = end.y;
            drawRect.bottom = start.y;
        }

        // Fill is drawn first so the outline stays visible on top.
        canvas.drawRect(drawRect, fillPaint);
        canvas.drawRect(drawRect, linePaint);
    }
}
