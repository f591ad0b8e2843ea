package com.briribex.kmpdfkit.annotation;

import android.graphics.PointF;

import com.briribex.kmpdfkit.common.ColorUtils;

/**
 * <p>Line annotation</p>
 *
 * <p>Class repesents a line annotation, the line type is straight line.</p>
 * <p>Line annotation is constructed by two points, it contains multi-feature, in addition to all operations inherited from
 * the parent class KMPDFAnnotation, line annotation also provides the following self-contained operations:</p>
 *
 * <ul>
 *     <li>getBorderStyle: Gets line border style.</li>
 *     <li>getLineAlpha: Gets line annotation transparency.</li>
 *     <li>getFillAlpha：Gets filling transparency.</li>
 *     <li>getFillColor：Gets fill color.</li>
 *     <li>getLineColor：Gets line color.</li>
 *     <li>getLineHeadType：Gets the head type of line annotation.</li>
 *     <li>getLinePoints：Gets begin point and end point.</li>
 *     <li>getLineTailType：Gets the end type of line annotation.</li>
 *     <li>setBorderStyle: Sets line annotation border style.</li>
 *     <li>setLineAlpha：Sets line annotation transparency.</li>
 *     <li>setFillAlpha：Sets filling transparency.</li>
 *     <li>setFillColor：Sets fill color.</li>
 *     <li>setLineColor：Sets line color.</li>
 *     <li>setLinePoints：Sets line annotation start and end points.</li>
 *     <li>setLineType：Sets the head type and end type of line annotation.</li>
 *     <li>setLineWidth：Sets line width.</li>
 * </ul>
 */
public class KMPDFLineAnnotation extends KMPDFAnnotation {
    /**
     * End type of line annotation
     * <ul>
     *   <li>LINETYPE_UNKNOWN: Unknown type</li>
     *   <li>LINETYPE_NONE: no signs</li>
     *   <li>LINETYPE_ARROW: open arrow pointing right</li>
     *   <li>LINETYPE_CLOSEDARROW: close arrow</li>
     *   <li>LINETYPE_SQUARE: Rectangle</li>
     *   <li>LINETYPE_CIRCLE: Circle</li>
     *   <li>LINETYPE_DIAMOND: Diamond</li>
     *   <li>LINETYPE_BUTT: line pointing out of the end</li>
     *   <li>LINETYPE_ROPENARROW: Reverse open arrow</li>
     *   <li>LINETYPE_RCLOSEDARROW: Reverse close arrow</li>
     *   <li>LINETYPE_SLASH: slash</li>
     * </ul>
     */
    public enum LineType {
        LINETYPE_UNKNOWN(-1),
        LINETYPE_NONE(0),
        LINETYPE_ARROW(1),
        LINETYPE_CLOSEDARROW(2),
        LINETYPE_SQUARE(3),
        LINETYPE_CIRCLE(4),
        LINETYPE_DIAMOND(5),
        LINETYPE_BUTT(6),
        LINETYPE_ROPENARROW(7),
        LINETYPE_RCLOSEDARROW(8),
        LINETYPE_SLASH(9);

        public static KMPDFLineAnnotation.LineType valueOf(int id) {
            for (KMPDFLineAnnotation.LineType lineType : KMPDFLineAnnotation.LineType.values()) {
                if (lineType.id == id)
                    return lineType;
            }
            return KMPDFLineAnnotation.LineType.LINETYPE_UNKNOWN;
        }

        private LineType(int value ) {
            id = value;
        }

        public final int id;
    };

    /**
     * Only native code builds this wrapper from a raw annotation handle. For an invalid handle
     * every field keeps its default, and the points stay at (0,0).
     */
    private KMPDFLineAnnotation(long pointer) {
        super(pointer, KMPDFAnnotation.Type.LINE);

        if (!isValid())
            return;

        headLineType = LineType.valueOf(nativeGetLineHeadType(pointer));
        tailLineType = LineType.valueOf(nativeGetLineTailType(pointer));

        lineColor = ColorUtils.parseColor(getRGBColor());
        // Transparency 0..1 is rounded to 0..255, so 0.5 gives 128.
        lineAlpha = (int)(super.getTransparency() * 255  + 0.5f);

        fillColor = ColorUtils.parseColor(getFilledRGBColor());
        fillAlpha = (int)(super.getFilledTransparency() * 255  + 0.5f);

        lineWidth = super.getBorderWidth();

        PointF[] pointFs = nativeGetLinePoints(pointer);
        // Anything other than exactly two points is ignored. Points are copied into the existing
        // PointF objects.
        if (pointFs != null && pointFs.length == 2) {
            points[0].set(pointFs[0]);
            points[1].set(pointFs[1]);
        }

        borderStyle = super.getBorderStyle();
    }

