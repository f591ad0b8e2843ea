/*
 * Collects freehand ink strokes drawn on one PDF page view, shows them, and turns them into an ink
 * annotation on that page. Touch events go to the draw or erase handlers depending on the mode.
 * Each point is stored in unzoomed page-view units by dividing the touch position by the page
 * scale, and onDraw multiplies by the scale again. Each finished gesture pushes a snapshot of the
 * strokes onto doStack, and undo and redo move snapshots between doStack and undoStack. The eraser
 * cuts strokes where they cross a circle around the finger. onInit and setKMPDFPage must both be
 * called before touches are handled, and onSave clears all strokes and history once the annotation
 * is built.
 */
package com.briribex.kmpdfreader.proxy.attach;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFInkAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.attribute.KMInkAttr;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/**
 * 用来画电子笔记的
 */
public class KMInkAnnotAttachHelper implements IAnnotAttachHelper, IInkDrawCallback {
    /**
     * Smallest move, in unzoomed units on either axis, that records a new point. Smaller moves are
     * dropped without updating the last position, so slow drift adds up until it crosses the
     * threshold.
     */
    private static final float TOUCH_TOLERANCE = 1;

    protected KMPDFReaderView readerView;
    protected KMPDFPageView pageView;
    protected KMPDFPage kmpdfPage;

    private Mode mode = Mode.DRAW;

    /**
     * Current strokes, each a list of points in unzoomed units. eraseDraw swaps in a new outer
     * list, so outside code should not keep a reference to this one.
     */
    private ArrayList<ArrayList<PointF>> mDrawing = new ArrayList<ArrayList<PointF>>();

    /**
     * undoStack holds snapshots taken off by undo and waiting for redo. doStack holds one snapshot
     * per finished gesture, and its top is the current state. Each snapshot copies only the outer
     * list, so the stroke lists inside are shared with mDrawing.
     */
    private Stack<ArrayList<ArrayList<PointF>>> undoStack = new Stack<ArrayList<ArrayList<PointF>>>();
    private Stack<ArrayList<ArrayList<PointF>>> doStack = new Stack<ArrayList<ArrayList<PointF>>>();
    /**
     * Last recorded stroke point while drawing, or last eraser center while erasing.
     */
    private float mX, mY;

    protected KMInkAttr inkAttr;
    private Paint pathPaint = new Paint();
    private Paint dotPaint = new Paint();
    /**
     * Reused for every scaled point in onDraw, so no PointF is created per point.
     */
    private PointF drawTemPoint = new PointF();

    private Path path = new Path();

