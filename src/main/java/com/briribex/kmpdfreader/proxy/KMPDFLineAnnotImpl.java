/*
 * Renders a PDF line annotation on a reader page and lets the user move it or drag either end.
 * onAnnotAttrChange copies the geometry and style from the annotation into view-space fields.
 * onDraw scales those fields, rotates the canvas so the line lies along the x axis, and draws the
 * stroke and its two ending shapes. When the line is focused, onDraw also places two drag nodes
 * beyond the ends. onTouchEvent hit-tests those nodes, moves the points as the finger moves, and
 * on release queues a background job that writes the new rect and points back to the page.
 */
package com.briribex.kmpdfreader.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMBorderStyle;
import com.briribex.kmpdfkit.annotation.KMPDFLineAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMScreenUtils;
import com.briribex.kmpdfreader.utils.KMWorker;

/**
 *  LINETYPE_ARROW -> PDF线段结束端点样式：开放箭头
 *  LINETYPE_CLOSEDARROW -> PDF线段结束端点样式：闭合箭头
 *  LINETYPE_SQUARE -> PDF线段结束端点样式：方块
 *  LINETYPE_CIRCLE -> PDF线段结束端点样式：圆形
 *  LINETYPE_DIAMOND -> PDF线段结束端点样式：菱形
 *  LINETYPE_BUTT -> PDF线段结束端点样式：直角
 *  LINETYPE_ROPENARROW -> PDF线段结束端点样式：反向开放箭头
 *  LINETYPE_RCLOSEDARROW   -> PDF线段结束端点样式：反向闭合箭头
 *  LINETYPE_SLASH  -> PDF线段结束端点样式：斜线
 */
public class KMPDFLineAnnotImpl extends KMAnnotImpl<KMPDFLineAnnotation> {
    public static boolean enableZoomShowMagnifier = false;   // 缩放点时是否显示放大镜
    public static boolean enableDragShowMagnifier;   // 拖动时是否显示放大镜
    /**
     * The annotation passed to onInit; every read and write of PDF data goes through it.
     */
    private KMPDFLineAnnotation kmpdfLineAnnotation;
    private Paint linePaint = new Paint();
    private Paint endingFillPaint = new Paint();
    /**
     * Copies of startPoint and endPoint multiplied by the current draw scale, rebuilt on every
     * onDraw.
     */
    private PointF start = new PointF();
    private PointF end = new PointF();
    /**
     * Line ends in unzoomed view coordinates, taken from the page in onAnnotAttrChange and moved
     * directly while dragging.
     */
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();
    /**
     * Reused every frame to rotate the canvas about the start point, so each ending can be drawn
     * as if the line were horizontal.
     */
    private Matrix matrix = new Matrix();
    private float lineWidth;
    /**
     * Stroke width in canvas pixels (lineWidth × scale); all ending sizes are multiples of it.
     */
    private float drawLineWidth;
    private KMPDFLineAnnotation.LineType headLineType;
    private KMPDFLineAnnotation.LineType tailLineType;
    private KMBorderStyle borderStyle;
    private KMWorker.Job<Boolean> updateAnnotAttrTask;

    /**
     * How far the head and tail ending shapes reach beyond the line ends, set by checkDrawOffset
     * and used to push the drag nodes outward.
     */
    float increasedSize_head = 0.0f;
    float increasedSize_tail = 0.0f;
    /**
     * How far the stroke is shortened at each end so it does not run through an ending; only the
     * closed arrow sets a non-zero value.
     */
    float lineOffset_head = 0.0f;
    float lineOffset_tail = 0.0f;
    /**
     * Float value of pi, used to turn degrees into radians for every ending's sine and cosine.
     */
    float M_PI = 3.1415927f;


    /**
     * setting annot line node attribute
     **/
    private Paint framePaint;
    private float frameLineWidth;
    private float oldRawX;          // save draging last time rawx
    private float oldRawY;          // save draging last time rawy
    private float TOUCHBOUNDS;      // touch bounds height pixel size when users drag box amount head left & tail right
    private float RADIUS;           // start point、end point circle radius size
    private int frameColor = Color.parseColor("#48B7F7");
    private Paint nodePaint;
    // tap traget node for modify attribute
    private AnnotationDragHelper.DragMode dragMode;
    /**
     * Square touch targets around the two drag nodes, in scaled canvas coordinates, rebuilt by
     * drawDragArea.
     */
    private RectF start_node = new RectF();
    private RectF end_node = new RectF();
    private PointF focusedDrawStartPoint = new PointF();
    private PointF focusedDrawEndPoint = new PointF();
    private PointF startNodePoint = new PointF();
    private PointF endNodePoint = new PointF();
    /**
     * Union of the two node rects; ACTION_DOWN only starts a drag when the touch falls inside it.
     */
    private RectF focusedAnnotationDrawArea = new RectF();


