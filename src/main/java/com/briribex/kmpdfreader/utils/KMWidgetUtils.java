package com.briribex.kmpdfreader.utils;

import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;

/**
 * 1. Provides the utilities for KMPDFWidget;
 */
public class KMWidgetUtils {
    /**
     * Update the widget's custom appearance, filled or not;
     *
     * @param widget KMPDFWidget;
     * @return If success, return true;
     */
    public static boolean updateFormAp(KMPDFWidget widget) {
        // The appearance counts as filled unless the fill transparency is exactly 1.0f. Even 0.99f
        // counts as filled.
        return widget.updateFormCustomAp(widget.getFilledTransparency() != 1.0f);
    }

}
