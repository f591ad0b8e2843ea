/*
 * Model for an annotation bitmap load, holding the annotation, the area whose size sets the bitmap
 * dimensions, and the context used to reach Glide's bitmap pool.
 */
package com.briribex.kmpdfreader.loader;

import android.content.Context;
import android.graphics.RectF;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;

/**
 *
 * Obtain bitmap Url by annotation
 */
public class PDFAnnotBitmapUrl extends PDFBitmapUrl {
    private KMPDFAnnotation kmpdfAnnotation;
    private RectF area = new RectF();
    private Context context;

    public PDFAnnotBitmapUrl(Context context, KMPDFAnnotation annot, RectF area) {
        this.kmpdfAnnotation = annot;
        // The constructor copies the area's values, so later changes to the caller's RectF do not
        // affect this model; setArea, in contrast, keeps the passed reference.
        this.area.set(area);
        this.context = context;
    }

    public KMPDFAnnotation getKmpdfAnnotation() {
        return kmpdfAnnotation;
    }

    public void setKmpdfAnnotation(KMPDFAnnotation kmpdfAnnotation) {
        this.kmpdfAnnotation = kmpdfAnnotation;
    }

    public RectF getArea() {
        return area;
    }

    public void setArea(RectF area) {
        this.area = area;
    }

    public Context getContext() {
        return context;
    }

    @Override
    protected String getCacheKey() {
        return String.format("%d", kmpdfAnnotation == null ? 0 : kmpdfAnnotation.hashCode());
    }


}
