/*
 * Lets the user drag a rectangle on a page view and turns it into a link annotation. ACTION_DOWN
 * records firstPoint, ACTION_MOVE updates lastPoint and sets isDragging, and onDraw builds
 * drawRect from the two points and fills it. ACTION_UP converts that same drawRect to page
 * coordinates for the new annotation, so it depends on onDraw having run after the last move.
 * setLinkAction is called last and does nothing here; a subclass can override it to attach an
 * action.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFLinkAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;

public class KMLinkAnnotAttachHelper implements IAnnotAttachHelper {
    protected KMPDFReaderView     readerView;
    protected KMPDFPageView       pageView;
    protected KMPDFPage           kmpdfPage;
    private   Paint               paint        = new Paint();
    private   PointF              firstPoint   = new PointF();
    private   PointF              lastPoint    = new PointF();
    private   boolean             isDragging   = false;
    /**
     * Filled only by onDraw and read by ACTION_UP, so the saved rect is the one last drawn.
     */
    private   RectF               drawRect     = new RectF();

    @Override
    public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // Fixed fill color of the drag preview.
        paint.setColor(Color.parseColor("#1E0071EE"));
    }

    @Override
    public void setKMPDFPage(KMPDFPage page) {
        this.kmpdfPage = page;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;

        if (readerView == null || pageView == null || kmpdfPage == null) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = false;
                firstPoint.set(event.getX(), event.getY());
                ret = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Both axes must move more than 10 pixels, so a purely horizontal or vertical drag
                // never starts a rectangle.
                if(Math.abs(event.getX() - firstPoint.x) > 10 && Math.abs(event.getY() - firstPoint.y) > 10){
                    lastPoint.set(event.getX(), event.getY());
                    isDragging = true;
                    pageView.invalidate();
                }
                ret = true;
                break;
            case MotionEvent.ACTION_UP:
                if(isDragging){
                    isDragging = false;
                    RectF page = readerView.getPageNoZoomSize(pageView.getPageNum());
                    // An empty page size or a failed annotation ends the gesture unconsumed, with
                    // isDragging already cleared.
                    if (page.isEmpty()) {
                        return false;
                    }
                    KMPDFLinkAnnotation annot = (KMPDFLinkAnnotation)kmpdfPage.addAnnot(KMPDFAnnotation.Type.LINK);
                    if (annot == null || !annot.isValid()) {
                        return false;
                    }

                    RectF rect = new RectF();
                    // Dividing by the zoom gives unzoomed view coordinates that match
                    // getPageNoZoomSize; e.g. a 200×100 rectangle at zoom 2 becomes 100×50.
                    KMMathUtils.scaleRectF(drawRect, rect, 1.0f / pageView.getScaleValue());
                    rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), page.width(), page.height(), rect));

                    annot.setRect(rect);
                    setLinkAction(annot);
                    ret = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                pageView.invalidate();
                ret = true;
                break;
            default:
                ret = true;
                break;
        }

        return ret;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(!isDragging){
            return;
        }
        // min and max normalize the rectangle whichever way the drag went.
        drawRect.set(Math.min(firstPoint.x, lastPoint.x), Math.min(firstPoint.y, lastPoint.y),
                     Math.max(firstPoint.x, lastPoint.x), Math.max(firstPoint.y, lastPoint.y));
        canvas.drawRect(drawRect, paint);
    }

    public void setLinkAction(KMPDFLinkAnnotation linkAnnot){
    }
}
