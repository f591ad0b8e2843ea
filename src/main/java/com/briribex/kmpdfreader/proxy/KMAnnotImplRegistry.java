/*
 * Keeps two lookup tables keyed by annotation class: one for the proxy class that draws an
 * annotation and one for the helper class that creates it by touch. The constructor fills both
 * with the reader's own classes. registImpl and registAttachHelper can then add or replace
 * entries, so callers that register after construction override the defaults. The two lookups
 * resolve keys differently. getAnnotImpl, which KMIAnnotationImplBuilder calls with the
 * annotation's runtime class, walks up the superclass chain, while getAnnotAttachHelper accepts
 * only an exact class match.
 */
package com.briribex.kmpdfreader.proxy;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFCircleAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFFreetextAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFHighlightAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFInkAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFLineAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFLinkAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFSoundAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFSquareAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFSquigglyAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFStampAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFStrikeoutAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFUnderlineAnnotation;
import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFComboboxWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFListboxWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFPushbuttonWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFRadiobuttonWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;
import com.briribex.kmpdfreader.proxy.attach.IAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.KMCircleAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.KMFreetextAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.KMHighlightAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.KMInkAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.KMLineAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.KMLinkAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.KMSoundAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.KMSquareAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.KMSquigglyAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.KMStampAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.KMStrikeoutAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.KMUnderlineAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.form.KMCheckboxWidgetAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.form.KMRadiobuttonWidgetAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.form.KMSignatureWidgetAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.form.KMTextFieldWidgetAttachHelper;
import com.briribex.kmpdfreader.proxy.form.KMPDFCheckboxWidgetImpl;
import com.briribex.kmpdfreader.proxy.form.KMPDFComboboxWidgetImpl;
import com.briribex.kmpdfreader.proxy.form.KMPDFListboxWidgetImpl;
import com.briribex.kmpdfreader.proxy.form.KMPDFPushbuttonWidgetImpl;
import com.briribex.kmpdfreader.proxy.form.KMPDFRadiobuttonWidgetImpl;
import com.briribex.kmpdfreader.proxy.form.KMPDFSignatureWidgetImpl;
import com.briribex.kmpdfreader.proxy.form.KMPDFTextWidgetImpl;
import com.briribex.kmpdfreader.proxy.form.KMPDFWidgetDefaultImpl;

import java.util.HashMap;

/**
 * Maps each annotation class to the proxy class that draws it and to the attach helper that
 * creates it by touch. A new registry holds the reader's own classes; a later registration for the
 * same annotation class replaces the earlier one.
 */
public class KMAnnotImplRegistry {
    /**
     * Holds one entry per exact class; fallback to a parent class happens only in getAnnotImpl. A
     * null value stored here acts like a missing entry, so the lookup moves on to the superclass.
     */
    private final HashMap<Class<? extends KMPDFAnnotation>, Class<? extends BaseAnnotImpl>> annotImpls = new HashMap<>();
    /**
     * This table has no entry for KMPDFAnnotation or KMPDFWidget, so a class without its own
     * helper gets null. The combobox, listbox and pushbutton widgets are examples.
     */
    private final HashMap<Class<? extends KMPDFAnnotation>, Class<? extends IAnnotAttachHelper>> annotAttachHelpers = new HashMap<>();