    @Override
    public void onInit(KMPDFReaderView readerView, KMPDFPageView pageView) {
        // If readerView is null, inkAttr stays null, and onDraw and onSave then do nothing.
        this.readerView = readerView;
        this.pageView = pageView;
        if (this.readerView != null) {
            this.inkAttr = readerView.getReaderAttribute().getAnnotAttribute().getInkAttr();
        }

        // Paths are stroked with round caps. A stroke with a single point is drawn as a filled
        // circle with dotPaint.
        pathPaint.setAntiAlias(true);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);

        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setKMPDFPage(KMPDFPage page) {
        kmpdfPage = page;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false so the event is not consumed until the helper has a reader, a page view
        // and a page.
        if (readerView == null || pageView == null || kmpdfPage == null) {
            return false;
        }

        // Dividing by scale makes the stored points independent of zoom. For example, at scale 2 a
        // touch at (200, 100) is stored as (100, 50).
        float scale = pageView.getScaleValue();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starting a new gesture throws away the redo history.
                undoStack.clear();
                readerView.updateInkOperation(pageView.getPageNum(), this);

                if (mode == Mode.DRAW) {
                    draw_start(event.getX() / scale, event.getY() / scale);
                } else {
                    erase_start(event.getX() / scale, event.getY() / scale);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == Mode.DRAW) {
                    draw_move(event.getX() / scale, event.getY() / scale);
                } else {
                    erase_move(event.getX() / scale, event.getY() / scale);
                }
                // Only moves trigger a redraw. Down and up events do not invalidate the view.
                pageView.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (mode == Mode.DRAW) {
                    draw_up(event.getX() / scale, event.getY() / scale);
                } else {
                    erase_up(event.getX() / scale, event.getY() / scale);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled draw gesture drops its last stroke, then commits whatever strokes remain
                // as an annotation.
                int pathCount = mDrawing.size();
                if (mode == Mode.DRAW && pathCount > 0 && mDrawing.get(pathCount - 1) != null) {
                    mDrawing.remove(pathCount - 1);
                }
                // onSave leaves the strokes in place if any of its checks fail.
                onSave();
                break;

        }

        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Falls back to scale 1 when there is no page view.
        float scale = pageView != null ? pageView.getScaleValue() : 1.0f;
        if (mDrawing != null && inkAttr != null) {
            PointF p;
            // The attributes are read on every draw, so a change to inkAttr shows up on the next
            // redraw. Stroke width is used as given, in screen pixels, and is not multiplied by
            // scale.
            pathPaint.setColor(inkAttr.getColor());
            pathPaint.setAlpha(inkAttr.getAlpha());
            pathPaint.setStrokeWidth(inkAttr.getBorderWidth());
            dotPaint.setColor(inkAttr.getColor());
            dotPaint.setAlpha(inkAttr.getAlpha());
            dotPaint.setStrokeWidth(inkAttr.getBorderWidth() / 2.0f);

            float lastX = 0.0f;
            float lastY = 0.0f;
            // All strokes are rebuilt into one path each frame and drawn once at the end with
            // pathPaint.
            path.reset();
            for (ArrayList<PointF> points : mDrawing) {
                if (points.size() >= 2) {
                    Iterator<PointF> itr = points.iterator();
                    p = itr.next();
                    // Origin
                    KMMathUtils.scalePointF(p, drawTemPoint, scale);
                    lastX = drawTemPoint.x;
                    lastY = drawTemPoint.y;
                    path.moveTo(lastX, lastY);
                    while (itr.hasNext()) {
                        p = itr.next();
                        KMMathUtils.scalePointF(p, drawTemPoint, scale);
                        // Each point acts as a control point, and the curve ends at the midpoint
                        // to the next point, which smooths corners. For example, points
                        // (0,0),(10,0),(10,10) give moveTo(0,0), quadTo(0,0,5,0),
                        // quadTo(10,0,10,5), then lineTo(10,10).
                        path.quadTo(lastX, lastY, (lastX + drawTemPoint.x) / 2, (lastY + drawTemPoint.y) / 2);
                        lastX = drawTemPoint.x;
                        lastY = drawTemPoint.y;
                    }
                    path.lineTo(lastX, lastY);
                } else if (points.size() == 1) {
                    // draw dot
                    p = points.get(0);
                    KMMathUtils.scalePointF(p, drawTemPoint, scale);
                    // The dot radius is half the border width in screen pixels.
                    canvas.drawCircle(drawTemPoint.x, drawTemPoint.y, inkAttr.getBorderWidth() / 2.0f, dotPaint);
                }
            }
            canvas.drawPath(path, pathPaint);
        }
    }

    @Override
    public void onUndo() {
        if (!doStack.empty()) {
            // Worked case: after two strokes, doStack is [[s1],[s1,s2]]. Undo moves [s1,s2] to
            // undoStack and leaves s1 as the current drawing. Undoing the only snapshot leaves the
            // drawing empty.
            ArrayList<ArrayList<PointF>> undoPaths = doStack.pop(); //remove top path one
            undoStack.push(undoPaths);
            mDrawing.clear();
            if (!doStack.empty()) {
                mDrawing.addAll(doStack.peek());
            }
            if (pageView != null) {
                pageView.invalidate();
            }
        }
    }

    @Override
    public void onRedo() {
        if (!undoStack.empty()) {
            // The restored snapshot becomes current again and goes back on top of doStack.
            ArrayList<ArrayList<PointF>> redoPaths = undoStack.pop();
            mDrawing.clear();
            mDrawing.addAll(redoPaths);
            doStack.push(redoPaths);
            if (pageView != null) {
                pageView.invalidate();
            }
        }
    }

