package com.briribex.kmpdfkit.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import com.briribex.kmpdfkit.common.ColorUtils;

/**
 * <p>Ink annotation</p>
 *
 * <p>The ink annotation can be constructed by multiple groups of PointF, and it inherits from the Annotation class in addition to the operations listed below:</p>
 * <ul>
 * <li>getAlpha: Gets the transparency of ink annotation.</li>
 * <li>getBorderWidth: Gets the border width of ink annotation.</li>
 * <li>getColor: Gets the line color of ink annotation.</li>
 * <li>getInkPath: Gets all the point group information of ink annotation.</li>
 * <li>getRect: Gets ink the bounding rect of annotation.</li>
 * <li>setAlpha: Sets the transparency of ink annotation.</li>
 * <li>setBorderWidth: Sets the border width of ink annotation.</li>
 * <li>setColor: Sets the line color of ink annotation.</li>
 * <li>setInkPath: Sets all the point information of ink annotation.</li>
 * <li>setRect: Sets the bounding box of ink annotation</li>
 * </ul>
 */
public class KMPDFInkAnnotation extends KMPDFAnnotation {

    /**
     * Only native code builds this wrapper from a raw annotation handle.
     */
    private KMPDFInkAnnotation(long pointer) {
        super(pointer, KMPDFAnnotation.Type.INK);
        inkPath = nativeGetInkPath(pointer);
        color = ColorUtils.parseColor(getRGBColor());
        alpha = (int)(super.getTransparency() * 255  + 0.5f);
        borderWidth = super.getBorderWidth();
        // A near-zero width read from the document is cached as 1.0 so that strokes stay visible.
        // The document itself is not changed.
        if (borderWidth < 0.01f)
            borderWidth = 1.0f;
        area = super.getRect();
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
     *     Get border width
     * </p>
     * @return Border width
     * @see #setBorderWidth(float borderWidth)
     */
    @Override
    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * <p>
     *     Get color
     * </p>
     * @return Color value contains Alpha
     * @see #setColor(int color)
     */
    public int getColor() {
        return color;
    }

    /**
     * <p>
     *     Get all point groups of ink annotation.
     * </p>
     * @return PointF[][]
     * @see #setInkPath(PointF[][] inkPath)
     * @see KMPDFAnnotation#setRect(RectF rect)
     */
    public PointF[][] getInkPath() {
        return inkPath;
    }

    /**
     * <p>
     *     Get rect
     * </p>
     * @return Bounding rect
     * @see #setRect(RectF rect)
     */
    @Override
    public RectF getRect() {
        return area;
    }

    /**
     * <p>
     *     Set alpha
     * </p>
     * @param alpha Transparency: 0 for absolutely, 255 for absolutely solid.
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getAlpha()
     * @see KMPDFAnnotation#setTransparency(float trans)
     */
    public boolean setAlpha(int alpha) {
        boolean result = setTransparency((float)alpha / 255);
        if (result)
            this.alpha = alpha;
        return result;
    }

    /**
     * <p>
     *     Set border width
     * </p>
     * @param borderWidth Border width
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getBorderWidth()
     */
    @Override
    public boolean setBorderWidth(float borderWidth) {
        boolean result = super.setBorderWidth(borderWidth);
        if (result)
            this.borderWidth = borderWidth;
        return result;
    }

    /**
     * <p>
     *     Set color
     * </p>
     * @param color
     *            Color value contains Alpha
     *
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getColor()
     */
    public boolean setColor(int color) {
        // Only RGB is written. The alpha byte of color is kept in the cache but is not applied, so
        // use setAlpha for that.
        float[] rgba = ColorUtils.toFloatArray(color);
        boolean result = setRGBColor(rgba[0], rgba[1], rgba[2]);
        if (result)
            this.color = color;
        return result;
    }

    /**
     * <p>Set all point the information of ink annotation.</p>
     * @param inkPath
     *            PointF[][]
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getInkPath()
     */
    public boolean setInkPath(PointF[][] inkPath) {
        // A null or empty path is rejected. On success the caller's array itself is cached, not a
        // copy.
        if (!isValid() || inkPath == null || inkPath.length == 0)
            return false;
        boolean result = nativeSetInkPath(annotPtr, inkPath);
        if (result) {
            this.inkPath = inkPath;
        }
        return result;
    }

    /**
     * <p>
     *     Set rect
     * </p>
     * @param rect
     *            Bounding rect
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getRect()
     */
    @Override
    public boolean setRect(RectF rect) {
        boolean result = true;
        if (inkPath != null && inkPath.length > 0) {
            // When the current area is under 1 unit in both width and height, points are not
            // rescaled, because the scale factors would be huge or infinite.
            if (Math.abs(area.width()) < 1.0f && Math.abs(area.height()) < 1.0f) {
                result = true;
            }
            else {
                float scaleX, scaleY;
                // The points are scaled from the old area into the new rect. For example, old
                // width 100 and new width 50 give scaleX 0.5, so x = 60 with left 0 becomes 30 +
                // rect.left.
                // An axis under 1 unit keeps its scale at 1 and is only moved.
                scaleX = Math.abs(area.width()) < 1.0f ? 1.0f : rect.width() / area.width();
                scaleY = Math.abs(area.height()) < 1.0f ? 1.0f : rect.height() / area.height();
                // This aliases the cached array, so the points are changed in place even when
                // setInkPath fails.
                PointF[][] newInkPath = inkPath;
                for (PointF[] points : newInkPath) {
                    for (PointF pointF : points) {
                        pointF.x = (pointF.x - area.left) * scaleX + rect.left;
                        pointF.y = (pointF.y - area.bottom) * scaleY + rect.bottom;
                    }
                }
                result = setInkPath(newInkPath);
            }
        }

        if (result) {
            // The rect is written only after the path update succeeds, so a failed path leaves the
            // bounds as they were.
            result = super.setRect(rect);
            if (result)
                area.set(rect);
        }
        return result;
    }

    private native PointF[][] nativeGetInkPath(long pointer);
    private native boolean nativeSetInkPath(long pointer, PointF[][] inkPath);

    private PointF[][] inkPath;
    private int color;
    private int alpha;
    private float borderWidth;
    private RectF area;
}
