/*
 * Base proxy for note annotations: draws the note icon stretched over the annotation's area and a
 * dashed frame around it while focused. A long press inside area gives it focus, and a single tap
 * inside hands the annotation to the subclass's onTouchTextAnnot. Once focused, touches starting
 * inside the drawn frame drag it through AnnotationDragHelper. On release a background job writes
 * dragArea back to the annotation rect in page coordinates, and each new drag or release cancels
 * the previous job first.
 */
package com.briribex.kmpdfreader.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMPDFTextAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.R;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMScreenUtils;
import com.briribex.kmpdfreader.utils.KMWorker;

/**
 * 点注的基类，修改点注对象等
 */
public abstract class KMPDFTextAnnotImpl extends KMAnnotImpl<KMPDFTextAnnotation> {

    /**
     * Icon decoded once in onInit; onDraw skips it if it is null or recycled.
     */
    private Bitmap noteBitmap;
    private Paint bitmapPaint;
    private RectF drawRect = new RectF();
    private Rect bitmapRect = new Rect();

    /**
     * 是否启动小放大镜
     */
    public static boolean enableZoomShowMagnifier = false;
    /**
     * Both flags are static, so they apply to every instance; with dragMode reset to TAP_RECT on
     * each touch down, only the drag flag can show the magnifier here.
     */
    public static boolean enableDragShowMagnifier = false;
    private float oldRawX;
    private float oldRawY;

    protected Context context;

    protected KMPDFTextAnnotation textAnnotation;

    private Paint framePaint;

    private float frameLineWidth;
    /**
     * Extra frame size in pixels (20dp), split evenly around the icon when focused.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;
    private int frameColor = Color.parseColor("#48B7F7");

    /**
     * Frame from the last focused draw, in zoomed coordinates; it also serves as the touch-down
     * hit area and is empty until the first focused draw, so drags are refused before then.
     */
    private RectF focusedDrawRect = new RectF();

    private AnnotationDragHelper.DragMode dragMode = AnnotationDragHelper.DragMode.TAP_RECT;

    /**
     * Pending background write of the dragged rect; kept so a newer drag or release can cancel it.
     */
    private KMWorker.Job<Boolean> updateAnnotAttrTask;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage page, KMPDFTextAnnotation annotation) {
        super.onInit(readerView, pageView, page, annotation);

        this.textAnnotation = annotation;
        context = readerView.getContext();

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        // Decoded per instance from the app's drawable resource.
        noteBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_pic_note);

        frameLineWidth = KMScreenUtils.dp2px(readerView.getContext(), 1f);
        TOUCHBOUNDS = KMScreenUtils.dp2px(readerView.getContext(), 20f);
        RADIUS = KMScreenUtils.dp2px(readerView.getContext(), 4f);
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dashed outline: 10 pixels drawn, 8 skipped.
        framePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));
    }


    @Override
    public KMPDFTextAnnotation onGetAnnotation() {
        return textAnnotation;
    }


    @Override
    public void onAnnotAttrChange() {
        // Without the views or a page size, area keeps its previous value.
        if (readerView == null || pageView == null) {
            return;
        }

        // area holds the annotation rect in unzoomed device coordinates; onDraw applies the zoom.
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        // 页面坐标 -> 屏幕实际坐标
        area.set(kmpdfPage.convertRectFromPage(
                readerView.isCropMode(),
                pageSize.width(),
                pageSize.height(),
                textAnnotation.getRect()));
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        KMMathUtils.scaleRectF(area, drawRect, scale);
        if (noteBitmap != null && !noteBitmap.isRecycled()) {
            // The whole bitmap is stretched to fill drawRect, so the icon follows the annotation's
            // size and aspect.
            bitmapRect.set(0, 0, noteBitmap.getWidth(), noteBitmap.getHeight());
            canvas.drawBitmap(noteBitmap, bitmapRect, drawRect, bitmapPaint);
        }

        if (isFocused()) {
            focusedDrawRect.set(drawRect);
            // Negative insets grow the rect; e.g. at density 2, TOUCHBOUNDS is 40px, so a 40x40
            // icon gets an 80x80 frame.
            focusedDrawRect.inset(-TOUCHBOUNDS / 2, -TOUCHBOUNDS / 2);
            canvas.drawRect(focusedDrawRect, framePaint);
        }

    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Taps outside area fall through to other handlers.
        if (area == null || !area.contains(x, y)) {
            return false;
        }

        if (!checkFocusable()) {
            return false;
        }

        // Tapping does not change focus; the subclass decides what a tap does.
        onTouchTextAnnot(textAnnotation);
        return true;
    }

    /**
     * 点中点注后，选中该点注
     */
    @Override
    public boolean onLongPress(float x, float y) {
        // A long press outside removes focus without invalidating; one inside sets focus and
        // redraws so the frame appears.
        if (area == null || !area.contains(x, y)) {
            setFocused(false);
        } else {
            setFocused(true);
            if (pageView != null) {
                pageView.invalidate();
            }
        }

        return isFocused();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to zoom 1 when there is no page view.
        float zoomLevel = (null == pageView) ? 1 : pageView.getScaleValue();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches starting outside the focused frame are refused, leaving the gesture to
                // other handlers.
                if (!focusedDrawRect.contains(event.getX(), event.getY())) {
                    return false;
                }
                dragMode = AnnotationDragHelper.DragMode.TAP_RECT;
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (readerView != null) {
                    // Drops any write still pending from a previous drag before a new one starts.
                    readerView.cancelJob(updateAnnotAttrTask);
                }
                if ((dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier) ||
                        (dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                    showMagnifierWindow();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen deltas are divided by zoom to get unzoomed deltas; e.g. a 30px finger
                // move at zoom 1.5 moves the annotation 20 units.
                final float tranX = (event.getRawX() - oldRawX) / zoomLevel;
                final float tranY = (event.getRawY() - oldRawY) / zoomLevel;
                AnnotationDragHelper.translateAnnotation(textAnnotation, area, dragMode, tranX, tranY, zoomLevel, isKeepingAspectRatio);
                // The reference point is updated on every move, so each delta covers only the last
                // step.
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                if ((dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier) ||
                        (dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only a completed drag is written back; ACTION_CANCEL just closes the magnifier.
                updateAnnotAttr();
                dismissMagnifierWindow();
                break;
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
                break;
            default:
                break;
        }

        // Every event after an accepted touch-down is consumed.
        return true;
    }


    /**
     * 更新annot属性
     */
    private void updateAnnotAttr() {
        if (readerView != null) {
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new UpdateAnnotAttrJob() {
                @Override
                public Boolean doInBackground() {
                    // Each check fails the job without touching the annotation; an empty dragArea
                    // means there is nothing to write.
                    if (readerView == null || pageView == null || kmpdfPage == null || !kmpdfPage.isValid() || dragArea == null || dragArea.isEmpty()) {
                        return false;
                    }

                    // 更新标注属性
                    if (textAnnotation == null || !textAnnotation.isValid()) {
                        return false;
                    }
                    RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageSize.isEmpty()) {
                        return false;
                    }

                    // dragArea is in device coordinates and is mapped to page coordinates before
                    // it is stored.
                    RectF pageRectF = kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), dragArea);
                    boolean success = textAnnotation.setRect(pageRectF);
                    return success;
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    /**
     * Called when a single tap lands inside area and the annotation can take focus.
     */
    protected abstract void onTouchTextAnnot(KMPDFTextAnnotation textAnnotation);
}
