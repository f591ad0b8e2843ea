/*
 * Stores the border style, color and width for a signature form field. It loads or saves those
 * three values through an IAttributeDataFether under signaturewidget keys scoped by the module
 * name. The fetcher must be set before onload or onstore is called. Setters only change the
 * in-memory fields until onstore writes them.
 */
package com.briribex.kmpdfreader.attribute.form;

import android.graphics.Color;

import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;
import com.briribex.kmpdfreader.attribute.IAttributeCallback;
import com.briribex.kmpdfreader.attribute.IAttributeDataFether;

public class KMSignatureWidgetAttr implements IAttributeCallback {

    private String moduleName;
    private IAttributeDataFether attributeDataFether;

    public KMSignatureWidgetAttr(String module) {
        this.moduleName = module;
    }

    public void setAttributeDataFether(IAttributeDataFether attributeDataFether) {
        this.attributeDataFether = attributeDataFether;
    }

    private KMPDFWidget.PSOBorderStyle borderStyle = KMPDFWidget.PSOBorderStyle.PSO_BS_Solid;

    public KMPDFWidget.PSOBorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(KMPDFWidget.PSOBorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    private int borderColor = Color.BLACK;

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    /**
     * Starts at a width of 1, against 10 for the checkbox and radio button settings; onload passes
     * 1f for this key as well.
     */
    private float borderWidth = 1;

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }


    @Override
    public void onload() {
        // The border style crosses storage as its int id and comes back through
        // PSOBorderStyle.valueOf(int), so onload and onstore must agree on this key.
        borderStyle = KMPDFWidget.PSOBorderStyle.valueOf(attributeDataFether.getIntValue(moduleName, "signaturewidget_borderstyle", KMPDFWidget.PSOBorderStyle.PSO_BS_Solid.id));
        borderColor = attributeDataFether.getIntValue(moduleName, "signaturewidget_bordercolor", Color.BLACK);
        borderWidth = attributeDataFether.getFloatValue(moduleName, "signaturewidget_borderwidth", 1f);
    }

    @Override
    public void onstore() {
        attributeDataFether.setIntValue(moduleName, "signaturewidget_borderstyle", borderStyle.id);
        attributeDataFether.setIntValue(moduleName, "signaturewidget_bordercolor", borderColor);
        attributeDataFether.setFloatValue(moduleName, "signaturewidget_borderwidth", borderWidth);
    }
}
