/*
 * Holds the settings a text form field is created with: multiline and password flags, font name,
 * size and color, background and border colors, alignment, a PSOTextFiledSpecial kind, and border
 * width and style. It saves or restores them through an IAttributeDataFether scoped by a module
 * name. After construction the caller sets the fetcher, then calls onload to read stored values
 * into the fields or onstore to write them back. The three enum-typed fields go to storage as
 * their int id and return through each enum's valueOf(int).
 */
package com.briribex.kmpdfreader.attribute.form;

import android.graphics.Color;

import com.briribex.kmpdfkit.annotation.KMTextAlignment;
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;
import com.briribex.kmpdfreader.attribute.IAttributeCallback;
import com.briribex.kmpdfreader.attribute.IAttributeDataFether;

public class KMTextfieldAttr implements IAttributeCallback {

    private String moduleName;
    /**
     * Null until setAttributeDataFether runs; both onload and onstore dereference it directly.
     */
    private IAttributeDataFether attributeDataFether;

    public KMTextfieldAttr(String module) {
        this.moduleName = module;
    }

    public void setAttributeDataFether(IAttributeDataFether attributeDataFether) {
        this.attributeDataFether = attributeDataFether;
    }

    private boolean isMultiline;

    public boolean isMultiline() {
        return isMultiline;
    }

    public void setMultiline(boolean multiline) {
        isMultiline = multiline;
    }

    private boolean isPassword;

    public boolean isPassword() {
        return isPassword;
    }

    public void setPassword(boolean isPassword) {
        this.isPassword = isPassword;
    }

    /**
     * Starts empty, while onload passes "Helvetica" for this key instead.
     */
    private String fontName = "";

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * Starts at 14, the same value onload passes for this key.
     */
    private float fontSize = 14;

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    private int fontColor = Color.BLACK;

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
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
     * Null until onload or setAlignment assigns it; onstore reads alignment.id, so it needs a
     * non-null value before storing.
     */
    private KMTextAlignment alignment;

    public KMTextAlignment getAlignment() {
        return alignment;
    }

    public void setAlignment(KMTextAlignment alignment) {
        this.alignment = alignment;
    }

    /**
     * Like alignment, this is null until onload or the setter runs, and onstore reads its id.
     */
    private KMPDFTextWidget.PSOTextFiledSpecial textFiledSpecial;

    public KMPDFTextWidget.PSOTextFiledSpecial getTextFiledSpecial() {
        return textFiledSpecial;
    }

    public void setTextFiledSpecial(KMPDFTextWidget.PSOTextFiledSpecial textFiledSpecial) {
        this.textFiledSpecial = textFiledSpecial;
    }

    private float borderWidth = 1;

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    private KMPDFWidget.PSOBorderStyle borderStyle = KMPDFWidget.PSOBorderStyle.PSO_BS_Solid;

    public KMPDFWidget.PSOBorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(KMPDFWidget.PSOBorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    @Override
    public void onload() {

        // Every field is overwritten here, including ones set earlier through setters, so call
        // setters after onload if their values should be kept.
        isMultiline = attributeDataFether.getBooleanValue(moduleName, "textfield_ismultiline", false);
        isPassword = attributeDataFether.getBooleanValue(moduleName, "textfield_ispassword", false);
        fontName = attributeDataFether.getString(moduleName, "textfield_fontname", "Helvetica");
        fontSize = attributeDataFether.getFloatValue(moduleName, "textfield_fontsize", 14);
        bgColor = attributeDataFether.getIntValue(moduleName, "textfield_bgcolor", Color.WHITE);
        borderColor = attributeDataFether.getIntValue(moduleName, "textfield_bordercolor", Color.BLACK);
        // Keys are matched as exact strings, so the capital C in this key must appear identically
        // in onstore.
        fontColor = attributeDataFether.getIntValue(moduleName, "textfield_fontColor", Color.BLACK);
        alignment = KMTextAlignment.valueOf(attributeDataFether.getIntValue(moduleName, "textfield_alignment", KMTextAlignment.ALIGNMENT_LEFT.id));
        textFiledSpecial = KMPDFTextWidget.PSOTextFiledSpecial.valueOf(attributeDataFether.getIntValue(moduleName, "textfield_textfiledspecial", KMPDFTextWidget.PSOTextFiledSpecial.PSO_TextField_Normal.id));
        borderStyle = KMPDFWidget.PSOBorderStyle.valueOf(attributeDataFether.getIntValue(moduleName, "checkbox_borderstyle", KMPDFWidget.PSOBorderStyle.PSO_BS_Solid.id));
        borderWidth = attributeDataFether.getFloatValue(moduleName, "checkbox_borderwidth", 1f);
    }

    @Override
    public void onstore() {
        // Writes the fields in the same order onload reads them. Before this runs, the fetcher
        // must be set and alignment and textFiledSpecial must be non-null.
        attributeDataFether.setBooleanValue(moduleName, "textfield_ismultiline", isMultiline);
        attributeDataFether.setBooleanValue(moduleName, "textfield_ispassword", isPassword);
        attributeDataFether.setString(moduleName, "textfield_fontname", fontName);
        attributeDataFether.setFloatValue(moduleName, "textfield_fontsize", fontSize);
        attributeDataFether.setIntValue(moduleName, "textfield_bgcolor", bgColor);
        attributeDataFether.setIntValue(moduleName, "textfield_bordercolor", borderColor);
        attributeDataFether.setIntValue(moduleName, "textfield_fontColor", fontColor);
        attributeDataFether.setIntValue(moduleName, "textfield_alignment", alignment.id);
        attributeDataFether.setIntValue(moduleName, "textfield_textfiledspecial", textFiledSpecial.id);
        attributeDataFether.setIntValue(moduleName, "checkbox_borderstyle", borderStyle.id);
        attributeDataFether.setFloatValue(moduleName, "checkbox_borderwidth", borderWidth);
    }
}
