/*
 * Turns touch-drag deltas into in-place edits of an annotation's page-view rectangle, or of a
 * line's two end points. The touch*OnNode methods map a touch-down point to a DragMode by testing
 * handle rectangles. translateAnnotation then chooses, by annotation type and mode, which edges
 * the x and y deltas move. Most of its paths go through checkAndTranslateRectF, which can
 * rebalance the deltas to keep the aspect ratio and rejects a shrink below a zoom-scaled minimum.
 * Nothing is returned; the caller's RectF or PointF objects are mutated.
 */
package com.briribex.kmpdfreader.proxy;

import android.graphics.PointF;
import android.graphics.RectF;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;

public class AnnotationDragHelper {

    /**
     * Mutates pageViewAnnotationRect by the drag deltas x and y. Nothing happens for a null or
     * invalid annotation, for an unlisted type, or for a mode the type does not handle. Corner
     * modes move the two edges that meet at that corner, TAP_RECT moves all four edges by the same
     * amount, and keepAspectRatio is only passed on the corner paths.
     */
    public static void translateAnnotation(KMPDFAnnotation annotation, RectF pageViewAnnotationRect, DragMode mode,
                                           float x, float y, float zoom,
                                           boolean keepAspectRatio) {
        if (annotation == null || !annotation.isValid()) {
            return;
        }
        KMPDFAnnotation.Type type = annotation.getType();
        switch (type) {
            case STAMP:
            case INK: {
                // Ink/Stamp annotation keep the aspect ratio as default.
                float xDeltaInK = x * (pageViewAnnotationRect.height() / pageViewAnnotationRect.width());
                if (mode != null) {
                    switch (mode) {
                        case LEFT_TOP:
                            checkAndTranslateRectF(pageViewAnnotationRect, x, xDeltaInK,
                                    0, 0, zoom, mode, keepAspectRatio);
                            break;
                        case RIGHT_TOP:
                            checkAndTranslateRectF(pageViewAnnotationRect, 0, -xDeltaInK,
                                    x, 0, zoom, mode, keepAspectRatio);
                            break;
                        case LEFT_BOTTOM:
                            checkAndTranslateRectF(pageViewAnnotationRect, x, 0,
                                    0, -xDeltaInK, zoom, mode, keepAspectRatio);
                            break;
                        case RIGHT_BOTTOM:
                            checkAndTranslateRectF(pageViewAnnotationRect, 0, 0,
                                    x, xDeltaInK, zoom, mode, keepAspectRatio);
                            break;
                        case TAP_RECT:
                            // move rect do not take care aspect ratio.
                            checkAndTranslateRectF(pageViewAnnotationRect, x, y, x, y, zoom);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case SQUARE:
            case CIRCLE:
            case LINK:
            case TEXT:
            case SOUND: {
                // Unlike the ink/stamp branch, each corner applies x and y independently, so width
                // and height change freely unless keepAspectRatio makes checkAndTranslateRectF
                // rebalance them.
                switch (mode) {
                    case LEFT_TOP:
                        checkAndTranslateRectF(pageViewAnnotationRect, x, y, 0, 0, zoom,
                                mode, keepAspectRatio);
                        break;
                    case RIGHT_TOP:
                        checkAndTranslateRectF(pageViewAnnotationRect, 0, y, x, 0, zoom,
                                mode, keepAspectRatio);
                        break;
                    case LEFT_BOTTOM:
                        checkAndTranslateRectF(pageViewAnnotationRect, x, 0, 0, y, zoom,
                                mode, keepAspectRatio);
                        break;
                    case RIGHT_BOTTOM:
                        checkAndTranslateRectF(pageViewAnnotationRect, 0, 0, x, y, zoom,
                                mode, keepAspectRatio);
                        break;
                    case TAP_RECT:
                        checkAndTranslateRectF(pageViewAnnotationRect, x, y, x, y, zoom);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Free text is resized one edge at a time through the centre handles; corner modes
            // leave it untouched.
            case FREETEXT: {
                switch (mode) {
                    case TAP_RECT:
                        checkAndTranslateRectF(pageViewAnnotationRect, x, y, x, y, zoom);
                        break;
                    case LEFT_CENTER_NODE: {
                        float newLeft = pageViewAnnotationRect.left + x;
                        // An edge move is skipped when it would make the width or height zero or
                        // negative. Unlike the other types, there is no zoom-based minimum here.
                        if (pageViewAnnotationRect.right - newLeft > 0) {
                            pageViewAnnotationRect.left = newLeft;
                        }
                        break;
                    }
                    case RIGHT_CENTER_NODE: {
                        float newRight = pageViewAnnotationRect.right + x;
                        if (newRight - pageViewAnnotationRect.left > 0) {
                            pageViewAnnotationRect.right = newRight;
                        }
                        break;
                    }
                    case TOP_CENTER_NODE: {
                        float newTop = pageViewAnnotationRect.top + y;
                        if (pageViewAnnotationRect.bottom - newTop > 0) {
                            pageViewAnnotationRect.top = newTop;
                        }
                        break;
                    }
                    case BOTTOM_CENTER_NODE: {
                        float newBottom = pageViewAnnotationRect.bottom + y;
                        if (newBottom - pageViewAnnotationRect.top > 0) {
                            pageViewAnnotationRect.bottom = newBottom;
                        }
                        break;
                    }
                }
                break;
            }
            case WIDGET: {
                // Only a KMPDFWidget of one of the listed widget types is resized, with the same
                // corner rules as the shape types; other widgets are left as they are.
                if (annotation instanceof KMPDFWidget) {
                    KMPDFWidget kmpdfWidget = (KMPDFWidget) annotation;
                    switch (kmpdfWidget.getWidgetType()) {
                        case PSO_Widget_PushButton:
                        case PSO_Widget_TextField:
                        case PSO_Widget_ComboBox:
                        case PSO_Widget_ListBox:
                        case PSO_Widget_SignatureFields:
                        case PSO_Widget_RadioButton:
                        case PSO_Widget_CheckBox:
                        case PSO_Widget_Unknown:
                            switch (mode) {
                                case LEFT_TOP:
                                    checkAndTranslateRectF(pageViewAnnotationRect, x, y, 0, 0, zoom,
                                            mode, keepAspectRatio);
                                    break;
                                case RIGHT_TOP:
                                    checkAndTranslateRectF(pageViewAnnotationRect, 0, y, x, 0, zoom,
                                            mode, keepAspectRatio);
                                    break;
                                case LEFT_BOTTOM:
                                    checkAndTranslateRectF(pageViewAnnotationRect, x, 0, 0, y, zoom,
                                            mode, keepAspectRatio);
                                    break;
                                case RIGHT_BOTTOM:
                                    checkAndTranslateRectF(pageViewAnnotationRect, 0, 0, x, y, zoom,
                                            mode, keepAspectRatio);
                                    break;
                                case TAP_RECT:
                                    checkAndTranslateRectF(pageViewAnnotationRect, x, y, x, y, zoom);
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * For line annotations.
     *
     * @param annotation         the annotation to translate.
     * @param rect               the annotation rect.
     * @param startPoint         annotation start point.
     * @param endPoint           annotation end point.
     * @param mode               the translate of mode.
     * @param pageViewMovedDeltaX the translate of deltaX.
     * @param pageViewMovedDeltaY the translate of deltaY.
     */
    public static void translateLineAnnotation(KMPDFAnnotation annotation, RectF rect, PointF startPoint,
                                               PointF endPoint, DragMode mode,
                                               float pageViewMovedDeltaX, float pageViewMovedDeltaY) {
        // Returns at once unless the annotation is a valid LINE.
        if (annotation == null || !annotation.isValid() || annotation.getType() != KMPDFAnnotation.Type.LINE) {
            return;
        }
        // TAP_RECT shifts both points and the node modes shift one. Any other mode leaves the
        // points as they are, but the rect is still rebuilt below.
        switch (mode) {
            case TAP_RECT:
                startPoint.offset(pageViewMovedDeltaX, pageViewMovedDeltaY);
                endPoint.offset(pageViewMovedDeltaX, pageViewMovedDeltaY);
                break;
            case START_NODE:
                startPoint.offset(pageViewMovedDeltaX, pageViewMovedDeltaY);
                break;
            case END_NODE:
                endPoint.offset(pageViewMovedDeltaX, pageViewMovedDeltaY);
                break;
        }
        // Rebuilds rect as the bounding box of the two points, whichever way the line points. It
        // starts from a zero-size rect at the start point, and union grows it to include the end
        // point. Example: start (50,80) and end (10,20) give left 10, top 20, right 50, bottom 80.
        rect.set(startPoint.x, startPoint.y, startPoint.x, startPoint.y);
        rect.union(endPoint.x, endPoint.y);
    }

    /**
     * Tap UP or Move...对原来的Rect进行协议限制的检查，合法才执行操作
     *
     * @param rect     need to translate rect.
     * @param left     rect left.
     * @param top      rect top.
     * @param right    rect right.
     * @param bottom   rect bottom.
     * @param zoomRate view zoom level, used to scale the minimum allowed size.
     */
    private static void checkAndTranslateRectF(RectF rect, float left, float top, float right,
                                               float bottom, float zoomRate) {
        // With keepAspectRatio false the mode is never read.
        checkAndTranslateRectF(rect, left, top, right, bottom, zoomRate, null, false);
    }

    /**
     * The four values are deltas added to the matching edges, not coordinates. The rect changes
     * only when the resulting rect passes the size check at the end; a rejected change leaves it
     * fully untouched rather than clamped.
     */
    private static void checkAndTranslateRectF(RectF rect, float left, float top, float right,
                                               float bottom, float zoomRate, DragMode mode, boolean keepAspectRatio) {
        if (keepAspectRatio) {
            final float width = rect.width();
            // A zero width or height would make the ratio division undefined, so a degenerate rect
            // is left unchanged.
            if (width == 0) {
                return;
            }

            final float height = rect.height();
            if (height == 0) {
                return;
            }

            final float physicalRatio = width / height;
            // dw and dh are the changes in width and height the deltas would cause; when both are
            // zero there is nothing to resize.
            final float dw = right - left;
            final float dh = bottom - top;
            if (dw == 0) {
                if (dh == 0) {
                    return;
                }
                // Only the height changes, so a matching width change is derived on the side being
                // dragged. Example: ratio 2 and dh 10 on RIGHT_BOTTOM give right = 20.
                switch (mode) {
                    case LEFT_TOP:
                    case LEFT_BOTTOM:
                        left = -dh * physicalRatio;
                        right = 0;
                        break;
                    case RIGHT_TOP:
                    case RIGHT_BOTTOM:
                        right = dh * physicalRatio;
                        left = 0;
                        break;
                }
            } else if (dh == 0) {
                // Only the width changes, so the height change is put on the dragged edge. For the
                // top modes, top gets the sign of dw here. The deltaRatio step below then gives
                // ratio -1 and flips it, so the height grows with the width: LEFT_TOP with left
                // -20 at ratio 2 ends with top -10.
                switch (mode) {
                    case LEFT_TOP:
                    case RIGHT_TOP:
                        bottom = 0;
                        top = dw / physicalRatio;
                        break;
                    case LEFT_BOTTOM:
                    case RIGHT_BOTTOM:
                        top = 0;
                        bottom = dw / physicalRatio;
                        break;
                }
            }

            // Whichever of width or height changed relatively more is kept, and the other pair is
            // scaled to match physicalRatio. If dw and dh differ in sign, the ratio is negative
            // and flips the scaled pair. Example: ratio 2 with right 10 and bottom 20 gives
            // deltaRatio 0.5, so ratio 4 turns right into 40 and the rect grows by 40x20.
            final float deltaRatio = (right - left) / (bottom - top);
            if (Math.abs(deltaRatio) < Math.abs(physicalRatio)) {
                final float ratio = (physicalRatio / deltaRatio);
                left = left * ratio;
                right = right * ratio;
            } else {
                final float ratio = (physicalRatio / deltaRatio);
                bottom = bottom / ratio;
                top = top / ratio;
            }
        }

        final RectF reRect = new RectF(rect.left + left, rect.top + top, rect.right + right, rect.bottom + bottom);
        // The minimum size is 10 page-view units divided by zoom, e.g. 5 at zoom 2. A change is
        // accepted if both sides stay above it, or if it shrinks neither dimension. Moves (dw = dh
        // = 0) and growth therefore always apply, even to a rect already below the minimum.
        final float minDiameter = 10.0f / zoomRate;
        if ((reRect.width() > minDiameter && reRect.height() > minDiameter)
                || (right - left >= 0 && bottom - top >= 0)) {
            rect.set(reRect);
        }
    }

    /**
     * 判断当前焦点在annotation的哪个控制点，并返回该点的模式.
     *
     * @param x             touch down x.
     * @param y             touch down y.
     * @param rectLeftTop     left-top node rect.
     * @param rectRightTop    right-top node rect.
     * @param rectLeftBottom  left-bottom node rect.
     * @param rectRightBottom right-bottom node rect.
     * @return touchOnNode, left-top or right-top and so on.
     */
    public static DragMode touchOnNode(float x, float y, RectF rectLeftTop,
                                       RectF rectRightTop, RectF rectLeftBottom,
                                       RectF rectRightBottom) {
        // Handles are tested in this order, so where they overlap the earlier one wins. A point on
        // no handle, even outside the annotation, is reported as TAP_RECT, which
        // translateAnnotation treats as a move.
        if (rectLeftTop.contains(x, y)) {
            return DragMode.LEFT_TOP;
        }
        if (rectRightTop.contains(x, y)) {
            return DragMode.RIGHT_TOP;
        }
        if (rectLeftBottom.contains(x, y)) {
            return DragMode.LEFT_BOTTOM;
        }
        if (rectRightBottom.contains(x, y)) {
            return DragMode.RIGHT_BOTTOM;
        }
        return DragMode.TAP_RECT;
    }

    /**
     * 判断当前焦点在line annotation的哪个控制点，并返回对应的模式.
     *
     * @param x        touch down x.
     * @param y        touch down y.
     * @param rectT    start point rect.
     * @param rectE    end point rect.
     * @return touchOnNode, start-node or end-node.
     */
    public static DragMode touchLineOnNode(float x, float y, RectF rectT, RectF rectE) {
        // The start handle is tested first, so it wins where the two handle rects overlap.
        if (rectT.contains(x, y)) {
            return DragMode.START_NODE;
        }
        if (rectE.contains(x, y)) {
            return DragMode.END_NODE;
        }
        return DragMode.TAP_RECT;
    }

    /**
     * 判断当前焦点在freetext annotation的哪个控制点，并返回对应的模式.
     *
     * @param x            touch down x.
     * @param y            touch down y.
     * @param rectLeft     left point rect.
     * @param rectRight    right point rect.
     * @param rectTop      top point rect.
     * @param rectBottom   bottom point rect.
     * @return touchOnNode, MODE.
     */
    public static DragMode touchFreetextOnNode(float x, float y, RectF rectLeft, RectF rectRight, RectF rectTop,
                                               RectF rectBottom) {
        // Tested left, right, top, bottom; the first hit wins, and a miss means TAP_RECT.
        if (rectLeft.contains(x, y)) {
            return DragMode.LEFT_CENTER_NODE;
        }
        if (rectRight.contains(x, y)) {
            return DragMode.RIGHT_CENTER_NODE;
        }
        if (rectTop.contains(x, y)) {
            return DragMode.TOP_CENTER_NODE;
        }
        if (rectBottom.contains(x, y)) {
            return DragMode.BOTTOM_CENTER_NODE;
        }
        return DragMode.TAP_RECT;
    }

    /**
     * Which part of an annotation a touch grabbed. The corners serve rectangle types, START_NODE
     * and END_NODE serve lines, and the CENTER_NODE values serve free-text edges. TAP_RECT moves
     * the whole annotation.
     */
    public enum DragMode {
        LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM,
        START_NODE, END_NODE, LEFT_CENTER_NODE,
        RIGHT_CENTER_NODE, TOP_CENTER_NODE, BOTTOM_CENTER_NODE, TAP_RECT
    }


}