    /**
     * <p>
     *     Get border style of line
     * </p>
     * @return Border style
     * @see KMBorderStyle
     * @see #setBorderStyle(KMBorderStyle borderStyle)
     */
    @Override
    public KMBorderStyle getBorderStyle() {
        return borderStyle;
    }

    /**
     * <p>
     *     Get filled transparency.
     * </p>
     * @return Alpha of filling color. 0 for absolutely, 255 for absolutely solid.
     * @see KMPDFAnnotation#getFilledTransparency()
     * @see #setFillAlpha(int fillAlpha)
     */
    public int getFillAlpha() {
        return fillAlpha;
    }

    /**
     * <p>
     *     Get fill color.
     * </p>
     * @return Color value contains Alpha
     * @see #setFillColor(int fillColor)
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * <p>
     *     Get transparency of line.
     * </p>
     * @return Alpha Transparency: 0 for absolutely, 255 for absolutely solid.
     * @see KMPDFAnnotation#setTransparency(float transparency)
     * @see #setLineAlpha(int alpha)
     */
    public int getLineAlpha() {
        return lineAlpha;
    }

    /**
     * <p>
     *     Get line color.
     * </p>
     * @return Color value contains Alpha
     * @see #setLineColor(int lineColor)
     */
    public int getLineColor() {
        return lineColor;
    }

    /**
     * <p>
     *     Get head type of line.
     * </p>
     * @return Head type of line
     * @see LineType
     * @see #setLineType(KMPDFLineAnnotation.LineType headType, KMPDFLineAnnotation.LineType tailType)
     */
    public LineType getLineHeadType() {
        return headLineType;
    }

    /**
     * <p>
     *     Get begin point and end point of line.
     * </p>
     * @return Start and end points
     * @see #setLinePoints(PointF startPoint, PointF endPoint)
     */
    public PointF[] getLinePoints() {
        // The internal array is returned, so a caller's edits change the cached points without
        // reaching the document.
        return this.points;
    }

    /**
     * <p>
     *     Get end type of line.
     * </p>
     * @return End type of line
     * @see #setLineType(KMPDFLineAnnotation.LineType, KMPDFLineAnnotation.LineType)
     * @see LineType
     */
    public LineType getLineTailType() {
        return tailLineType;
    }

    /**
     * <p>
     *      Get line width
     * </p>
     * @return Line width
     * @see #setLineWidth(float)
     */
    public float getLineWidth() {
        // When a style exists, the style's width overrides the cached lineWidth on each read.
        if (borderStyle != null)
            lineWidth = borderStyle.getBorderWidth();
        return lineWidth;
    }

    /**
     * <p>
     *     Set border style of line.
     * </p>
     * @param borderStyle Border style
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getBorderStyle()
     * @see KMBorderStyle
     */
    @Override
    public boolean setBorderStyle(KMBorderStyle borderStyle) {
        if (borderStyle == null)
            return false;
        boolean result = false;
        float[] dashArr = borderStyle.getDashArr();
        // A style without a dash array is refused, mirroring the freetext rule.
        if (dashArr != null && dashArr.length > 0) {
            result = super.setBorderStyle(borderStyle);
            if (result) {
                this.borderStyle = borderStyle;
                // lineWidth is kept equal to the style width so that getLineWidth agrees with the
                // style.
                lineWidth = borderStyle.getBorderWidth();
            }
        }
        return result;
    }

    /**
     * <p>
     *     Set filled alpha
     * </p>
     * @param alpha Alpha of filling color. 0 for absolutely, 255 for absolutely solid.
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getFillAlpha()
     * @see KMPDFAnnotation#setFilledTransparency(float transparency)
     */
    public boolean setFillAlpha(int alpha) {
        // Fill alpha 0..255 is scaled to the 0..1 filled transparency.
        boolean result = setFilledTransparency((float)alpha / 255);
        if (result)
            fillAlpha = alpha;
        return result;
    }

