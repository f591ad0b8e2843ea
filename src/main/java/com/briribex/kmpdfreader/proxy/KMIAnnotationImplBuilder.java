package com.briribex.kmpdfreader.proxy;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;

/**
 * Builds the proxy that draws a page annotation, from the class the registry holds for it.
 */
public class KMIAnnotationImplBuilder {
    private KMAnnotImplRegistry registry;

    public KMIAnnotationImplBuilder(KMAnnotImplRegistry registry) {
        this.registry = registry;
    }

    /**
     * The proxy is bound to its views and has read the annotation's attributes. Returns null when no proxy class is registered for the annotation, or it cannot be created.
     */
    public BaseAnnotImpl build(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFAnnotation annotation) {
        Class<? extends BaseAnnotImpl> implClass = registry.getAnnotImpl(annotation.getClass());
        if (implClass == null) {
            return null;
        }
        try {
            BaseAnnotImpl annotImpl = implClass.newInstance();
            annotImpl.onInit(readerView, pageView, kmpdfPage, annotation);
            // Reads the annotation's rect, colours and text, which drawing and taps use.
            annotImpl.onAnnotAttrChange();
            return annotImpl;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }
}
