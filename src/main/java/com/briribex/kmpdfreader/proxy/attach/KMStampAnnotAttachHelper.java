/*
 * Places a stamp annotation on a PDF page at the point where a touch goes down. onInit supplies
 * the reader view, page view and reader attribute, and setKMPDFPage supplies the page. Both must
 * have run before touches arrive, or onTouchEvent returns false at once. Each touch first
 * recomputes the default stamp size from the view sizes. On ACTION_DOWN, canPlaceStamp then
 * validates the stamp settings, a stamp annotation is created, sized by stamp type and page
 * rotation, converted to page coordinates and handed to the page view. onTouchEvent returns false
 * in every case.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFStampAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfreader.attribute.KMReaderAttribute;
import com.briribex.kmpdfreader.attribute.KMStampAttr;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;

import java.io.File;

public class KMStampAnnotAttachHelper implements IAnnotAttachHelper {
    protected KMPDFReaderView readerView;
    protected KMPDFPageView pageView;
    protected KMPDFPage kmpdfPage;
    protected KMReaderAttribute readerAttribute;
    /**
     * Stamp side length in unzoomed view units. 100 is used until a touch arrives while both views
     * have a nonzero size; after that it is recomputed on each such touch.
     */
    private       float        defaultWidth = 100;

    @Override
    public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        readerAttribute = readerView.getReaderAttribute();
    }

    @Override
    public void setKMPDFPage(KMPDFPage page) {
        kmpdfPage = page;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readerView == null || pageView == null || kmpdfPage == null) return false;

        // The size is recomputed on every event, not only ACTION_DOWN, and only once both views
        // are laid out; otherwise the previous value stays.
        if (readerView.getWidth() > 0 && readerView.getHeight() > 0 && pageView.getWidth() > 0 && pageView.getHeight() > 0) {
            // A page view taller than wide uses the smaller of the two widths, otherwise the
            // smaller of the two heights. An eighth of that is divided by the zoom, e.g. reader
            // width 1000, page width 1600 and scale 2 give 1000 / 8 / 2 = 62.5.
            if (pageView.getWidth() < pageView.getHeight()) {
                defaultWidth = (float) ((Math.min(readerView.getWidth(), pageView.getWidth()) / 8) / pageView.getScaleValue());
            } else {
                defaultWidth = (float) ((Math.min(readerView.getHeight(), pageView.getHeight()) / 8) / pageView.getScaleValue());
            }
        }

        // Only ACTION_DOWN places a stamp; every other action falls through to return false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The stamp settings and page size are checked before the annotation is created on
            // the page, so a touch that cannot place a stamp adds nothing to the page.
            KMStampAttr stampAttr = readerAttribute.getAnnotAttribute().getStampAttr();
            // Unzoomed page size, used as the reference for every conversion between view and page
            // coordinates below.
            RectF originPageRect = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (originPageRect.isEmpty() || !canPlaceStamp(stampAttr)) return false;
            KMPDFStampAnnotation stampAnnotation = (KMPDFStampAnnotation) kmpdfPage.addAnnot(KMPDFAnnotation.Type.STAMP);
            if (stampAnnotation == null || !stampAnnotation.isValid()) {
                return false;
            }
            // Dividing by the zoom puts the touch point in the same unzoomed units as
            // defaultWidth.
            float x = event.getX() / pageView.getScaleValue();
            float y = event.getY() / pageView.getScaleValue();
            RectF rect;
            // Only rotations 0, 90, 180 and 270 are handled below; any other value leaves the
            // rectangle as it was before the rotation switch.
            int rotation = kmpdfPage.getRotation();
            switch (stampAttr.getStampType()) {
                case DIGITAL_STAMP:
                    KMPDFStampAnnotation.DigitalStamp digitalStamp = stampAttr.getDigitalStamp();
                    // A defaultWidth square at the touch point is converted with
                    // convertRectFromPage only to read its width-to-height ratio; its position is
                    // replaced in the rotation switch.
                    rect = new RectF(x, y, x + defaultWidth, y + defaultWidth);
                    rect.set(kmpdfPage.convertRectFromPage(readerView.isCropMode(), originPageRect.width(),
                            originPageRect.height(), rect));
                    // In this branch the rectangle always grows right and down from the touch
                    // point. At 90 and 270 the width is stretched by the ratio, at 0 and 180 the
                    // height, e.g. defaultWidth 60 with a converted 120 by 40 rectangle at 90
                    // gives 180 wide and 60 tall.
                    if (stampAnnotation.isAllowCorrectAnnotationAp()) {
                        switch (rotation) {
                            case 90:
                                rect.set(x, y, x + defaultWidth * Math.abs(rect.width() / rect.height()), y + defaultWidth);
                                break;
                            case 180:
                                rect.set(x, y, x + defaultWidth, y + defaultWidth * Math.abs(rect.height() / rect.width()));
                                break;
                            case 270:
                                rect.set(x, y, x + defaultWidth * Math.abs(rect.width() / rect.height()), y + defaultWidth);
                                break;
                            case 0:
                                rect.set(x, y, x + defaultWidth, y + defaultWidth * Math.abs(rect.height() / rect.width()));
                                break;
                        }
                    } else {
                        // Here the touch point becomes a different corner per rotation: top-right
                        // at 90, bottom-right at 180, bottom-left at 270 and top-left at 0, with
                        // the same stretching as above.
                        switch (rotation) {
                            case 90:
                                rect.set(x - defaultWidth * Math.abs(rect.width() / rect.height()), y, x,
                                        y + defaultWidth);
                                break;
                            case 180:
                                rect.set(x - defaultWidth, y - defaultWidth * Math.abs(rect.height() / rect.width()), x,
                                        y);
                                break;
                            case 270:
                                rect.set(x, y - defaultWidth, x + defaultWidth * Math.abs(rect.width() / rect.height()),
                                        y);
                                break;
                            case 0:
                                rect.set(x, y, x + defaultWidth, y + defaultWidth * Math.abs(rect.height() / rect.width()));
                                break;
                        }
                    }
                    // The laid-out rectangle is in view space and is converted back to page
                    // coordinates before it is stored.
                    rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), originPageRect.width(),
                            originPageRect.height(), rect));
                    // The stamp and rectangle are both set before updateAp, so the appearance is
                    // built from both.
                    stampAnnotation.setDigitalStamp(digitalStamp);
                    stampAnnotation.setRect(rect);
                    stampAnnotation.updateAp();
                    break;
                case STANDARD_STAMP:
                    // The standard stamp is set first, so the rectangle read next is the one the
                    // annotation reports for that stamp. Its converted width-to-height ratio then
                    // shapes the placed rectangle.
                    stampAnnotation.setStandardStamp(stampAttr.getStandardStamp());
                    rect = stampAnnotation.getRect();
                    rect.set(kmpdfPage.convertRectFromPage(readerView.isCropMode(), originPageRect.width(),
                            originPageRect.height(), rect));
                    float scale = defaultWidth;
                    KMPDFStampAnnotation.StandardStamp standardStamp = stampAttr.getStandardStamp();
                    // These five stamps are placed at a quarter of the default size, e.g.
                    // defaultWidth 80 gives a 20 unit side before the ratio is applied.
                    if (standardStamp == KMPDFStampAnnotation.StandardStamp.ACCEPTED ||
                            standardStamp == KMPDFStampAnnotation.StandardStamp.REJECTED ||
                            standardStamp == KMPDFStampAnnotation.StandardStamp.PRIVATEACCEPTED ||
                            standardStamp == KMPDFStampAnnotation.StandardStamp.PRIVATEREJECTED ||
                            standardStamp == KMPDFStampAnnotation.StandardStamp.PRIVATERADIOMARK) {
                        scale = defaultWidth / 4;
                    }
                    if (stampAnnotation.isAllowCorrectAnnotationAp()) {
                        switch (rotation) {
                            case 90:
                                rect.set(x, y, x + scale * Math.abs(rect.width() / rect.height()), y + scale);
                                break;
                            case 180:
                                rect.set(x, y, x + scale, y + scale * Math.abs(rect.height() / rect.width()));
                                break;
                            case 270:
                                rect.set(x, y, x + scale * Math.abs(rect.width() / rect.height()), y + scale);
                                break;
                            case 0:
                                rect.set(x, y, x + scale, y + scale * Math.abs(rect.height() / rect.width()));
                                break;
                        }
                    } else {
                        // Same corner anchoring per rotation as for digital stamps, using the
                        // reduced scale.
                        switch (rotation) {
                            case 90:
                                rect.set(x - Math.abs(rect.width() / rect.height()) * scale, y, x, y + scale);
                                break;
                            case 180:
                                rect.set(x - scale, y - scale * Math.abs(rect.height() / rect.width()), x, y);
                                break;
                            case 270:
                                rect.set(x, y - scale, x + scale * Math.abs(rect.width() / rect.height()), y);
                                break;
                            case 0:
                                rect.set(x, y, x + scale, y + scale * Math.abs(rect.height() / rect.width()));
                                break;
                        }
                    }
                    rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), originPageRect.width(),
                            originPageRect.height(), rect));
                    stampAnnotation.setRect(rect);
                    stampAnnotation.updateAp();
                    break;
                case TEXT_STAMP:
                    // Text stamps follow the standard-stamp steps, using the rectangle the
                    // annotation reports after setTextStamp and the full defaultWidth.
                    stampAnnotation.setTextStamp(stampAttr.getTextStamp());
                    rect = stampAnnotation.getRect();
                    rect.set(kmpdfPage.convertRectFromPage(readerView.isCropMode(), originPageRect.width(),
                            originPageRect.height(), rect));
                    if (stampAnnotation.isAllowCorrectAnnotationAp()) {
                        switch (rotation) {
                            case 90:
                                rect.set(x, y, x + defaultWidth * Math.abs(rect.width() / rect.height()), y + defaultWidth);
                                break;
                            case 180:
                                rect.set(x, y, x + defaultWidth, y + defaultWidth * Math.abs(rect.height() / rect.width()));
                                break;
                            case 270:
                                rect.set(x, y, x + defaultWidth * Math.abs(rect.width() / rect.height()), y + defaultWidth);
                                break;
                            case 0:
                                rect.set(x, y, x + defaultWidth, y + defaultWidth * Math.abs(rect.height() / rect.width()));
                                break;
                        }
                    } else {
                        switch (rotation) {
                            case 90:
                                rect.set(x - defaultWidth * Math.abs(rect.width() / rect.height()), y, x,
                                        y + defaultWidth);
                                break;
                            case 180:
                                rect.set(x - defaultWidth, y - defaultWidth * Math.abs(rect.height() / rect.width()), x,
                                        y);
                                break;
                            case 270:
                                rect.set(x, y - defaultWidth, x + defaultWidth * Math.abs(rect.width() / rect.height()),
                                        y);
                                break;
                            case 0:
                                rect.set(x, y, x + defaultWidth, y + defaultWidth * Math.abs(rect.height() / rect.width()));
                                break;
                        }
                    }
                    rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), originPageRect.width(),
                            originPageRect.height(), rect));
                    stampAnnotation.setRect(rect);
                    stampAnnotation.updateAp();
                    break;
                case IMAGE_STAMP:
                    String path = stampAttr.getImagePath();
                    BitmapFactory.Options bfo = new BitmapFactory.Options();
                    // Decoding with inJustDecodeBounds reads only the image's width and height,
                    // not its pixels.
                    bfo.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, bfo);
                    // The height keeps the image's aspect ratio, e.g. defaultWidth 100 and a 400
                    // by 200 image give a 100 by 50 rectangle. Rotation is not applied, and the
                    // rectangle goes straight to page coordinates.
                    rect = new RectF(x, y, x + defaultWidth, y + defaultWidth * bfo.outHeight / bfo.outWidth);
                    rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), originPageRect.width(),
                            originPageRect.height(), rect));
                    stampAnnotation.setRect(rect);
                    // The extension test is case-sensitive. A path ending in .png is decoded into
                    // a mutable bitmap that becomes the appearance, while any other path is given
                    // to setImageStamp before updateAp.
                    if (path.endsWith(".png")) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                        stampAnnotation.updateApWithBitmap(bitmap);
                    } else {
                        stampAnnotation.setImageStamp(path);
                        stampAnnotation.updateAp();
                    }
                    break;
                // canPlaceStamp already rejects other stamp types before an annotation is created.
                default:
                    return false;
            }
            // Once a stamp is placed, touch mode returns to browse and the focused annotation type
            // is cleared, before the annotation reaches the page view.
            readerView.setTouchMode(KMPDFReaderView.TouchMode.BROWSE);
            readerView.setCurrentFocusedType(KMPDFAnnotation.Type.UNKNOWN);
            // The signature flag from the stamp settings is copied onto the annotation, whether
            // true or false.
            if (stampAttr.isSignature()) {
                stampAnnotation.setStampSignature(true);
            } else {
                stampAnnotation.setStampSignature(false);
            }
            // The page view receives the annotation only after its rectangle, appearance and
            // signature flag are all set.
            pageView.addAnnotation(stampAnnotation, true);
        }
        return false;
    }

    /**
     * Validates the settings before any annotation exists. A digital stamp needs a stamp object,
     * standard and text stamps always pass, an image stamp needs an existing readable file, and
     * any other type fails.
     */
    private static boolean canPlaceStamp(KMStampAttr stampAttr) {
        switch (stampAttr.getStampType()) {
            case DIGITAL_STAMP:
                return stampAttr.getDigitalStamp() != null;
            case STANDARD_STAMP:
            case TEXT_STAMP:
                return true;
            case IMAGE_STAMP:
                File file = new File(stampAttr.getImagePath());
                return file.exists() && file.canRead();
            default:
                return false;
        }
    }

    /**
     * Placing a stamp draws nothing of its own.
     */
    @Override
    public void onDraw(Canvas canvas) {
    }
}