    /**
     * line path
     **/
    private Path path = new Path();

    @Override
    public void onInit(ReaderView view, PageView pageView, KMPDFPage kmpdfPage, KMPDFLineAnnotation annot) {
        super.onInit(view, pageView, kmpdfPage, annot);

        this.kmpdfLineAnnotation = annot;

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        endingFillPaint.setStyle(Paint.Style.FILL);
        endingFillPaint.setAntiAlias(true);
        // Sizes are converted from dp so the frame, node hit area and node dots look the same on
        // any screen density.
        frameLineWidth = KMScreenUtils.dp2px(view.getContext(), 1);

        TOUCHBOUNDS = KMScreenUtils.dp2px(view.getContext(), 20);
        RADIUS = KMScreenUtils.dp2px(view.getContext(), 4);
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // 10 pixels on and 8 pixels off, giving the dashed guide from each line end to its node.
        framePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }


    @Override
    public KMPDFLineAnnotation onGetAnnotation() {
        return kmpdfLineAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        // Without the page and both views, nothing can be converted, so the cached geometry is
        // left as it was.
        if (kmpdfPage == null || readerView == null || pageView == null) {   // jump out when attribute is null
            return;
        }
        int pageNum = pageView.getPageNum();
        // The unzoomed page size is the reference for converting between page space and view
        // space; the zoom is applied later in onDraw.
        RectF pageSize = readerView.getPageNoZoomSize(pageNum);
        if (pageSize.isEmpty()) {
            return;
        }

        area.set(kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), kmpdfLineAnnotation.getRect()));

        // calculate line points
        PointF[] linePoints = kmpdfLineAnnotation.getLinePoints();
        // Points are read only when there are exactly two; a null entry keeps that end's previous
        // position.
        if (linePoints != null && linePoints.length == 2) {
            if (linePoints[0] != null) {
                PointF convertStartPoint = kmpdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), linePoints[0]);
                startPoint.set(convertStartPoint);
            }
            if (linePoints[1] != null) {
                PointF convertEndPoint = kmpdfPage.convertPointFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), linePoints[1]);
                endPoint.set(convertEndPoint);
            }
        }

        // calculate line width
        lineWidth = kmpdfLineAnnotation.getLineWidth();


        headLineType = kmpdfLineAnnotation.getLineHeadType();
        tailLineType = kmpdfLineAnnotation.getLineTailType();

        linePaint.setColor(kmpdfLineAnnotation.getLineColor());
        linePaint.setAlpha(kmpdfLineAnnotation.getLineAlpha());

        int fillColor = kmpdfLineAnnotation.getFillColor();
        // A transparent fill sets alpha to 0, so the ending shapes still call the fill draw but it
        // paints nothing.
        if (fillColor != Color.TRANSPARENT) {
            endingFillPaint.setColor(fillColor);
            endingFillPaint.setAlpha(kmpdfLineAnnotation.getFillAlpha());
        } else {
            endingFillPaint.setAlpha(0);
        }
        borderStyle = kmpdfLineAnnotation.getBorderStyle();
        if (borderStyle != null) {
            switch (borderStyle.getStyle()) {
                case Border_Solid:
                    linePaint.setPathEffect(null);
                    break;
                case Border_Dashed:
                    float[] dashArr = borderStyle.getDashArr();
                    // A dash effect needs an even, non-empty array of on/off lengths; any other
                    // array falls back to a solid stroke.
                    if (dashArr.length > 0 && dashArr.length % 2 == 0) {
                        linePaint.setPathEffect(new DashPathEffect(dashArr, 0));
                    } else {
                        linePaint.setPathEffect(null);
                    }
                    break;
                // Other border styles keep whatever path effect the paint already had.
                default:
                    break;
            }
            // When a border style exists, its width replaces the width read from getLineWidth.
            lineWidth = borderStyle.getBorderWidth();
        }
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // A tap inside the area focuses the line and opens its menu; a tap elsewhere drops focus.
        // The return value is the focus state after the tap.
        if (area != null && area.contains(x, y)) {   // touch point is in draw area
            // If the annotation may not take focus, the tap is not consumed and focus is left
            // unchanged.
            if (!checkFocusable()) {
                return false;
            }
            setFocused(true);
            showContextMenu(readerView, pageView, area);
            return isFocused();
        } else {
            setFocused(false);
            return isFocused();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw finger movement is divided by this zoom factor so points stored in unzoomed view
        // space move by the right amount.
        float scale = 1.0f;
        if (pageView != null) {
            scale = pageView.getScaleValue();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touching a node area enters the dragging mode.

                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    // The helper decides whether the touch hit the start node, the end node or
                    // neither; TAP_RECT is the case that moves the whole line.
                    dragMode = AnnotationDragHelper.touchLineOnNode(event.getX(), event.getY(), start_node, end_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    dismissContextMenu(readerView);        // dragging annotation hide context menu

                    if (readerView != null) {
                        // A save job still queued from the previous drag is dropped, so it cannot
                        // write stale points during this drag.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }

                    // Dragging one end shows the magnifier when enableZoomShowMagnifier is set;
                    // moving the whole line shows it when enableDragShowMagnifier is set.
                    if ((dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier)
                            || (dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                    return true;
                }
                // A down event outside the nodes falls through to return false, so other handlers
                // can take the gesture.
                break;
            case MotionEvent.ACTION_MOVE:
                // move the line or one of its ends, then widen the area by the line width
                float dx = (event.getRawX() - oldRawX) / scale;
                float dy = (event.getRawY() - oldRawY) / scale;
                AnnotationDragHelper.translateLineAnnotation(kmpdfLineAnnotation, area, startPoint, endPoint, dragMode, dx, dy);
                // Pads the area by twice the line width on every side, so the stroke and its
                // endings stay within the area after the move.
                area.left -= lineWidth * 2;
                area.top -= lineWidth * 2;
                area.right += lineWidth * 2;
                area.bottom += lineWidth * 2;
                // The last raw position is stored after each move, so the next delta measures only
                // new movement.
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                if ((dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier)
                        || (dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                // When the dragging ends, update the annotation attribute.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                dismissMagnifierWindow();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
                return true;
            default:
                return true;
        }
        return false;
    }

    private void updateAnnotAttr() {

        if (readerView != null) {
            readerView.cancelJob(updateAnnotAttrTask);
            // The points are copied here because the background job runs later, and a new drag
            // would otherwise change them mid-write.
            final PointF dragStart = new PointF(startPoint.x, startPoint.y);
            final PointF dragEnd = new PointF(endPoint.x, endPoint.y);

            updateAnnotAttrTask = new UpdateAnnotAttrJob() {
                @Override
                public Boolean doInBackground() {

                    // Page, views and annotation may become invalid before the job runs; then it
                    // returns false and writes nothing.
                    if (readerView == null || pageView == null || kmpdfPage == null || !kmpdfPage.isValid()
                            || dragArea == null || dragArea.isEmpty() || kmpdfLineAnnotation == null || !kmpdfLineAnnotation.isValid()) {
                        return false;
                    }
                    int pageNum = pageView.getPageNum();
                    RectF pageSize = readerView.getPageNoZoomSize(pageNum);
                    if (pageSize.isEmpty()) {
                        return false;
                    }


                    RectF rect = new RectF(dragArea);
                    // View-space rect and points are converted back to page space with the same
                    // crop mode and unzoomed size used when they were read.
                    rect.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), rect));
                    PointF startP = kmpdfPage.convertPointToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), dragStart);
                    PointF endP = kmpdfPage.convertPointToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), dragEnd);

                    // The && chain stops at the first false step: points are not set if setRect
                    // fails, and the appearance is not rebuilt if either setter fails.
                    if (kmpdfLineAnnotation.setRect(rect)
                            && kmpdfLineAnnotation.setLinePoints(startP, endP)
                            && kmpdfLineAnnotation.updateAp()) {
                        return true;
                    }
                    return false;
                }
            };

            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // The assignment keeps drawLineWidth in step with this frame's scale; checkDrawOffset and
        // every ending read it.
        linePaint.setStrokeWidth(drawLineWidth = (lineWidth * scale));

        KMMathUtils.scalePointF(startPoint, start, scale);
        KMMathUtils.scalePointF(endPoint, end, scale);

        float h_vector, v_vector, angle;
        h_vector = end.x - start.x;
        v_vector = end.y - start.y;
        // Despite its name, angle holds the line's length; it is the distance from start to end.
        angle = (float) Math.sqrt((h_vector) * (h_vector) + (v_vector) * (v_vector));
        float sinX, cosX;
        // Sine and cosine of the line's direction, taken from the vector divided by its length.
        sinX = (end.y - start.y) / angle;
        cosX = (end.x - start.x) / angle;
        // Rotation about the start point: maps (x, y) to (cosX·(x−sx) − sinX·(y−sy) + sx,
        // sinX·(x−sx) + cosX·(y−sy) + sy). Example: start (0,0), end (0,10) gives cos 0, sin 1,
        // and the point (10,0) maps to (0,10), the real end.
        float matrixValues[] = {cosX,
                -sinX,
                start.x - start.x * cosX + start.y * sinX,
                sinX,
                cosX,
                start.y - start.x * sinX - start.y * cosX,
                0,
                0,
                1
        };
        matrix.setValues(matrixValues);

        // 四种线型演算：首先计算出线型所占的大小，头尾现在要空出来
        // 截断
        checkDrawOffset(headLineType, true);    // 首端
        checkDrawOffset(tailLineType, false);   // 末端

        // Nodes are drawn outside the rotated canvas, in plain scaled coordinates, so they match
        // the rects that ACTION_DOWN hit-tests.
        if (isFocused()) {
            drawDragArea(canvas, scale);
        }

        canvas.save();
        canvas.concat(matrix);

        path.reset();
        // In the rotated frame the line runs from start.x to start.x + length on the row start.y,
        // trimmed by each end's offset.
        path.moveTo(start.x + lineOffset_head, start.y);
        path.lineTo(start.x + angle - lineOffset_tail, start.y);
        canvas.drawPath(path, linePaint);

        // The head ending sits at the start point and the tail ending at the far end of the same
        // horizontal segment.
        drawEnding(canvas, headLineType, true, start.x, start.y);
        drawEnding(canvas, tailLineType, false, start.x + angle, start.y);

        canvas.restore();

    }

    /**
     * compute the space taken by a line ending and the line offset it needs
     *
     * @param lineType
     * @param isHead
     */
    private void checkDrawOffset(KMPDFLineAnnotation.LineType lineType, boolean isHead) {
        // Every branch works in multiples of drawLineWidth (w). Types not listed keep both values
        // at 0, so the nodes sit just touchBounds/2 past the ends.
        float increase_size = 0.0f;
        float offset = 0.0f;
        switch (lineType) {
            case LINETYPE_ARROW:
                // The half angle is 30°, so with w = 2: 3·2·sin30° + 1·cos30° ≈ 3 + 0.87 = 3.87
                // pixels.
                increase_size = 3 * drawLineWidth * (float) Math.sin(60 * M_PI / 2 / 180) + drawLineWidth / 2 * (float) Math.cos(60 * M_PI / 2 / 180);
                break;
            case LINETYPE_SLASH:
                increase_size = 3 * drawLineWidth;
                break;
            case LINETYPE_SQUARE:
                // Half-diagonal of the 3w square, widened by half the stroke: √2 · 2w.
                increase_size = (float) Math.sqrt(2 * (3 * drawLineWidth / 2 + drawLineWidth / 2) * (3 * drawLineWidth / 2 + drawLineWidth / 2));
                break;
            case LINETYPE_CIRCLE:
                increase_size = 3 * drawLineWidth / 2 + drawLineWidth / 2;
                break;

            case LINETYPE_BUTT:
                increase_size = 3 * drawLineWidth / 2;
                break;

            case LINETYPE_DIAMOND:
                // The half angle is 45°, so sin and cos are equal, and the reach is 4w·0.707 ≈
                // 2.83w.
                increase_size = (3 * drawLineWidth + drawLineWidth) * (float) Math.max(Math.sin(90 * M_PI / 2 / 180), Math.cos(90 * M_PI / 2 / 180));
                break;

            case LINETYPE_CLOSEDARROW:
                increase_size = drawLineWidth / 2 * (float) Math.sin(60 * M_PI / 2 / 180) / (float) Math.cos(60 * M_PI / 2 / 180)
                        + drawLineWidth / 2 / (float) Math.cos(60 * M_PI / 2 / 180)
                        + 3 * drawLineWidth * (float) Math.sin(60 * M_PI / 2 / 180);
                // Moves the line's end to the arrow's base plus half a stroke. With w = 2: 1 +
                // 6·cos30° ≈ 6.2 pixels, which is where the triangle's base lies (5.2) plus one
                // pixel.
                offset = drawLineWidth / 2 + 3 * drawLineWidth * (float) Math.cos(60 * M_PI / 2 / 180);
                break;

            case LINETYPE_ROPENARROW:
                increase_size = (float) Math.sqrt(3 * drawLineWidth * (3 * drawLineWidth) + drawLineWidth * drawLineWidth / 4);
                break;
            case LINETYPE_RCLOSEDARROW:
                // A is the distance along the line from the tip to the base of the reversed arrow,
                // stroke included.
                float A = 3 * drawLineWidth * (float) Math.cos(60 * M_PI / 2 / 180) + drawLineWidth / 2;    // 底边
                float B = (A + drawLineWidth / (2 * (float) Math.sin(60 * M_PI / 2 / 180))) * ((float) Math.tan(60 * M_PI / 2 / 180));
                increase_size = (float) Math.sqrt(A * A + B * B);
                break;

            default:
                break;
        }
        // Head and tail keep separate values because each end can use a different ending type.
        if (isHead) {
            this.increasedSize_head = increase_size;
            this.lineOffset_head = offset;
        } else {
            this.increasedSize_tail = increase_size;
            this.lineOffset_tail = offset;
        }
    }

    /**
     * draw annotation focus drawing area
     *
     * @param canvas 画布
     * @param scale  放大比例
     */
    protected void drawDragArea(Canvas canvas, float scale) {
        KMMathUtils.scalePointF(startPoint, focusedDrawStartPoint, scale);    // draw target start point
        KMMathUtils.scalePointF(endPoint, focusedDrawEndPoint, scale);        // draw target end point
        // Distance in scaled pixels; the line's direction unit vector comes from dividing by it.
        float length = (float) KMMathUtils.distancePoint2Point(focusedDrawStartPoint, focusedDrawEndPoint);
        // base point to end point in x axis
        float cosValue = (focusedDrawEndPoint.x - focusedDrawStartPoint.x) / length;
        // base point to end point in y axis
        float sinValue = (focusedDrawEndPoint.y - focusedDrawStartPoint.y) / length;

        float touchBounds = TOUCHBOUNDS;
        // Each node sits half a touch target past the end plus the ending's reach. With
        // TOUCHBOUNDS = 40 px and a head reach of 3.87, the start node lies 23.87 px before the
        // start point along the line.
        float startAddValue = touchBounds / 2 + increasedSize_head;
        float endAddValue = touchBounds / 2 + increasedSize_tail;
        startNodePoint.x = focusedDrawStartPoint.x - startAddValue * cosValue;
        startNodePoint.y = focusedDrawStartPoint.y - startAddValue * sinValue;
        // end node lies beyond the end point along the line direction
        endNodePoint.x = focusedDrawEndPoint.x + endAddValue * cosValue;
        endNodePoint.y = focusedDrawEndPoint.y + endAddValue * sinValue;

        // Each node's hit rect is a TOUCHBOUNDS square centred on the node, which is larger than
        // the drawn dot of radius RADIUS.
        start_node.set(startNodePoint.x - TOUCHBOUNDS / 2, startNodePoint.y - TOUCHBOUNDS / 2, startNodePoint.x + TOUCHBOUNDS / 2, startNodePoint.y + TOUCHBOUNDS / 2);
        end_node.set(endNodePoint.x - TOUCHBOUNDS / 2, endNodePoint.y - TOUCHBOUNDS / 2, endNodePoint.x + TOUCHBOUNDS / 2, endNodePoint.y + TOUCHBOUNDS / 2);
        focusedAnnotationDrawArea.set(start_node);
        focusedAnnotationDrawArea.union(end_node);
        // draw dashed lines to the nodes
        canvas.drawLine(startNodePoint.x, startNodePoint.y, focusedDrawStartPoint.x, focusedDrawStartPoint.y, framePaint);
        canvas.drawLine(endNodePoint.x, endNodePoint.y, focusedDrawEndPoint.x, focusedDrawEndPoint.y, framePaint);
        // rect node
        canvas.drawCircle(startNodePoint.x, startNodePoint.y, RADIUS, nodePaint);
        canvas.drawCircle(endNodePoint.x, endNodePoint.y, RADIUS, nodePaint);
    }

    /**
     * Coordinates are in the rotated frame, where the line runs along +x; each style draws around
     * (x, y) with no further rotation.
     */
    private void drawEnding(Canvas canvas, KMPDFLineAnnotation.LineType lineType, boolean isHead, float x, float y) {
        switch (lineType) {
            case LINETYPE_ARROW:
                drawEndStyle_OpenArrow(canvas, isHead, x, y);
                break;
            case LINETYPE_CLOSEDARROW:
                drawEndStyle_ClosedArrow(canvas, isHead, x, y);
                break;
            case LINETYPE_SQUARE:
                drawEndStyle_Square(canvas, isHead, x, y);
                break;
            case LINETYPE_CIRCLE:
                drawEndStyle_Circle(canvas, isHead, x, y);
                break;
            case LINETYPE_DIAMOND:
                drawEndStyle_Diamond(canvas, isHead, x, y);
                break;
            case LINETYPE_BUTT:
                drawEndStyle_Butt(canvas, isHead, x, y);
                break;
            case LINETYPE_ROPENARROW:
                drawEndStyle_ROpenArrow(canvas, isHead, x, y);
                break;
            case LINETYPE_RCLOSEDARROW:
                drawEndStyle_RClosedArrow(canvas, isHead, x, y);
                break;
            case LINETYPE_SLASH:
                drawEndStyle_Slash(canvas, isHead, x, y);
                break;
            default:
                break;
        }
    }

    // LINETYPE_ARROW:
    private void drawEndStyle_OpenArrow(Canvas canvas, boolean isHead, float x, float y) {
        // Each wing is 3w long and sits 30° off the line; the head wings point toward +x, back
        // along the line, so the tip faces outward.
        float length = 3 * drawLineWidth;
        float angle = 60;
        float sinTheta = (float) Math.sin(M_PI * angle / 2 / 180);
        float cosTheta = (float) Math.cos(M_PI * angle / 2 / 180);
        path.reset();
        if (isHead) {
            // 画在最左端
            path.moveTo(x + length * cosTheta, y + length * sinTheta);
            path.lineTo(x, y);
            path.lineTo(x + length * cosTheta, y - length * sinTheta);
        } else {
            // The tail mirrors the head along x, so its tip also faces away from the line.
            path.moveTo(x - length * cosTheta, y + length * sinTheta);
            path.lineTo(x, y);
            path.lineTo(x - length * cosTheta, y - length * sinTheta);
        }
        canvas.drawPath(path, linePaint);
    }

    // LINETYPE_CLOSEDARROW:
    private void drawEndStyle_ClosedArrow(Canvas canvas, boolean isHead, float x, float y) {
        float length = 3 * drawLineWidth;
        float angle = 60;
        float sinTheta = (float) Math.sin(M_PI * angle / 2 / 180);
        float cosTheta = (float) Math.cos(M_PI * angle / 2 / 180);
        path.reset();
        if (isHead) {
            // 画在最左端
            path.moveTo(x + length * cosTheta, y + length * sinTheta);
            path.lineTo(x, y);
            path.lineTo(x + length * cosTheta, y - length * sinTheta);
        } else {
            path.moveTo(x - length * cosTheta, y + length * sinTheta);
            path.lineTo(x, y);
            path.lineTo(x - length * cosTheta, y - length * sinTheta);
        }
        // Closing the path turns the two wings into a triangle; the stroke is drawn first and the
        // fill on top, so the fill covers the inner half of the stroke.
        path.close();
        canvas.drawPath(path, linePaint);
        canvas.drawPath(path, endingFillPaint);
    }

    // LINETYPE_SQUARE:
    private void drawEndStyle_Square(Canvas canvas, boolean isHead, float x, float y) {
        float length = 3 * drawLineWidth;
        // Side 3w centred on the end point; the circle below uses radius 1.5w the same way.
        float squareSize = length / 2;
        canvas.drawRect(x - squareSize, y - squareSize, x + squareSize, y + squareSize, linePaint);
        canvas.drawRect(x - squareSize, y - squareSize, x + squareSize, y + squareSize, endingFillPaint);
    }

    // LINETYPE_CIRCLE:
    private void drawEndStyle_Circle(Canvas canvas, boolean isHead, float x, float y) {
        float length = 3 * drawLineWidth;
        float circleSize = length / 2;
        canvas.drawCircle(x, y, circleSize, linePaint);
        canvas.drawCircle(x, y, circleSize, endingFillPaint);
    }

    // LINETYPE_DIAMOND:
    private void drawEndStyle_Diamond(Canvas canvas, boolean isHead, float x, float y) {
        float length = 3 * drawLineWidth;
        float diamondAngle = 90;
        float sin = (float) Math.sin(M_PI * diamondAngle / 2 / 180);
        float cos = (float) Math.cos(M_PI * diamondAngle / 2 / 180);
        path.reset();
        // Both half angles are 45°, so the four corners lie 3w·0.707 from the centre, on and
        // across the line.
        path.moveTo(x - length * cos, y);
        path.lineTo(x, y + length * sin);
        path.lineTo(x + length * cos, y);
        path.lineTo(x, y - length * sin);
        path.close();
        canvas.drawPath(path, linePaint);
        canvas.drawPath(path, endingFillPaint);
    }

    // LINETYPE_BUTT
    private void drawEndStyle_Butt(Canvas canvas, boolean isHead, float x, float y) {
        float length = 3 * drawLineWidth;
        path.reset();
        // A bar 3w long, at right angles to the line and centred on its end.
        path.moveTo(x, y + length / 2);
        path.lineTo(x, y - length / 2);
        canvas.drawPath(path, linePaint);
    }

    // LINETYPE_ROPENARROW
    private void drawEndStyle_ROpenArrow(Canvas canvas, boolean isHead, float x, float y) {
        float length = 3 * drawLineWidth;
        float angle = 60;
        float sinTheta = (float) Math.sin(M_PI * angle / 2 / 180);
        float cosTheta = (float) Math.cos(M_PI * angle / 2 / 180);
        path.reset();
        if (isHead) {
            // 画在最左端
            path.moveTo(x - length * cosTheta, y + length * sinTheta);
            path.lineTo(x, y);
            path.lineTo(x - length * cosTheta, y - length * sinTheta);
        } else {
            path.moveTo(x + length * cosTheta, y + length * sinTheta);
            path.lineTo(x, y);
            path.lineTo(x + length * cosTheta, y - length * sinTheta);
        }
        canvas.drawPath(path, linePaint);
    }

    // LINETYPE_RCLOSEDARROW
    private void drawEndStyle_RClosedArrow(Canvas canvas, boolean isHead, float x, float y) {
        float length = 3 * drawLineWidth;
        float angle = 60;
        float sinTheta = (float) Math.sin(M_PI * angle / 2 / 180);
        float cosTheta = (float) Math.cos(M_PI * angle / 2 / 180);
        path.reset();
        // Same wing geometry as the reversed open arrow, closed into a triangle and then filled.
        if (isHead) {
            // 画在最左端
            path.moveTo(x - length * cosTheta, y + length * sinTheta);
            path.lineTo(x, y);
            path.lineTo(x - length * cosTheta, y - length * sinTheta);
        } else {
            path.moveTo(x + length * cosTheta, y + length * sinTheta);
            path.lineTo(x, y);
            path.lineTo(x + length * cosTheta, y - length * sinTheta);
        }
        path.close();
        canvas.drawPath(path, linePaint);
        canvas.drawPath(path, endingFillPaint);
    }

    // LINETYPE_SLASH
    private void drawEndStyle_Slash(Canvas canvas, boolean isHead, float x, float y) {
        float length = 3 * drawLineWidth;
        float angle = 60;
        // Here the angle is not halved, so the slash is tilted a full 60° from the line.
        float sinTheta = (float) Math.sin(M_PI * angle / 180);
        float cosTheta = (float) Math.cos(M_PI * angle / 180);
        path.reset();
        // One segment 6w long, centred on the end point, running from +3w to −3w along the tilted
        // direction.
        path.moveTo(x + length * cosTheta, y + length * sinTheta);
        path.lineTo(x - length * cosTheta, y - length * sinTheta);
        canvas.drawPath(path, linePaint);
    }
}
