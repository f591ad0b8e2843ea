/*
 * Places a note annotation centred on the point where a touch is lifted. onInit and setKMPDFPage
 * must run first; without them every event returns false. On ACTION_UP, a square of defaultWidth
 * view pixels around the touch is brought to unzoomed size, converted to page coordinates and set
 * on a new text annotation, which the page view adds. Its proxy then goes to onAddTextAnnot, which
 * subclasses implement.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFTextAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.proxy.KMPDFTextAnnotImpl;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;

public abstract class KMTextAnnotAttachHelper implements IAnnotAttachHelper {
    protected KMPDFReaderView readerView;
    protected KMPDFPageView pageView;
    protected KMPDFPage kmpdfPage;
    /**
     * Side of the note square in zoomed view pixels, before the zoom is divided out.
     */
    private   float           defaultWidth = 80;

    /**
     * Called with the proxy of the new note, only when the page view returns one.
     */
    protected abstract void onAddTextAnnot(KMPDFTextAnnotImpl proxy);

    @Override
    public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
    }

    @Override
    public void setKMPDFPage(KMPDFPage page) {
        this.kmpdfPage = page;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readerView == null || pageView == null || kmpdfPage == null) return false;

        // Only ACTION_UP creates a note; every event returns true once the views and page are set.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            KMPDFTextAnnotation textAnnotation = (KMPDFTextAnnotation) kmpdfPage.addAnnot(KMPDFAnnotation.Type.TEXT);
            if (textAnnotation == null || !textAnnotation.isValid()) {
                return false;
            }
            // Square centred on the touch, e.g. (200, 300) with width 80 gives (160, 260) to (240,
            // 340).
            RectF rectF = new RectF(event.getX() - (defaultWidth / 2), event.getY() - (defaultWidth / 2),
                    event.getX() + (defaultWidth / 2), event.getY() + (defaultWidth / 2));
            KMMathUtils.scaleRectF(rectF, rectF, (float) 1 / pageView.getScaleValue());
            RectF originPageRect = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (originPageRect.isEmpty()) return false;
            rectF.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), originPageRect.width(),
                    originPageRect.height(), rectF));

            textAnnotation.setRect(rectF);
            textAnnotation.updateAp();
            KMPDFTextAnnotImpl proxy = (KMPDFTextAnnotImpl) pageView.addAnnotation(
                    textAnnotation, false);
            if (proxy != null) {
                onAddTextAnnot(proxy);
            }
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        return;
    }
}
