/*
 * Lays out, draws and edits a free-text annotation on a page view. onAnnotAttrChange reads the
 * annotation's rectangle, text, font, colour and rotations into area, textPaint and drawRotation.
 * onDraw wraps the text to the box, fits area to the wrapped height and paints it rotated, adding
 * a dashed frame and two resize handles while focused. onTouchEvent hit-tests against the frame
 * and handle rectangles from the last focused onDraw, so a drag can only start after such a draw.
 * On release a queued job converts its dragArea to page space, sets it as the annotation rectangle
 * and rebuilds the appearance.
 */
package com.briribex.kmpdfreader.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMPDFFreetextAnnotation;
import com.briribex.kmpdfkit.annotation.KMTextAttribute;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMScreenUtils;
import com.briribex.kmpdfreader.utils.KMTextUtils;
import com.briribex.kmpdfreader.utils.KMWorker;

public class KMPDFFreetextAnnotImpl extends KMAnnotImpl<KMPDFFreetextAnnotation> {
    /**
     * Scratch rectangle reused by every onDraw: it starts from area at scale 1, is scaled by the
     * zoom only while the focus frame is computed, and is then reset from area.
     */
    private RectF drawRect;                                             // 绘制区域
    private KMPDFFreetextAnnotation kmpdfFreetextAnnotation;                          // 对应的freetext对象
    private KMTextAttribute textAttribute;                              //   外观属性
    private KMPDFFreetextAnnotation.Alignment alignment;                // 对齐模式
    private String freetextContent;                                     // 文本内容
    private TextPaint textPaint;                                        // 文本画笔
    private float frameLineWidth;                                       // 边框宽度
    /**
     * Set to the font size in onAnnotAttrChange; onTouchEvent reverts a resize step that makes the
     * extent along the text lines smaller than this.
     */
    private float minWidth;                                             // 最小宽度
    /**
     * The zoomed text box grown by TOUCHBOUNDS on every side, refreshed only when drawn focused;
     * an ACTION_DOWN outside it is not captured.
     */
    private RectF focusedAnnotationDrawArea;
    private Paint framePaint;
    private Paint nodePaint;
    private float TOUCHBOUNDS;                                          // 节点的触控范围
    private float RADIUS;                                               // 节点的半径

    /**
     * Hit rectangles of the resize handles, each TOUCHBOUNDS deep and placed just outside the box;
     * the pair across the text direction is emptied, so only two handles can be hit.
     */
    private RectF leftCenter_node;
    private RectF rightCenter_node;
    private RectF topCenter_node;
    private RectF bottomCenter_node;
    private AnnotationDragHelper.DragMode dragMode;                         // 拖拽模式
    /**
     * Raw screen position of the last accepted touch, so each move applies only the delta since
     * then.
     */
    private float oldRawX;
    private float oldRawY;
    /**
     * Pending write-back job, passed to readerView.cancelJob on each new ACTION_DOWN and before a
     * replacement is queued.
     */
    private KMWorker.Job<Boolean> updateAnnotAttrTask;

    /**
     * Global switches read on down and move: the first for handle drags, the second for dragging
     * the whole box.
     */
    static public boolean enableZoomShowMagnifier = false;
    static public boolean enableDragShowMagnifier = false;

    private int lineColor = Color.BLACK;
    private int lineAlpha = 255;
    private int frameColor;
    private RectF tmpArea;
    /**
     * Page rotation minus appearance rotation, kept in 0..359; written by onAnnotAttrChange and
     * read by drawing and touch handling.
     */
    private volatile int drawRotation;                                                          // 绘制旋转角度

