package com.briribex.kmpdfkit.annotation;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.briribex.kmpdfkit.common.ColorUtils;

/**
 * <p>KMPDFMarkupAnnotation is the class which supports highlight, strikeout, underline and squiggly operation.
 * All its parameters should be set by this point at creation time:</p>
 *
 * <ul>
 * <li>color</li>
 * <li>alpha</li>
 * <li>marked text</li>
 * <li>quad rects</li>
 * <li>rect</li>
 * </ul>
 *
 * <p>The quad rects need to be set in the lower left, lower right, upper left and upper right corner order according to the positive order of the plane coordinate system.</p>
 */
public abstract class KMPDFMarkupAnnotation extends KMPDFAnnotation {

    /**
     * Native quad points come in groups of four: lower-left, lower-right, upper-left, upper-right.
     * Any trailing partial group is dropped by the integer division.
     */
    public KMPDFMarkupAnnotation(long pointer, KMPDFAnnotation.Type type) {
        super(pointer, type);
        PointF[] pointFs = nativeGetQuadPoints(pointer);
        if (pointFs != null && pointFs.length > 0) {
            int nums = pointFs.length / 4;
            this.quadRects = new RectF[nums];

            for (int i = 0; i < nums; ++i) {
                int index = i * 4;
                // Each group becomes left = p0.x, top = p2.y, right = p1.x, bottom = p1.y.
                this.quadRects[i] = new RectF(pointFs[index].x, pointFs[index+2].y, pointFs[index+1].x, pointFs[index+1].y);
            }
        }
        this.color = ColorUtils.parseColor(getRGBColor());
        this.alpha = (int)(super.getTransparency() * 255  + 0.5f);
    }

    /**
     * <p>
     *     Get alpha
     * </p>
     * @return Alpha Transparency: 0 for absolutely, 255 for absolutely solid.
     * @see KMPDFAnnotation#setTransparency(float trans)
     * @see #setAlpha(int alpha)
     */
    public int getAlpha() {
        return alpha;
    }

    /**
     * <p>
     *     Get color.
     * </p>
     * @return Color value contains Alpha
     * @see #setColor(int color)
     */
    public int getColor() {
        return color;
    }

    /**
     * <p>
     *     Gets the selected text in the markup annotation.
     * </p>
     * @return the text within the markup annotation
     * @see #setMarkedText(String text)
     */
    public String getMarkedText() {
        if (!isValid())
            return null;
        // An invalid annotation gives null rather than an empty string.
        return nativeGetMarkedText(annotPtr);
    }

    /**
     * <p>
     *     Get quad rects.
     * </p>
     * @return Quad rects.
     * @see #setQuadRects(RectF[] rectFs)
     */
    public RectF[] getQuadRects() {
        return quadRects;
    }

    /**
     * <p>
     *     Set alpha
     * </p>
     * @param alpha Transparency: 0 for absolutely, 255 for absolutely solid.
     * @return <code>true</code>: success</p>
     *         <code>false</code>: failure</p>
     * @see #getAlpha()
     * @see KMPDFAnnotation#setTransparency(float transparency)
     */
    public boolean setAlpha(int alpha) {
        boolean result = setTransparency((float)alpha / 255);
        if (result)
            this.alpha = alpha;
        return result;
    }

    /**
     * <p>
     *     Set color.
     * </p>
     * @param color
     *            Color value contains Alpha
     *
     * @return <code>true</code>: success</p>
     *         <code>false</code>: failure</p>
     * @see #getColor()
     */
    public boolean setColor(int color) {
        float[] rgba = ColorUtils.toFloatArray(color);
        boolean result = setRGBColor(rgba[0], rgba[1], rgba[2]);
        if (result)
            this.color = color;
        return result;
    }
    /**
     * <p>
     *     Sets the selected text in the markup annotation.
     * </p>
     * @param text
     * @return <code>true</code>: success</p>
     *         <code>false</code>: failure</p>
     * @see #getMarkedText()
     */
    public boolean setMarkedText(String text) {
        // Null or empty text is rejected without calling native code.
        if (!isValid() || TextUtils.isEmpty(text))
            return false;
        return nativeSetMarkedText(annotPtr, text);
    }

    /**
     * <p>
     *     Set quad rects.
     * </p>
     * @param rectFs
     *            Quad rects.
     * @return <code>true</code>: success</p>
     *         <code>false</code>: failure</p>
     * @see #getQuadRects()
     */
    public boolean setQuadRects(RectF[] rectFs) {
        if (!isValid() || rectFs == null || rectFs.length <= 0) {
            return false;
        }
        int nums = rectFs.length;
        PointF[] dest = new PointF[4 * nums];
        for (int i = 0; i < nums; ++i) {
            RectF rect = rectFs[i];
            // Each rect is written as four corners in the order lower-left, lower-right,
            // upper-left, upper-right, the same order the constructor reads them back in.
            PointF pointF1 = new PointF(rect.left, rect.bottom);
            dest[4 * i] = pointF1;

            PointF pointF2 = new PointF(rect.right, rect.bottom);
            dest[4 * i + 1] = pointF2;

            PointF pointF3 = new PointF(rect.left, rect.top);
            dest[4 * i + 2] = pointF3;

            PointF pointF4 = new PointF(rect.right, rect.top);
            dest[4 * i + 3] = pointF4;
        }

        boolean result = nativeSetQuadPoints(annotPtr, dest);
        if (result) {
            // The cache holds copies, so later changes to the caller's rects do not affect it.
            this.quadRects = new RectF[nums];
            for (int i = 0; i < nums; ++i) {
                this.quadRects[i] = new RectF(rectFs[i]);
            }
        }
        return result;
    }

    private native String nativeGetMarkedText(long pointer);
    private native PointF[] nativeGetQuadPoints(long pointer);
    private native boolean nativeSetMarkedText(long pointer, String markedText);
    private native boolean nativeSetQuadPoints(long pointer, PointF[] quadPoints);

    private int color;
    private int alpha;
    private RectF[] quadRects;
}
