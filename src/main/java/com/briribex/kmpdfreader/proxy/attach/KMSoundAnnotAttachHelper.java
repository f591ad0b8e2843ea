/*
 * Places a sound annotation where a touch is released on a page. On ACTION_UP it adds a SOUND
 * annotation to the page and builds a square of defaultWidth view pixels centred on the touch. It
 * then unscales that square by the page view's zoom and converts it to page coordinates using the
 * unzoomed page size. Finally it gives the annotation an icon appearance and hands it to the page
 * view. onInit and setKMPDFPage must both have run first, or every touch returns false; onDraw
 * paints no preview.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFSoundAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.R;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.utils.KMBitmapUtils;

public class KMSoundAnnotAttachHelper implements IAnnotAttachHelper {
    protected KMPDFReaderView readerView;
    protected KMPDFPageView pageView;
    protected KMPDFPage kmpdfPage;
    /**
     * Side of the default square in view pixels; a release at (200, 300) gives the square 160..240
     * by 260..340 before unscaling.
     */
    private float defaultWidth = 80f;

    @Override
    public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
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
            case MotionEvent.ACTION_UP:
                final KMPDFSoundAnnotation kmpdfSoundAnnotation = (KMPDFSoundAnnotation) kmpdfPage.addAnnot(KMPDFAnnotation.Type.SOUND);

                if (kmpdfSoundAnnotation == null || !kmpdfSoundAnnotation.isValid()) {
                    return false;
                }

                RectF srcRect = new RectF(
                        event.getX() - defaultWidth / 2,
                        event.getY() - defaultWidth / 2,
                        event.getX() + defaultWidth / 2,
                        event.getY() + defaultWidth / 2
                );

                RectF toRect = new RectF();
                // The reciprocal of the view scale brings the view-pixel square back to the
                // unzoomed page size that getPageNoZoomSize reports; at scale 2 the factor is 0.5.
                float scalePageValue = 1 / pageView.getScaleValue();
                KMMathUtils.scaleRectF(srcRect, toRect, scalePageValue);

                RectF pageRect = readerView.getPageNoZoomSize(pageView.getPageNum());
                // Without a usable page size the view-to-page conversion cannot be done, so
                // placement stops with false.
                if (pageRect.isEmpty()) {
                    return false;
                }

                RectF curRect = new RectF();
                // convertRectToPage receives the crop mode and the unzoomed width and height, so
                // the same square maps differently on cropped and uncropped pages.
                RectF pdfRect = kmpdfPage.convertRectToPage(readerView.isCropMode(), pageRect.width(), pageRect.height(), toRect);
                curRect.set(pdfRect);

                //设置一个默认矩形框
                kmpdfSoundAnnotation.setRect(curRect);
                kmpdfSoundAnnotation.updateApWithBitmap(KMBitmapUtils.getBitmapFromVectorDrawable(readerView.getContext(), R.drawable.sound_1));

                pageView.addAnnotation(kmpdfSoundAnnotation, true);

                break;
            default:
                break;
        }

        // Every action other than a failed ACTION_UP, including DOWN and MOVE, is reported as
        // handled.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
    }

}