    public KMAnnotImplRegistry() {
        // Annotation and widget types without a class of their own fall back to these two.
        registImpl(KMPDFAnnotation.class, KMPDFAnnotDefaultImpl.class);
        // KMPDFWidget must extend KMPDFAnnotation to fit the key type. A widget class without its
        // own entry therefore reaches this default before the KMPDFAnnotation one.
        registImpl(KMPDFWidget.class, KMPDFWidgetDefaultImpl.class);

        // These exact entries win over the two defaults. For example, a KMPDFCheckboxWidget
        // resolves straight to KMPDFCheckboxWidgetImpl without walking up.
        registImpl(KMPDFSquareAnnotation.class, KMPDFSquareAnnotImpl.class);
        registImpl(KMPDFCircleAnnotation.class, KMPDFCircleAnnotImpl.class);
        registImpl(KMPDFLineAnnotation.class, KMPDFLineAnnotImpl.class);
        registImpl(KMPDFFreetextAnnotation.class, KMPDFFreetextAnnotImpl.class);
        registImpl(KMPDFHighlightAnnotation.class, KMPDFHighlightAnnotImpl.class);
        registImpl(KMPDFUnderlineAnnotation.class, KMPDFUnderlineAnnotImpl.class);
        registImpl(KMPDFStrikeoutAnnotation.class, KMPDFStrikeoutAnnotImpl.class);
        registImpl(KMPDFSquigglyAnnotation.class, KMPDFSquigglyAnnotImpl.class);
        registImpl(KMPDFInkAnnotation.class, KMPDFInkAnnotImpl.class);
        registImpl(KMPDFStampAnnotation.class, KMPDFStampAnnotImpl.class);
        registImpl(KMPDFLinkAnnotation.class, KMPDFLinkAnnotImpl.class);
        registImpl(KMPDFSoundAnnotation.class, KMPDFSoundAnnotImpl.class);
        registImpl(KMPDFCheckboxWidget.class, KMPDFCheckboxWidgetImpl.class);
        registImpl(KMPDFComboboxWidget.class, KMPDFComboboxWidgetImpl.class);
        registImpl(KMPDFListboxWidget.class, KMPDFListboxWidgetImpl.class);
        registImpl(KMPDFPushbuttonWidget.class, KMPDFPushbuttonWidgetImpl.class);
        registImpl(KMPDFRadiobuttonWidget.class, KMPDFRadiobuttonWidgetImpl.class);
        registImpl(KMPDFSignatureWidget.class, KMPDFSignatureWidgetImpl.class);
        registImpl(KMPDFTextWidget.class, KMPDFTextWidgetImpl.class);

        // The helper table covers only the types listed here. Because that lookup never walks to a
        // superclass, every type that can be created by touch needs its own line.
        registAttachHelper(KMPDFSquareAnnotation.class, KMSquareAnnotAttachHelper.class);
        registAttachHelper(KMPDFCircleAnnotation.class, KMCircleAnnotAttachHelper.class);
        registAttachHelper(KMPDFLineAnnotation.class, KMLineAnnotAttachHelper.class);
        registAttachHelper(KMPDFFreetextAnnotation.class, KMFreetextAnnotAttachHelper.class);
        registAttachHelper(KMPDFHighlightAnnotation.class, KMHighlightAnnotAttachHelper.class);
        registAttachHelper(KMPDFUnderlineAnnotation.class, KMUnderlineAnnotAttachHelper.class);
        registAttachHelper(KMPDFStrikeoutAnnotation.class, KMStrikeoutAnnotAttachHelper.class);
        registAttachHelper(KMPDFSquigglyAnnotation.class, KMSquigglyAnnotAttachHelper.class);
        registAttachHelper(KMPDFInkAnnotation.class, KMInkAnnotAttachHelper.class);
        registAttachHelper(KMPDFStampAnnotation.class, KMStampAnnotAttachHelper.class);
        registAttachHelper(KMPDFLinkAnnotation.class, KMLinkAnnotAttachHelper.class);
        registAttachHelper(KMPDFSoundAnnotation.class, KMSoundAnnotAttachHelper.class);
        registAttachHelper(KMPDFCheckboxWidget.class, KMCheckboxWidgetAttachHelper.class);
        registAttachHelper(KMPDFRadiobuttonWidget.class, KMRadiobuttonWidgetAttachHelper.class);
        registAttachHelper(KMPDFTextWidget.class, KMTextFieldWidgetAttachHelper.class);
        registAttachHelper(KMPDFSignatureWidget.class, KMSignatureWidgetAttachHelper.class);
    }

    /**
     * Sets the proxy class built for annotations of the given class. The proxy class needs an
     * accessible no-argument constructor.
     */
    public void registImpl(Class<? extends KMPDFAnnotation> annotClass, Class<? extends BaseAnnotImpl> implClass) {
        // HashMap.put replaces any earlier proxy class for the same key. Passing null removes the
        // override in effect: getAnnotImpl then falls through to the parent class's entry.
        annotImpls.put(annotClass, implClass);
    }

    /**
     * Sets the attach helper used to create annotations of the given class. The helper class needs
     * an accessible no-argument constructor.
     */
    public void registAttachHelper(Class<? extends KMPDFAnnotation> annotClass, Class<? extends IAnnotAttachHelper> attachHelperClass) {
        // Replaces any earlier helper for the same key. Passing null makes getAnnotAttachHelper
        // return null for that class, because there is no fallback.
        annotAttachHelpers.put(annotClass, attachHelperClass);
    }

    /**
     * The proxy class for the annotation class, or for its nearest registered superclass; null when
     * none is registered.
     */
    public Class<? extends BaseAnnotImpl> getAnnotImpl(Class<?> annotClass) {
        // The walk follows getSuperclass only, so interfaces are never consulted. It ends after
        // Object, whose superclass is null. Example: a subclass of KMPDFInkAnnotation that has no
        // entry misses on itself and then finds KMPDFInkAnnotImpl one step up.
        for (Class<?> clazz = annotClass; clazz != null; clazz = clazz.getSuperclass()) {
            Class<? extends BaseAnnotImpl> implClass = annotImpls.get(clazz);
            if (implClass != null) {
                return implClass;
            }
        }
        // With the constructor's defaults, any KMPDFAnnotation subclass stops at
        // KMPDFAnnotDefaultImpl at the latest. So null comes back only for a null argument, a
        // class outside that hierarchy, or after null was registered along the chain.
        return null;
    }

    /**
     * The attach helper class registered for exactly this annotation class, or null.
     */
    public Class<? extends IAnnotAttachHelper> getAnnotAttachHelper(Class<? extends KMPDFAnnotation> annotClass) {
        // Uses no superclass fallback, so a subclass of a registered type gets null unless it is
        // registered itself.
        return annotAttachHelpers.get(annotClass);
    }
}
