/*
 * Creates a free-text annotation where a touch is released on a page and opens an input box to
 * type into it. onInit binds the reader view, page view and shared free-text attributes, and
 * setKMPDFPage supplies the page; touches are ignored until all three are set. The tap point is
 * mapped from the zoomed view to PDF page coordinates before the annotation goes to the page view.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFFreetextAnnotation;
import com.briribex.kmpdfkit.annotation.KMTextAttribute;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.attribute.KMFreetextAttr;
import com.briribex.kmpdfreader.attribute.KMReaderAttribute;
import com.briribex.kmpdfreader.proxy.KMPDFFreetextAnnotImpl;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;

public class KMFreetextAnnotAttachHelper implements IAnnotAttachHelper {

    protected KMPDFReaderView readerView;
    protected KMPDFPageView pageView;
    protected KMPDFPage kmpdfPage;
    protected KMFreetextAttr freetextAttr;
    protected KMReaderAttribute readerAttribute;

    @Override
    public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        readerAttribute = readerView.getReaderAttribute();
        freetextAttr = readerAttribute.getAnnotAttribute().getFreetextAttr();
    }

    @Override
    public void setKMPDFPage(KMPDFPage kmpdfPage) {
        this.kmpdfPage = kmpdfPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false here leaves the touch unhandled when the helper is not fully set up.
        if (readerView == null || pageView == null || kmpdfPage == null) {
            return false;
        }

        // Only the release creates an annotation; every other action falls through to return true
        // without side effects.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            RectF realPageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
            // The unzoomed page size is the reference for converting to page coordinates, so
            // without it nothing is created.
            if (realPageSize.isEmpty()) return false;
            KMPDFFreetextAnnotation annot = (KMPDFFreetextAnnotation) kmpdfPage.addAnnot(KMPDFAnnotation.Type.FREETEXT);
            if (annot == null || !annot.isValid()) {
                return false;
            }
            annot.setContent("");
            annot.setFreetextAlignment(freetextAttr.getAlignment());
            KMTextAttribute textAttribute = freetextAttr.getTextAttribute();
            // The shared text attribute is modified in place for this annotation and its font size
            // is restored afterwards.
            float fontSize = textAttribute.getFontSize();
            // Dividing by the zoom stores the size in unzoomed page units; for example, a 24 pt
            // setting at scale 2 is saved as 12.
            textAttribute.setFontSize(fontSize / pageView.getScaleValue());
            annot.setFreetextDa(textAttribute);
            textAttribute.setFontSize(fontSize);
            annot.setAlpha(freetextAttr.getAlpha());

            float x = event.getX();
            float y = event.getY();
            // This is a zero-size rect at the tap point; for example, a tap at (200, 300) at scale
            // 2 becomes (100, 150) after unscaling.
            RectF rect = new RectF(x, y, x, y);
            //将坐标系还原到不进行缩放图坐标系
            KMMathUtils.scaleRectF(rect, rect, 1.0f / pageView.getScaleValue());
            //将坐标系转换为标准pdf坐标系
            rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), realPageSize.width(), realPageSize.height(), rect));
            annot.setRect(rect);
            KMPDFFreetextAnnotImpl freetextAnnot = (KMPDFFreetextAnnotImpl) pageView.addAnnotation(annot, false);
            pageView.createInputBox(freetextAnnot);
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {

    }
}
