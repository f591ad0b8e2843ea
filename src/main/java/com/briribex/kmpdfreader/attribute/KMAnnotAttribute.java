/*
 * Gathers the stored default settings for each annotation and form-field kind behind one object.
 * The constructor builds one attribute holder per kind, all sharing the same module name.
 * setAttributeDataFether then hands every holder the same storage object. After that, onload fills
 * each holder from storage and onstore writes each one back. Callers change settings through the
 * getters between those calls. The fetcher must be set before either onload or onstore runs,
 * because each holder calls into it directly.
 */
package com.briribex.kmpdfreader.attribute;

import android.content.Context;

import com.briribex.kmpdfreader.attribute.form.KMCheckboxAttr;
import com.briribex.kmpdfreader.attribute.form.KMRadiobuttonAttr;
import com.briribex.kmpdfreader.attribute.form.KMSignatureWidgetAttr;
import com.briribex.kmpdfreader.attribute.form.KMTextfieldAttr;

public class KMAnnotAttribute implements IAttributeCallback {

    /**
     * Shared storage namespace for every holder; with KMAttributeDataFether it becomes the
     * SharedPreferences file name. Holders keep their keys apart by prefixes such as "circle_" and
     * "ink_".
     */
    private String moduleName = "KMAnnnotation";

    private Context context;
    private KMHighlightAttr highlightAttr;
    private KMStrikeoutAttr strikeoutAttr;
    private KMUnderlineAttr underlineAttr;
    private KMSquigglyAttr squigglyAttr;
    private KMInkAttr inkAttr;
    private KMSquareAttr squareAttr;
    private KMCircleAttr circleAttr;
    private KMLineAttr lineAttr;
    private KMFreetextAttr freetextAttr;
    private KMStampAttr stampAttr;

    private KMCheckboxAttr checkboxAttr;
    private KMRadiobuttonAttr radiobuttonAttr;
    private KMTextfieldAttr textfieldAttr;
    private KMSignatureWidgetAttr signatureWidgetAttr;

    private IAttributeDataFether attributeDataFether;

    /**
     * Holders start with their built-in field defaults and have no fetcher yet, so onload and
     * onstore must not be called before setAttributeDataFether.
     */
    public KMAnnotAttribute(Context context) {
        this.context = context;

        this.highlightAttr = new KMHighlightAttr(moduleName);
        this.strikeoutAttr = new KMStrikeoutAttr(moduleName);
        this.underlineAttr = new KMUnderlineAttr(moduleName);
        this.squigglyAttr = new KMSquigglyAttr(moduleName);
        this.inkAttr = new KMInkAttr(moduleName);
        this.squareAttr = new KMSquareAttr(moduleName);
        this.circleAttr = new KMCircleAttr(moduleName);
        this.lineAttr = new KMLineAttr(moduleName);
        this.freetextAttr = new KMFreetextAttr(moduleName);
        // The stamp holder is built without the module name and is not used by
        // setAttributeDataFether, onload or onstore below.
        this.stampAttr = new KMStampAttr();

        this.checkboxAttr = new KMCheckboxAttr(moduleName);
        this.radiobuttonAttr = new KMRadiobuttonAttr(moduleName);
        this.textfieldAttr = new KMTextfieldAttr(moduleName);
        this.signatureWidgetAttr = new KMSignatureWidgetAttr(moduleName);
    }

    /**
     * Rejects null up front, so a holder never receives a null fetcher through this path. Calling
     * it again swaps the storage for every holder at once.
     */
    public void setAttributeDataFether(IAttributeDataFether attributeDataFether) {
        if(attributeDataFether == null) {
            throw new IllegalArgumentException("attributeDataFether is null!");
        }

        this.attributeDataFether = attributeDataFether;

        this.highlightAttr.setAttributeDataFether(attributeDataFether);
        this.strikeoutAttr.setAttributeDataFether(attributeDataFether);
        this.underlineAttr.setAttributeDataFether(attributeDataFether);
        this.squigglyAttr.setAttributeDataFether(attributeDataFether);
        this.inkAttr.setAttributeDataFether(attributeDataFether);
        this.squareAttr.setAttributeDataFether(attributeDataFether);
        this.circleAttr.setAttributeDataFether(attributeDataFether);
        this.lineAttr.setAttributeDataFether(attributeDataFether);
        this.freetextAttr.setAttributeDataFether(attributeDataFether);

        // The field was assigned just above, so the form holders get the same object as the
        // annotation holders.
        this.checkboxAttr.setAttributeDataFether(this.attributeDataFether);
        this.radiobuttonAttr.setAttributeDataFether(this.attributeDataFether);
        this.textfieldAttr.setAttributeDataFether(this.attributeDataFether);
        this.signatureWidgetAttr.setAttributeDataFether(this.attributeDataFether);
    }

    /**
     * Getters return the live holders, not copies, so changes made through them are exactly what
     * the next onstore persists.
     */
    public KMHighlightAttr getHighlightAttr() {
        return highlightAttr;
    }

    public KMStrikeoutAttr getStrikeoutAttr() {
        return strikeoutAttr;
    }

    public KMUnderlineAttr getUnderlineAttr() {
        return underlineAttr;
    }

    public KMSquigglyAttr getSquigglyAttr() {
        return squigglyAttr;
    }

    public KMInkAttr getInkAttr() {
        return inkAttr;
    }

    public KMSquareAttr getSquareAttr() {
        return squareAttr;
    }

    public KMCircleAttr getCircleAttr() {
        return circleAttr;
    }

    public KMLineAttr getLineAttr() {
        return lineAttr;
    }

    public KMFreetextAttr getFreetextAttr() {
        return freetextAttr;
    }

    public KMStampAttr getStampAttr() {
        return stampAttr;
    }

    public KMCheckboxAttr getCheckboxAttr() {
        return checkboxAttr;
    }

    public KMRadiobuttonAttr getRadiobuttonAttr() {
        return radiobuttonAttr;
    }

    public KMTextfieldAttr getTextfieldAttr() {
        return textfieldAttr;
    }

    public KMSignatureWidgetAttr getSignatureWidgetAttr() {
        return signatureWidgetAttr;
    }

    /**
     * Each holder overwrites its fields with the stored value, or with its own default when
     * nothing is stored. Any unsaved changes made through the getters are lost.
     */
    @Override
    public void onload() {
        this.highlightAttr.onload();
        this.strikeoutAttr.onload();
        this.underlineAttr.onload();
        this.squigglyAttr.onload();
        this.inkAttr.onload();
        this.squareAttr.onload();
        this.circleAttr.onload();
        this.lineAttr.onload();
        this.freetextAttr.onload();

        this.checkboxAttr.onload();
        this.radiobuttonAttr.onload();
        this.textfieldAttr.onload();
        this.signatureWidgetAttr.onload();
    }

    /**
     * Each holder writes its current values under its own keys. With KMAttributeDataFether, every
     * single value is committed separately.
     */
    @Override
    public void onstore() {
        this.highlightAttr.onstore();
        this.strikeoutAttr.onstore();
        this.underlineAttr.onstore();
        this.squigglyAttr.onstore();
        this.inkAttr.onstore();
        this.squareAttr.onstore();
        this.circleAttr.onstore();
        this.lineAttr.onstore();
        this.freetextAttr.onstore();

        this.checkboxAttr.onstore();
        this.radiobuttonAttr.onstore();
        this.textfieldAttr.onstore();
        this.signatureWidgetAttr.onstore();
    }
}