    @Override
    public void onClean() {
        // Discards all strokes and history without saving.
        mDrawing.clear();
        undoStack.clear();
        doStack.clear();
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    @Override
    public void onSave() {

        if (readerView == null || pageView == null || kmpdfPage == null || inkAttr == null || mDrawing.isEmpty()) {
            return;
        }
        // The unzoomed page size. Its width and height are passed to every conversion into page
        // space below.
        RectF annotRect = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (annotRect.isEmpty()) {
            return;
        }
        // The annotation is added to the page before any points are converted. If it is null or
        // invalid, the method returns and the strokes are kept.
        KMPDFInkAnnotation annot = (KMPDFInkAnnotation) kmpdfPage.addAnnot(KMPDFAnnotation.Type.INK);
        if (annot == null || !annot.isValid()) {
            return;
        }

        float scale = pageView.getScaleValue();
        annot.setColor(inkAttr.getColor());
        annot.setAlpha(inkAttr.getAlpha());
        // The attribute width is in screen pixels, so dividing by scale gives unzoomed units. For
        // example, width 6 at scale 2 is stored as 3.
        annot.setBorderWidth(inkAttr.getBorderWidth() / scale);

        int pathCount = mDrawing.size();
        PointF[][] paths = new PointF[pathCount][];
        RectF drawRect = null;
        // Builds the bounding box of every point in unzoomed units while converting each point to
        // page space.
        for (int i = 0; i < pathCount; ++i) {
            ArrayList<PointF> drawPath = mDrawing.get(i);
            int pathPointCount = drawPath.size();
            PointF[] path = new PointF[pathPointCount];
            for (int j = 0; j < pathPointCount; ++j) {
                PointF point = drawPath.get(j);
                if (drawRect == null) {
                    drawRect = new RectF(point.x, point.y, point.x, point.y);
                } else {
                    drawRect.union(point.x, point.y);
                }
                path[j] = kmpdfPage.convertPointToPage(readerView.isCropMode(), annotRect.width(), annotRect.height(), point);
            }
            paths[i] = path;
        }
        // A negative inset grows the box by half the border width on each side, so the stroke
        // edges stay inside. For example, width 6 at scale 2 gives a pad of -1.5, and a box from
        // 10 to 20 becomes 8.5 to 21.5.
        float pad = -(inkAttr.getBorderWidth() / scale / 2.0f);
        drawRect.inset(pad, pad);
        // The box is padded first in unzoomed units and only then converted to page space.
        drawRect.set(kmpdfPage.convertRectToPage(readerView.isCropMode(), annotRect.width(), annotRect.height(), drawRect));

        annot.setInkPath(paths);
        annot.setRect(drawRect);
        // Called after the path and rect are set so the appearance is built from them.
        annot.updateAp();
        // The strokes now live in the annotation, so the local strokes and the undo and redo
        // history are cleared.
        mDrawing.clear();
        undoStack.clear();
        doStack.clear();
        pageView.addAnnotation(annot, false);
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
        // The eraser radius becomes the erase width, and the interpolation gap becomes half of it.
        // Without an ERASE switch that has inkAttr, the defaults of gap 10 and radius 20 stay in
        // effect.
        if (this.mode == Mode.ERASE && inkAttr != null) {
            gap = inkAttr.getEraseWidth() / 2.0f;
            this.radius = inkAttr.getEraseWidth();
        }
    }

    @Override
    public void setEffect(Effect effect) {

    }

    /**
     * Each down event appends a new one-point stroke. It is drawn as a dot until a move adds a
     * second point.
     */
    private void draw_start(float x, float y) {
        ArrayList<PointF> path = new ArrayList<PointF>();
        path.add(new PointF(x, y));
        mDrawing.add(path);
        mX = x;
        mY = y;

    }

    private void draw_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        // Points are appended to the last stroke, which is the one draw_start created.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            if (mDrawing != null && mDrawing.size() > 0) {
                mDrawing.get(mDrawing.size() - 1).add(new PointF(x, y));
            }
            mX = x;
            mY = y;
        }
    }

    /**
     * The up position is not recorded. A snapshot of the current strokes is pushed for undo.
     */
    private void draw_up(float x, float y) {
        ArrayList<ArrayList<PointF>> undoArrayList = new ArrayList<ArrayList<PointF>>();
        undoArrayList.addAll(mDrawing);
        doStack.push(undoArrayList);
    }

    /**
     * Only stores the start position. Nothing is erased at the down point itself.
     */
    private void erase_start(float x, float y) {
        mX = x;
        mY = y;

    }

    private double gap = 10;

    private void erase_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // 按 gap 间隔在移动轨迹上插值擦除
            int step = (int) (Math.sqrt(dx * dx + dy * dy) / gap);
            if (step > 0) {
                double x_gap = (x - mX) / step;
                double y_gap = (y - mY) / step;
                for (int i = 0; i < step; i++) {
                    eraseDraw((float) (mX + i * x_gap), (float) (mY + i * y_gap));
                }
            } else {
                eraseDraw(x, y);
            }
            mX = x;
            mY = y;
        }

    }


    /**
     * A snapshot is pushed even when nothing was erased.
     */
    private void erase_up(float x, float y) {
        ArrayList<ArrayList<PointF>> undoArrayList = new ArrayList<ArrayList<PointF>>();
        undoArrayList.addAll(mDrawing);
        doStack.push(undoArrayList);
    }

    // 橡皮擦擦除函数实现

    private float lastDrawX = -1;
    /**
     * Previous point of the stroke being scanned in eraseDraw. A value of -1 means the stroke has
     * no previous point yet.
     */
    private float lastDrawY = -1;
    /**
     * Distances are compared squared and strictly, so a point exactly at the radius counts as
     * outside.
     */
    private float radius = 20; // 橡皮擦的半径
    /**
     * Tolerance for the point-on-segment test: distance to both ends minus the segment length must
     * be under this value.
     */
    private float precision = 0.2f;// 精度值，其实很简单，就是判断一个点有没有在一条直线上，

    /**
     * 以 (x, y) 为圆心擦除笔迹，把与橡皮擦圆相交的线段在交点处切开
     */
    public synchronized void eraseDraw(float x, float y) {

        if (mDrawing == null) {
            return;
        }
        // Collects the surviving pieces of every stroke. A single stroke can split into several
        // pieces.
        ArrayList<ArrayList<PointF>> arrayList = new ArrayList<ArrayList<PointF>>();
        boolean isEreser = false;
        for (int i = 0; i < mDrawing.size(); i++) {
            ArrayList<PointF> myPoint = new ArrayList<PointF>();
            for (int j = 0; j < mDrawing.get(i).size(); j++) {
                // First point of a stroke: it is dropped if inside the circle and starts a piece
                // if outside. Either way it becomes the previous point.
                if (myPoint.size() == 0 && lastDrawX < 0 && lastDrawY < 0) {// 如果myPoint的线段集合是空的,
                    if (isInEraserCenterCircle(x, y, mDrawing.get(i).get(j).x,
                            mDrawing.get(i).get(j).y)) {// 如果点在圆内
                        isEreser = true;
                    } else { // 如果点不在圆内
                        myPoint.add(mDrawing
                                .get(i).get(j));
                    }
                    lastDrawX = mDrawing.get(i).get(j).x;
                    lastDrawY = mDrawing.get(i).get(j).y;
                } else if (myPoint.size() == 0 && lastDrawX > 0 && lastDrawY > 0) {
                    if (!isInEraserCenterCircle(x, y, lastDrawX, lastDrawY)) { // 如果上一次在圆外则跳过
                        continue;
                    }
                    // 上一次在圆里
                    if (isInEraserCenterCircle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y)) {

                        lastDrawX = mDrawing.get(i).get(j).x;
                        lastDrawY = mDrawing.get(i).get(j).y;
                    } else { // 如果这一次是在圆外
                        myPoint.add(getOnePoint_Line_Circle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y, lastDrawX, lastDrawY));
                        myPoint.add(mDrawing.get(i).get(j));
                        lastDrawX = mDrawing.get(i).get(j).x;
                        lastDrawY = mDrawing.get(i).get(j).y;
                    }
                    isEreser = true;
                } // 如果myPoint中已经有线段了， 说明上一个点可能在圆的内部
                else {
                    // The stroke enters the circle, so the open piece is closed at the entry
                    // crossing. Previous point (-30,0) and current point (-10,0) close it at
                    // (-20,0).
                    if (isInEraserCenterCircle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y)) {// 如果这一次在圆里面
                        myPoint.add(getOnePoint_Line_Circle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y, lastDrawX, lastDrawY)); // 写入线段集合的最后一个点(离开圆圈的那个点)
                        arrayList.add(myPoint); // 提交
                        myPoint = new ArrayList<PointF>(); // 清空,准备放入下一条线段(来时路上)
                        lastDrawX = mDrawing.get(i).get(j).x; // 记录上次的点
                        lastDrawY = mDrawing.get(i).get(j).y; // 记录上次的点
                        isEreser = true;
                    } else { // 如果这一次在圆外面
                        // Both ends are outside, but the segment may still pass through the
                        // circle.
                        PointF[] onPointF = getTwoPoint_Line_Circle(x, y, mDrawing.get(i).get(j).x, mDrawing.get(i).get(j).y, lastDrawX, lastDrawY);
                        if (onPointF.length == 0) { // 如果圆外的那一条线段不与圆有交点,则全部记录下来
                            myPoint.add(mDrawing.get(i).get(j)); // 记录当前的点
                            lastDrawX = mDrawing.get(i).get(j).x; // 保存这一次的点
                            lastDrawY = mDrawing.get(i).get(j).y;
                            continue;

                        } else if (onPointF.length == 2) { // 如果圆外的那一条线段与圆有两个交点
                            // The first crossing is the one nearer the previous point and ends the
                            // old piece. The second crossing starts the new piece. Going from
                            // (-30,0) to (30,0) with radius 20 ends one piece at (-20,0) and
                            // starts the next at (20,0).
                            myPoint.add(onPointF[0]);
                            arrayList.add(myPoint);
                            myPoint = new ArrayList<PointF>();
                            myPoint.add(onPointF[1]);
                            myPoint.add(mDrawing.get(i).get(j));
                            lastDrawX = mDrawing.get(i).get(j).x; // 记录上次的点
                            lastDrawY = mDrawing.get(i).get(j).y; // 记录上次的点
                        } else {
                            continue;
                        }
                        isEreser = true;
                    }
                }
            }
            // Keeps the piece still open when the stroke ends.
            if (myPoint.size() > 0) {
                arrayList.add(myPoint);
            }

            // Resets the previous point so the next stroke is scanned from its own first point.
            lastDrawX = -1;
            lastDrawY = -1;
        }
        // mDrawing is replaced only when something was cut. Because a new outer list is used,
        // snapshots on doStack keep their own outer lists.
        if (isEreser) {
            mDrawing = arrayList;
        }
    }

    /**
     * 判断点x，y是否在圆的内部 则删除该点
     */
    private boolean isInEraserCenterCircle(float x, float y, float lastDrawX, float lastDrawY) {
        // The first pair is the circle center and the second pair is the tested point. With radius
        // 20 and center (0,0), the point (12,16) is exactly 20 away and counts as outside.
        return (x - lastDrawX) * (x - lastDrawX) + (y - lastDrawY)
                * (y - lastDrawY) < radius * radius;
    }

    /**
     * 当一条线段与圆只有一个交点时候 && 这条线段与圆有两个交点时的 第一点
     * <p>
     * 当一条线段与圆只有一个交点的时候，那么它有一个{在圆内的行点}，所在这里不用进行它是否在线段里面的判断（因为 这条线与圆的交点必在这条线段中）
     */
    private PointF getOnePoint_Line_Circle(float x, float y, float lastDrawX, float lastDrawY, float x2, float y2) {
        // Vertical segment: x is fixed, and y is the center y plus or minus the square root of r
        // squared minus dx squared. With center (0,0), r 20, and a segment at x 12 from y 0 to y
        // 30, the candidates are -16 and 16. -16 is not on the segment, so (12,16) is returned.
        if (lastDrawX == x2) {// 直线是一条竖直线(与Y轴平行)
            double sqrt1 = y - Math.sqrt(radius * radius - (lastDrawX - x)
                    * (lastDrawX - x));

            double sqrt2 = y + Math.sqrt(radius * radius - (lastDrawX - x)
                    * (lastDrawX - x));
            if (Math.abs(sqrt1 - lastDrawY) + Math.abs(sqrt1 - y2)
                    - Math.abs(lastDrawY - y2) < precision) {
                return new PointF(lastDrawX, (float) sqrt1);
            } else {
                return new PointF(lastDrawX, (float) sqrt2);
            }

        } else {
            // Substituting y = kx + b into the circle equation gives a quadratic a X² + b2 X + c =
            // 0, whose two roots are where the line crosses the circle.
            double k = (lastDrawY - y2) / (lastDrawX - x2); // k直线方程的斜率
            double b = (y2 * lastDrawX
                    - lastDrawY * x2) / (lastDrawX - x2); // 直线方程 y = kx + b 的 b 值
            double a = 1 + k * k;
            double b2 = 2 * k * (b - y) - 2 * x;
            double c = x * x + (b - y) * (b - y) - radius * radius;
            double delta = b2 * b2 - 4 * a * c;
            double xx = (-b2 + Math.sqrt(delta)) / (2 * a); // 圆圈与线段相交的一个点
            double xx2 = (-b2 - Math.sqrt(delta)) / (2 * a); // 圆圈与线段相交的二个点，如果相交的话
            double yy = k * xx + b; // 圆与线段相交的一点的Y坐标
            double yy2 = k * xx2 + b; // 圆与线段相交的二点的Y坐标
            // Returns the root that lies on the segment within precision, or else the other root
            // without checking it.
            if (Math.abs(twoPointLength(xx, yy, lastDrawX, lastDrawY)
                    + twoPointLength(xx, yy, x2, y2)
                    - twoPointLength(lastDrawX, lastDrawY, x2, y2)) < precision) {
                return new PointF((float) xx, (float) yy);
            } else {
                return new PointF((float) xx2, (float) yy2);
            }
        }
    }

    // 计算两个点的距离
    private double twoPointLength(double x, double y, double lastDrawX, double lastDrawY) {
        // Euclidean distance between the two points.
        return Math.sqrt((x - lastDrawX) * (x - lastDrawX) + (y - lastDrawY) * (y - lastDrawY));
    }

    /**
     * 当一条线段与圆有两个交点的时候，返回这两个交点的在线段上的点 并且 第一点离着线段的最后一点的位置较近
     */
    private PointF[] getTwoPoint_Line_Circle(float x, float y, float lastDrawX, float lastDrawY, float x2, float y2) {
        // 直线方程 A*x + B*y + C = 0 的系数
        float lineA = y2 - lastDrawY;
        float lineB = lastDrawX - x2;
        // Line through both points written as A x + B y + C = 0, where A = y2 - y1, B = x1 - x2,
        // and C = (x2 - x1) y1 - A x1.
        double lineC = (x2 - lastDrawX) * lastDrawY - lineA * lastDrawX;
        // 圆心到直线的距离
        double distance = Math.abs(x * (double) lineA + (double) lineB * y + lineC)
                / Math.sqrt((double) lineA * lineA + (double) lineB * lineB);
        if (distance > radius) { // 如果圆心到直线方程的距离大于半径
            return new PointF[0]; // 则直线方程与圆没有交点
        }
        // A line that only grazes the circle, within precision, is treated as not crossing, so a
        // touch at the edge does not split the stroke.
        if (Math.abs(distance - radius) < precision) {
            return new PointF[0];
        }
        // Both crossings must lie on the segment, and the first one returned is the one nearer
        // (x2, y2).
        if (lastDrawX == x2) {// 直线是一条竖直线(与Y轴平行)
            double sqrt1 = y - Math.sqrt(radius * radius - (lastDrawX - x)
                    * (lastDrawX - x));

            double sqrt2 = y + Math.sqrt(radius * radius - (lastDrawX - x)
                    * (lastDrawX - x));
            if (pointIsInLine(lastDrawX, sqrt1, lastDrawX, lastDrawY, x2, y2) &&
                    pointIsInLine(lastDrawX, sqrt2, lastDrawX, lastDrawY, x2, y2)) { // 如果两个交点都在线段之内
                if (Math.abs(sqrt1 - y2) < Math.abs(sqrt2 - y2)) {
                    return new PointF[]{new PointF(lastDrawX, (float) sqrt1),
                            new PointF(lastDrawX, (float) sqrt2)};
                } else {
                    return new PointF[]{new PointF(lastDrawX, (float) sqrt2),
                            new PointF(lastDrawX, (float) sqrt1)};
                }
            } else { // 不在线段上则不考虑
                return new PointF[0];
            }

        } else { // 直线有两个交点在圆圈上，但不是竖直线
            // Uses the same quadratic as getOnePoint_Line_Circle.
            double k = (lastDrawY - y2) / (lastDrawX - x2); // k直线方程的斜率
            double b = (y2 * lastDrawX - lastDrawY * x2) / (lastDrawX - x2); // 直线方程 y = kx + b 的 b 值
            double a = 1 + k * k;
            double b2 = 2 * k * (b - y) - 2 * x;
            double c = x * x + (b - y) * (b - y) - radius * radius;
            double delta = b2 * b2 - 4 * a * c;
            double xx = (-b2 + Math.sqrt(delta)) / (2 * a); // 圆圈与线段相交的一个点
            double xx2 = (-b2 - Math.sqrt(delta)) / (2 * a); // 圆圈与线段相交的二个点,如果存在的话
            double yy = k * xx + b; // 圆与线段相交的一点的Y坐标
            double yy2 = k * xx2 + b; // 圆与线段相交的二点的Y坐标
            // Either both roots lie on the segment or the result is empty. The caller only uses
            // this when both ends are outside, so the segment crosses the circle twice or not at
            // all.
            if (pointIsInLine(xx, yy, lastDrawX, lastDrawY, x2, y2) &&
                    pointIsInLine(xx2, yy2, lastDrawX, lastDrawY, x2, y2)) { // 如果两个点都在线段上

                if (twoPointLength(xx, yy, x2, y2) < twoPointLength(xx2, yy2,
                        x2, y2)) { // 如果第一个点离着屏幕最后一点近（相对 第二个点）
                    return new PointF[]{new PointF((float) xx, (float) yy),
                            new PointF((float) xx2, (float) yy2)};
                } else {
                    return new PointF[]{new PointF((float) xx2, (float) yy2),
                            new PointF((float) xx, (float) yy)};
                }

            } else { // 不在线段则不考虑
                return new PointF[0];
            }
        }
    }

    // 判断点x ，y是否在线段(x1, y1) ( x2, y2)之间，主要是为了画和去橡皮擦时候使用
    private boolean pointIsInLine(double x, double y, double x1, double y1, double x2, double y2) {
        // Uses the triangle inequality with a tolerance. For the segment (0,0) to (10,0), the
        // point (5,0) gives 5 + 5 - 10 = 0. The point (5,1) gives about 10.198 - 10 = 0.198, which
        // is under 0.2, so it also counts as on the segment.
        return Math.abs(twoPointLength(x, y, x1, y1)
                + twoPointLength(x, y, x2, y2) - twoPointLength(x1, y1, x2, y2)) < precision;
    }
}
