/*
 * Keeps the settings for a radio button form field: checked state, check style, border style,
 * colors and border width. It moves them to and from an IAttributeDataFether under radiobutton
 * keys scoped by a module name. A caller constructs it, supplies the fetcher, then calls onload to
 * fill the fields from storage or onstore to write them back. The getters and setters in between
 * touch only the fields. Unlike the checkbox settings, it has no box-style field, and its check
 * mark starts as a circle drawn in red.
 */
package com.briribex.kmpdfreader.attribute.form;

import android.graphics.Color;

import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;
import com.briribex.kmpdfreader.attribute.IAttributeCallback;
import com.briribex.kmpdfreader.attribute.IAttributeDataFether;

public class KMRadiobuttonAttr implements IAttributeCallback {
    private String moduleName;
    /**
     * Must be set via setAttributeDataFether before onload or onstore, which both call it without
     * a null check.
     */
    private IAttributeDataFether attributeDataFether;

    public KMRadiobuttonAttr(String module) {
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
     * Starts at PSO_CK_Circle, the same constant whose id onload passes for this key.
     */
    private KMPDFWidget.PSOCheckStyle checkStyle = KMPDFWidget.PSOCheckStyle.PSO_CK_Circle;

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

    /**
     * Red here, while the checkbox settings start with black; onload passes Color.RED for this key
     * as well.
     */
    private int checkColor = Color.RED;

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
        // Every field is overwritten from storage, so values set earlier through setters do not
        // survive. The two enum fields come back from their int id via valueOf(int), the same id
        // onstore writes.
        isChecked = attributeDataFether.getBooleanValue(moduleName, "radiobutton_ischecked", true);
        checkStyle = KMPDFWidget.PSOCheckStyle.valueOf(attributeDataFether.getIntValue(moduleName, "radiobutton_checkstyle", KMPDFWidget.PSOCheckStyle.PSO_CK_Circle.id));
        borderStyle = KMPDFWidget.PSOBorderStyle.valueOf(attributeDataFether.getIntValue(moduleName, "radiobutton_borderstyle", KMPDFWidget.PSOBorderStyle.PSO_BS_Solid.id));
        bgColor = attributeDataFether.getIntValue(moduleName, "radiobutton_bgcolor", Color.WHITE);
        borderColor = attributeDataFether.getIntValue(moduleName, "radiobutton_bordercolor", Color.BLACK);
        checkColor = attributeDataFether.getIntValue(moduleName, "radiobutton_checkcolor", Color.RED);
        borderWidth = attributeDataFether.getFloatValue(moduleName, "radiobuttin_borderwidth", 10f);
    }

    @Override
    public void onstore() {
        // Each key here must be spelled exactly as in onload, including the border-width key, or a
        // saved value is not read back.
        attributeDataFether.setBooleanValue(moduleName, "radiobutton_ischecked", isChecked);
        attributeDataFether.setIntValue(moduleName,"radiobutton_checkstyle", checkStyle.id);
        attributeDataFether.setIntValue(moduleName,"radiobutton_borderstyle", borderStyle.id);
        attributeDataFether.setIntValue(moduleName,"radiobutton_bgcolor", bgColor);
        attributeDataFether.setIntValue(moduleName,"radiobutton_bordercolor", borderColor);
        attributeDataFether.setIntValue(moduleName,"radiobutton_checkcolor", checkColor);
        attributeDataFether.setFloatValue(moduleName,"radiobuttin_borderwidth", borderWidth);
    }

}
