/*
 * Keeps a widget's rectangle, field name, border and background colors, border width and fill
 * transparency in plain fields. Each setter stores its value and returns true, and each getter
 * hands the value back. Validity checks and appearance updates do no work and return true, so
 * callers using the KMPDFWidget form API on this object always see success.
 */
package com.briribex.kmpdfreader.proxy.custom;

import android.graphics.RectF;

import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;

public class CustomWidget extends KMPDFWidget {
    /**
     * Stored by reference, so getRect returns the caller's own RectF and any later change the
     * caller makes to it shows through the widget.
     */
    private RectF rect;
    private String fieldName;
    private int widgetBorderColor;
    private int widgetBgColor;
    private float borderWidth;
    private float filledTransparency;

    /**
     * No field is set here, so numbers start at 0 and rect and fieldName start at null until their
     * setters run.
     */
    public CustomWidget(){
        super(0, PSOWidgetType.PSO_Widget_Unknown);
    }

    @Override
    public boolean setFieldName(String fieldName){
        this.fieldName = fieldName;
        return true;
    }

    @Override
    public String getFieldName(){
        return fieldName;
    }

    @Override
    public int getWidgetBorderRGBColor() {
        return widgetBorderColor;
    }

    @Override
    public boolean setWidgetBorderRGBColor(int widgetBorderRGBColor) {
        this.widgetBorderColor = widgetBorderRGBColor;
        return true;
    }

    @Override
    public int getWidgetBgRGBColor() {
        return widgetBgColor;
    }

    @Override
    public boolean setWidgetBgRGBColor(int widgetBgRGBColor) {
        this.widgetBgColor = widgetBgRGBColor;
        return true;
    }

    @Override
    public float getBorderWidth() {
        return borderWidth;
    }

    @Override
    public boolean setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        return true;
    }

    @Override
    public boolean setFilledTransparency(float transparency) {
        this.filledTransparency = transparency;
        return true;
    }

    @Override
    public float getFilledTransparency() {
        return filledTransparency;
    }

    @Override
    public boolean setRect(RectF rect) {
        this.rect = rect;
        return true;
    }

    @Override
    public RectF getRect() {
        return rect;
    }

    /**
     * Reports valid without checking any state, even before setRect or setFieldName has run.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Neither appearance update does any work, and objectiveRequired is ignored.
     */
    @Override
    public boolean updateFormAp() {
        return true;
    }

    @Override
    public boolean updateFormCustomAp(boolean objectiveRequired) {
        return true;
    }
}