    public KMPDFFreetextAnnotImpl() {
        this.tmpArea = new RectF();
        this.drawRect = new RectF();
        this.textPaint = new TextPaint();
        this.minWidth = 0;
        this.focusedAnnotationDrawArea = new RectF();
        this.leftCenter_node = new RectF();
        this.rightCenter_node = new RectF();
        this.topCenter_node = new RectF();
        this.bottomCenter_node = new RectF();
        this.frameColor = Color.parseColor("#48B7F7");
        this.drawRotation = 0;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFFreetextAnnotation kmpdfFreetextAnnotation) {
        super.onInit(readerView, pageView, kmpdfPage, kmpdfFreetextAnnotation);

        this.kmpdfFreetextAnnotation = kmpdfFreetextAnnotation;
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);

        frameLineWidth = KMScreenUtils.dp2px(readerView.getContext(), 1);       //   1dp
        TOUCHBOUNDS = KMScreenUtils.dp2px(readerView.getContext(), 20);         //   20dp
        RADIUS = KMScreenUtils.dp2px(readerView.getContext(), 4);               //   4dp

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dashes of 10 px on and 8 px off for the focus frame.
        framePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public KMPDFFreetextAnnotation onGetAnnotation() {
        return kmpdfFreetextAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        if (readerView == null || pageView == null)
            return;

        RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNoZoomSize.isEmpty())
            return;