    /**
     * <p>
     *     Set filled color.
     * </p>
     * @param color
     *            Color of filling.
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getFillColor()
     *
     * @see KMPDFAnnotation#setFilledRGBColor(float red, float green, float blue)
     * @see KMPDFAnnotation#setFilledTransparency(float transparency)
     * @see KMPDFLineAnnotation#setFillAlpha(int alpha)
     */
    public boolean setFillColor(int color) {
        // Only RGB is written. The alpha byte of color is cached but not applied, so use
        // setFillAlpha for that.
        float[] rgba = ColorUtils.toFloatArray(color);
        boolean result = setFilledRGBColor(rgba[0], rgba[1], rgba[2]);
        if (result) {
            fillColor = color;
        }
        return result;
    }

    /**
     * <p>
     *     Set alpha of line.
     * </p>
     * @param alpha Transparency: 0 for absolutely, 255 for absolutely solid.
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getLineAlpha()
     * @see KMPDFAnnotation#setTransparency(float transparency)
     */
    public boolean setLineAlpha(int alpha) {
        boolean result = setTransparency((float)alpha / 255);
        if (result)
            lineAlpha = alpha;
        return result;
    }

    /**
     * <p>
     *     Set line color.
     * </p>
     * @param color
     *            Color of line.
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getLineColor()
     * @see KMPDFAnnotation#setRGBColor(float red, float green, float blue)
     * @see #setLineAlpha(int alpha)
     */
    public boolean setLineColor(int color) {
        // The alpha byte is ignored here, and setLineAlpha controls transparency.
        float[] rgba = ColorUtils.toFloatArray(color);
        boolean result = setRGBColor(rgba[0], rgba[1], rgba[2]);
        if (result) {
            lineColor = color;
        }
        return result;
    }

    /**
     * <p>
     *     Set start point and end point of line.
     * </p>
     * @param startPoint The start point of line.
     * @param endPoint   The end point of line.
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getLinePoints()
     */
    public boolean setLinePoints(PointF startPoint, PointF endPoint) {
        if (!isValid())
            return false;
        if (startPoint == null || endPoint == null)
            return false;
        boolean result = nativeSetLinePoints(annotPtr,
                                             startPoint.x, startPoint.y,
                                             endPoint.x, endPoint.y);
        if (result) {
            // The points are copied, so later changes to the caller's PointFs do not affect this
            // cache.
            points[0].set(startPoint);
            points[1].set(endPoint);
        }
        return result;
    }

    /**
     * <p>
     *     Set head type and end type of line.
     * </p>
     * @param headType Head type of line
     * @param tailType End type of line
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getLineHeadType()
     * @see #getLineTailType()
     * @see LineType
     */
    public boolean setLineType(LineType headType, LineType tailType) {
        if (!isValid())
            return false;
        // LINETYPE_UNKNOWN is only a read result, so both ends must be known types.
        if (headType == LineType.LINETYPE_UNKNOWN || tailType == LineType.LINETYPE_UNKNOWN)
            return false;

        boolean result = nativeSetLineType(annotPtr, headType.id, tailType.id);
        if (result) {
            headLineType = headType;
            tailLineType = tailType;
        }
        return result;
    }

    /**
     * <p>
     *     Set line width.
     * </p>
     * @param width Line width
     * @return
     *      <p><code>true</code>: success</p>
     *      <p><code>false</code>: failure</p>
     * @see #getLineWidth()
     */
    public boolean setLineWidth(float width) {
        // The shared style object is changed before the native writes; its old width is put back
        // if they fail.
        float oldWidth = borderStyle != null ? borderStyle.getBorderWidth() : lineWidth;
        if (borderStyle != null)
            borderStyle.setBorderWidth(width);
        // The style is written again only when it has a dash array, since setBorderStyle refuses
        // a null style or one without a dash array.
        boolean result = setBorderWidth(width);
        if (result && borderStyle != null && borderStyle.getDashArr() != null
                && borderStyle.getDashArr().length > 0)
            result = setBorderStyle(borderStyle);
        if (result)
            lineWidth = width;
        else if (borderStyle != null)
            borderStyle.setBorderWidth(oldWidth);
        return result;
    }

    private native boolean nativeSetLinePoints(long pointer, float startX, float startY, float endX, float endY);

    private native boolean nativeSetLineType(long pointer, int headType, int tailType);

    private native int nativeGetLineHeadType(long pointer);

    private native int nativeGetLineTailType(long pointer);

    private native PointF[] nativeGetLinePoints(long pointer);

    private int lineColor;
    private int lineAlpha;
    private int fillColor;
    private int fillAlpha;
    private LineType headLineType;
    private LineType tailLineType;
    private float lineWidth;
    private KMBorderStyle borderStyle;
    private PointF[] points = {new PointF(), new PointF()};
}
