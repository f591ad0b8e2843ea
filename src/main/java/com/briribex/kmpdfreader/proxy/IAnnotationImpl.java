package com.briribex.kmpdfreader.proxy;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;

/**
 * annotation the proxy class interface.
 * <p>
 * All kinds of annotation rendered with this proxy class.
 * <p>
 * This proxy will supply the <tt>onDraw(Context context, Canvas canvas, float zoom)</tt> method for each subclass.
 * </p>
 * <p>
 * Together with the view moving / Scaling, the annotation should do some adjust with touch event.
 * </p>
 */
public interface IAnnotationImpl<Annotation extends KMPDFAnnotation> extends IAnnotationAttrChange<Annotation>, IAnnotationRender, IInputEventHandler {

    /**
     * Called once to bind the proxy to its views and page before it draws or handles input. In
     * BaseAnnotImpl the annotation argument is not stored, and the annotation is later read
     * through onGetAnnotation.
     */
    void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage,
                Annotation annotation);
}
