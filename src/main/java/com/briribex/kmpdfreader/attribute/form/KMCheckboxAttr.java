/*
 * Holds the settings a checkbox form field is created with: checked state, box and check styles,
 * border style, colors and border width. It saves and restores them through an
 * IAttributeDataFether under checkbox_ keys, scoped by one module name. Callers build it with a
 * module name and hand it a fetcher. They then call onload to pull stored values into the fields,
 * or onstore to push the fields back out. The getters and setters only touch the in-memory fields,
 * so a setter's change is not persisted until onstore runs.
 */
package com.briribex.kmpdfreader.attribute.form;

import android.graphics.Color;

import com.briribex.kmpdfkit.annotation.form.KMPDFCheckboxWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;
import com.briribex.kmpdfreader.attribute.IAttributeCallback;
import com.briribex.kmpdfreader.attribute.IAttributeDataFether;

public class KMCheckboxAttr implements IAttributeCallback {
    /**
     * Passed as the first argument of every fetcher call, so instances built with different module
     * names keep separate sets of checkbox values.
     */
    private String moduleName;
    /**
     * Null until setAttributeDataFether is called; onload and onstore call it without a null
     * check, so it must be set before either runs.
     */
    private IAttributeDataFether attributeDataFether;

    public KMCheckboxAttr(String module) {
        this.moduleName = module;
    }

    public void setAttributeDataFether(IAttributeDataFether attributeDataFether) {
        this.attributeDataFether = attributeDataFether;
    }

    private boolean isChecked;

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * Starts at the same constant whose id onload passes for this key.
     */
    private KMPDFCheckboxWidget.PSOCheckboxStyle checkboxStyle = KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_TICK;

    public KMPDFCheckboxWidget.PSOCheckboxStyle getCheckboxStyle() {
        return checkboxStyle;
    }

    public void setCheckboxStyle(KMPDFCheckboxWidget.PSOCheckboxStyle checkboxStyle) {
        this.checkboxStyle = checkboxStyle;
    }

    private KMPDFWidget.PSOCheckStyle checkStyle = KMPDFWidget.PSOCheckStyle.PSO_CK_Check;

    public KMPDFWidget.PSOCheckStyle getCheckStyle() {
        return checkStyle;
    }

    public void setCheckStyle(KMPDFWidget.PSOCheckStyle checkStyle) {
        this.checkStyle = checkStyle;
    }

    private KMPDFWidget.PSOBorderStyle borderStyle = KMPDFWidget.PSOBorderStyle.PSO_BS_Solid;

    public KMPDFWidget.PSOBorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(KMPDFWidget.PSOBorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    /**
     * Colors are packed ARGB ints as used by android.graphics.Color, and they are stored as-is
     * through setIntValue.
     */
    private int bgColor = Color.WHITE;

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    private int borderColor = Color.BLACK;

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    private int checkColor = Color.BLACK;

    public int getCheckColor() {
        return checkColor;
    }

    public void setCheckColor(int checkColor) {
        this.checkColor = checkColor;
    }

    private float borderWidth = 10;

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    @Override
    public void onload() {

        // Each line reads one key and overwrites the matching field, so setter changes made before
        // onload are replaced. Enum fields travel as their int id and are turned back into
        // constants by each enum's valueOf(int).
        isChecked = attributeDataFether.getBooleanValue(moduleName, "checkbox_ischecked", true);
        checkboxStyle = KMPDFCheckboxWidget.PSOCheckboxStyle.valueOf(attributeDataFether.getIntValue(moduleName, "checkbox_style", KMPDFCheckboxWidget.PSOCheckboxStyle.PSO_CHECKBOX_TICK.id));
        checkStyle = KMPDFWidget.PSOCheckStyle.valueOf(attributeDataFether.getIntValue(moduleName, "checkbox_checkstyle", KMPDFWidget.PSOCheckStyle.PSO_CK_Check.id));
        borderStyle = KMPDFWidget.PSOBorderStyle.valueOf(attributeDataFether.getIntValue(moduleName, "checkbox_borderstyle", KMPDFWidget.PSOBorderStyle.PSO_BS_Solid.id));
        bgColor = attributeDataFether.getIntValue(moduleName, "checkbox_bgcolor", Color.WHITE);
        borderColor = attributeDataFether.getIntValue(moduleName, "checkbox_bordercolor", Color.BLACK);
        checkColor = attributeDataFether.getIntValue(moduleName, "checkbox_checkcolor", Color.BLACK);
        borderWidth = attributeDataFether.getFloatValue(moduleName, "checkbox_borderwidth", 10f);
    }

    @Override
    public void onstore() {
        // These key strings must match those in onload exactly; renaming a key on one side only
        // leaves the other side reading or writing a different slot.
        attributeDataFether.setBooleanValue(moduleName, "checkbox_ischecked", isChecked);
        attributeDataFether.setIntValue(moduleName, "checkbox_style", checkboxStyle.id);
        attributeDataFether.setIntValue(moduleName, "checkbox_checkstyle", checkStyle.id);
        attributeDataFether.setIntValue(moduleName, "checkbox_borderstyle", borderStyle.id);
        attributeDataFether.setIntValue(moduleName, "checkbox_bgcolor", bgColor);
        attributeDataFether.setIntValue(moduleName, "checkbox_bordercolor", borderColor);
        attributeDataFether.setIntValue(moduleName, "checkbox_checkcolor", checkColor);
        attributeDataFether.setFloatValue(moduleName, "checkbox_borderwidth", borderWidth);
    }
}