        // area is in unzoomed view coordinates, converted from the annotation's page rectangle for
        // the current crop mode.
        area.set(kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), kmpdfFreetextAnnotation.getRect()));
        lineAlpha = kmpdfFreetextAnnotation.getAlpha();
        textAttribute = kmpdfFreetextAnnotation.getFreetextDa();
        alignment = kmpdfFreetextAnnotation.getFreetextAlignment();
        freetextContent = kmpdfFreetextAnnotation.getContent();

        // Without a text attribute, the previous colour and minWidth stay, the typeface falls back
        // to the default and the text size to 30.
        Typeface typeface = null;
        if (textAttribute != null) {
            typeface = KMTextAttribute.KMFontNameHelper.getInnerTypeface(readerView.getContext(), textAttribute.getFontName());
            lineColor = textAttribute.getColor();
            minWidth = textAttribute.getFontSize();
        }

        if (typeface == null)
            typeface = Typeface.DEFAULT;

        textPaint.setColor(lineColor);
        textPaint.setAlpha(lineAlpha);
        textPaint.setTypeface(typeface);
        float textSize = 30;
        if (textAttribute != null)
            textSize = textAttribute.getFontSize();
        textPaint.setTextSize(textSize);

        int pageRotation = kmpdfPage.getRotation();
        int apRotation = pageRotation;
        if (kmpdfFreetextAnnotation.hasAp()) {
            apRotation = kmpdfFreetextAnnotation.getApRotation();
        }
        // Example: page 90 with appearance 270 gives (90 + 360) - 270 = 180; page 270 with
        // appearance 0 gives 270. The modulo below keeps the result under 360.
        if (pageRotation >= apRotation) {
            drawRotation = pageRotation - apRotation;
        }
        else {
            drawRotation = (pageRotation + 360) - apRotation;
        }
        drawRotation = drawRotation % 360;
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scaleValue) {
        KMMathUtils.scaleRectF(area, drawRect, 1);

        // 自动换行
        float width;
        // At 90 or 270 the lines run along the box height, so that becomes the wrap width.
        if (drawRotation == 90 || drawRotation == 270) {
            width = Math.abs(drawRect.height());
        } else {
            width = Math.abs(drawRect.width());
        }

        StaticLayout staticLayout = KMTextUtils.getStaticLayout(freetextContent, textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
        if (staticLayout == null)
            return;

        // 更正自动换行后的区域大小
        if (drawRotation == 90 || drawRotation == 270) {
            if (drawRotation == 90) {
                drawRect.left = drawRect.right - staticLayout.getHeight();
            }
            else {
                drawRect.right = drawRect.left + staticLayout.getHeight();
            }
        }
        else {
            if (drawRotation == 0) {
                drawRect.bottom = drawRect.top + staticLayout.getHeight();
            }
            else {
                drawRect.top = drawRect.bottom - staticLayout.getHeight();
            }
        }
        // The fitted size is written back to area, so area follows the text height from here on,
        // including for hit tests.
        KMMathUtils.scaleRectF(drawRect, area, 1);

        if (isFocused()) {
            // Scaled in place to zoomed coordinates, the space in which onTouchEvent compares
            // event positions with the frame and handles.
            KMMathUtils.scaleRectF(drawRect, drawRect, scaleValue);
            focusedAnnotationDrawArea.set(drawRect.left - TOUCHBOUNDS, drawRect.top - TOUCHBOUNDS, drawRect.right + TOUCHBOUNDS, drawRect.bottom + TOUCHBOUNDS);
            // The dashed frame lies half a margin outside the text, while the hit area reaches a
            // full margin.
            canvas.drawRect(drawRect.left - TOUCHBOUNDS/2, drawRect.top - TOUCHBOUNDS/2, drawRect.right + TOUCHBOUNDS/2, drawRect.bottom + TOUCHBOUNDS/2, framePaint);
            // Handles sit at the ends of the wrap direction. Example: with TOUCHBOUNDS 20 and a
            // box from x 100 to 300, the left handle spans 80..100 and its dot is drawn at x 90.
            if (drawRotation == 90 || drawRotation == 270) {
                topCenter_node.set(drawRect.centerX() - TOUCHBOUNDS/2, drawRect.top - TOUCHBOUNDS, drawRect.centerX() + TOUCHBOUNDS/2, drawRect.top);
                bottomCenter_node.set(drawRect.centerX() - TOUCHBOUNDS/2, drawRect.bottom, drawRect.centerX() + TOUCHBOUNDS/2, drawRect.bottom + TOUCHBOUNDS);
                canvas.drawCircle(topCenter_node.centerX(), topCenter_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(bottomCenter_node.centerX(), bottomCenter_node.centerY(), RADIUS, nodePaint);
                leftCenter_node.setEmpty();
                rightCenter_node.setEmpty();
            }
            else {
                leftCenter_node.set(drawRect.left - TOUCHBOUNDS, drawRect.centerY() - TOUCHBOUNDS/2, drawRect.left, drawRect.centerY() + TOUCHBOUNDS/2);
                rightCenter_node.set(drawRect.right, drawRect.centerY() - TOUCHBOUNDS/2, drawRect.right + TOUCHBOUNDS, drawRect.centerY() + TOUCHBOUNDS/2);
                canvas.drawCircle(leftCenter_node.centerX(), leftCenter_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(rightCenter_node.centerX(), rightCenter_node.centerY(), RADIUS, nodePaint);
                topCenter_node.setEmpty();
                bottomCenter_node.setEmpty();
            }
            // Restores unzoomed drawRect, because the text below is drawn through the canvas scale
            // instead.
            KMMathUtils.scaleRectF(area, drawRect, 1);
        }

        // Moves the origin to the corner where the text begins for this rotation, then rotates so
        // the layout's lines run along the box; any other rotation value is drawn like 0.
        canvas.save();
        canvas.scale(scaleValue, scaleValue);
        switch (drawRotation) {
            case 0:
                canvas.translate(drawRect.left, drawRect.top);
                break;
            case 90:
                canvas.translate(drawRect.right, drawRect.top);
                break;
            case 180:
                canvas.translate(drawRect.right, drawRect.bottom);
                break;
            case 270:
                canvas.translate(drawRect.left, drawRect.bottom);
                break;
            default:
                canvas.translate(drawRect.left, drawRect.top);
                break;
        }
        canvas.rotate(drawRotation);
        staticLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area == null || !area.contains(x, y)) {
            setFocused(false);
            return isFocused();
        }

        if (!checkFocusable())
            return false;

        setFocused(true);
        showContextMenu(readerView, pageView, area);

        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 获取缩放比例
        float scaleValue = 1.0f;
        if (pageView != null)
            scaleValue = pageView.getScaleValue();

        // 获取touch操作类型
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:                                               // 捕获操作
                // Only a press inside the last focused frame is captured; anything else returns
                // false. touchFreetextOnNode chooses the drag mode from the four handle
                // rectangles.
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    dragMode = AnnotationDragHelper.touchFreetextOnNode(event.getX(), event.getY(), leftCenter_node, rightCenter_node, topCenter_node, bottomCenter_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();

                    dismissContextMenu(readerView);

                    // Cancels a write-back still pending from an earlier release before this drag
                    // changes area.
                    if (readerView != null)
                        readerView.cancelJob(updateAnnotAttrTask);

                    // 显示放大窗口
                    if ((dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier) ||
                            (dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }

                    return true;
                }

                return false;
            case MotionEvent.ACTION_MOVE:                                               // 移动操作
                // Raw deltas are screen pixels; dividing by the zoom gives unzoomed units.
                // Example: a 40 px move at zoom 2 moves area by 20.
                float offsetX = (event.getRawX() - oldRawX) / scaleValue;
                float offsetY = (event.getRawY() - oldRawY) / scaleValue;
                // Keeps the pre-move area so a step that shrinks too far can be undone.
                tmpArea.set(area);
                AnnotationDragHelper.translateAnnotation(kmpdfFreetextAnnotation, area, dragMode, offsetX, offsetY, scaleValue, isKeepingAspectRatio);

                // 限制长宽
                if (dragMode != AnnotationDragHelper.DragMode.TAP_RECT && kmpdfPage != null) {
                    // Width is checked at 0 or 180, height at 90 or 270. A step is reverted only
                    // if it goes under minWidth and also shrinks, so a box already too small can
                    // still grow; the old raw position is kept, so the delta builds up until a
                    // step is accepted.
                    if (drawRotation == 0 || drawRotation == 180) {
                        if (area.width() < minWidth && area.width() < tmpArea.width()) {
                            area.set(tmpArea);
                            return true;
                        }
                    }
                    else {
                        if (area.height() < minWidth && area.height() < tmpArea.height()) {
                            area.set(tmpArea);
                            return true;
                        }
                    }
                }

                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                if (pageView != null)
                    pageView.invalidate();

                // 更新放大窗口
                if ((dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier) ||
                        (dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                }

                return true;
            case MotionEvent.ACTION_UP:                                               // 释放操作
                // Queues the write-back, then shows the menu at the new area and hides the
                // magnifier.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                dismissMagnifierWindow();
                return true;
            case MotionEvent.ACTION_CANCEL:                                         // 取消操作
                // Cancel only hides the magnifier; area keeps the last moved position and no
                // write-back is queued.
                dismissMagnifierWindow();
                break;
        }
        return true;
    }

    private void updateAnnotAttr() {
        // Replaces any pending write-back with a new job on readerView's queue; does nothing when
        // detached.
        if (readerView != null) {
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new UpdateAnnotAttrJob() {
                @Override
                public Boolean doInBackground() {
                    // Returns false without changes if anything is detached or invalid, or if
                    // dragArea is empty.
                    if (readerView == null || pageView == null || kmpdfPage == null || !kmpdfPage.isValid() || dragArea == null ||
                            dragArea.isEmpty() || kmpdfFreetextAnnotation == null || !kmpdfFreetextAnnotation.isValid())
                        return false;

                    RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageNoZoomSize.isEmpty())
                        return false;

                    // Uses the same crop mode and unzoomed size as the read in onAnnotAttrChange;
                    // true only when both steps succeed, and updateAp is skipped if setRect fails.
                    RectF rect = kmpdfPage.convertRectToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), dragArea);
                    if (kmpdfFreetextAnnotation.setRect(rect) &&
                        kmpdfFreetextAnnotation.updateAp()) {
                        return true;
                    }
                    return false;
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }
}
