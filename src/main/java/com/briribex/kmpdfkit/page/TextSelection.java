/*
 * Pairs a rectangle with the character range it covers; both fields stay mutable through the
 * setters, and either may be null.
 */
package com.briribex.kmpdfkit.page;

import android.graphics.RectF;

public class TextSelection {
    private RectF rectF; // 一个矩形的实例矩形选择
    private TextRange textRange; // 文字的形式注册的范围

    public TextSelection(float left, float top, float right, float bottom, int location, int length) {
        this.rectF = new RectF(left, top, right, bottom);
        this.textRange = new TextRange(location, length);
    }

    /**
     * Keeps the given references as they are, so later changes to those objects show up here; the
     * float constructor builds new ones instead.
     */
    public TextSelection(RectF rectF, TextRange textRange) {
        this.rectF = rectF;
        this.textRange = textRange;
    }

    public RectF getRectF() {
        return rectF;
    }

    public TextRange getTextRange() {
        return textRange;
    }

    public void setRectF(RectF rectF) {
        this.rectF = rectF;
    }

    public void setTextRange(TextRange textRange) {
        this.textRange = textRange;
    }
}
