/*
 * Draws one PDF annotation on a page view and lets the user move or resize it by touch. The
 * annotation's appearance is loaded as a bitmap through Glide, with this object as the Glide
 * target: onAnnotAttrChange maps the annotation rect into unzoomed view coordinates and marks it
 * dirty, onDraw requests a bitmap sized to that rect, and onResourceReady stores it and
 * invalidates the page. Touch handling moves the area live on each move event, and on release or
 * cancel queues a background job that writes the rect back and regenerates the appearance. onInit
 * creates the frame, node and reviewing paints, so it must run before a focused or reviewing draw.
 */
package com.briribex.kmpdfreader.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.form.KMPDFSignatureWidget;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.loader.PDFAnnotBitmapUrl;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMScreenUtils;
import com.briribex.kmpdfreader.utils.KMWorker;

/**
 * 默认Annotation实现类
 */
public class KMPDFAnnotDefaultImpl extends KMAnnotImpl<KMPDFAnnotation> implements Target<Bitmap> {
    /**
     * Held for Glide, which stores and reads the request on its target through setRequest and
     * getRequest.
     */
    private volatile Request request;
    private RectF drawRect = new RectF();
    private float frameLineWidth;
    /**
     * Latest appearance bitmap from Glide. It is nulled on failure or clear, and onDraw draws it
     * only while it is non-null and not recycled.
     */
    private Bitmap apperence;
    private Paint bitmapPaint;
    /**
     * Source bounds of the whole bitmap, reset on each draw from the bitmap's own size.
     */
    private Rect apperenceRect;
    /**
     * The annotation area at the current zoom, in page view pixels.
     */
    private RectF apDestRect;
    /**
     * Set by onDestroy and cleared by onStart. While set, onDraw starts no loads and
     * onResourceReady ignores arriving bitmaps.
     */
    private boolean isDetached;
    private Paint framePaint;
    private Paint nodePaint;
    private Paint fillPaint;
    /**
     * Size of the corner hit boxes and of the margin around the focus frame, 20dp once onInit has
     * run.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;
    private int frameColor;
    private AnnotationDragHelper.DragMode dragMode;
    private float oldRawX;
    private float oldRawY;
    /**
     * Hit area for ACTION_DOWN: the focus frame grown by TOUCHBOUNDS on every side. It is only
     * updated by a focused draw.
     */
    protected RectF focusedAnnotationDrawArea;
    protected RectF left_top_node;
    protected RectF right_top_node;
    protected RectF left_bottom_node;
    protected RectF right_bottom_node;
    /**
     * Bitmap-space destination with width and height swapped for 90 and 270 degree pages, so that
     * after canvas rotation it covers apDestRect.
     */
    private RectF tmpApDestRect;
    /**
     * Size actually requested from Glide, reported back through getSize. It is shrunk when
     * tmpApDestRect is too large.
     */
    private RectF tmpGetApRect;
    private int rotation;
    private float maxDrawPixel;
    private RectF focusedDrawRect;
    protected KMWorker.Job<Boolean> updateAnnotAttrTask;
    protected KMPDFAnnotation kmpdfAnnotation;

    /**
     * 手指拖动时是否显示放大镜
     */
    public static boolean enableDragShowMagnifier = false;

    /**
     * 手指移动区域时是否显示放大镜
     */
    public static boolean enableZoomShowMagnifier = false;

    public KMPDFAnnotDefaultImpl() {
        super();
        this.drawRect = new RectF();
        this.fillPaint = new Paint();
        this.apperenceRect = new Rect();
        this.apDestRect = new RectF();
        this.bitmapPaint = new Paint();
        this.isDetached = false;
        this.frameColor = Color.parseColor("#48B7F7");
        this.focusedAnnotationDrawArea = new RectF();
        this.focusedDrawRect = new RectF();
        this.left_top_node = new RectF();
        this.right_top_node = new RectF();
        this.left_bottom_node = new RectF();
        this.right_bottom_node = new RectF();
        this.tmpApDestRect = new RectF();
        this.tmpGetApRect = new RectF();
        // 3840 * 2160 = 8,294,400. onDraw compares this with width * height * 4 of the requested
        // bitmap.
        this.maxDrawPixel = 3840 * 2160;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFAnnotation kmpdfAnnotation) {
        super.onInit(readerView, pageView, kmpdfPage, kmpdfAnnotation);
        // Kept separately from the superclass so that onGetAnnotation and the drag code use the
        // typed annotation.
        this.kmpdfAnnotation = kmpdfAnnotation;

        bitmapPaint.setAntiAlias(true);
        frameLineWidth = KMScreenUtils.dp2px(readerView.getContext(), 1);
        TOUCHBOUNDS = KMScreenUtils.dp2px(readerView.getContext(), 20);
        RADIUS = KMScreenUtils.dp2px(readerView.getContext(), 4);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dashes of 10px drawn with 8px gaps, in pixels rather than dp.
        framePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));

        reviewingPaint = new Paint();
        reviewingPaint.setAntiAlias(true);
        reviewingPaint.setStyle(Paint.Style.STROKE);
        reviewingPaint.setColor(Color.BLACK);
        reviewingPaint.setStrokeWidth(KMScreenUtils.dp2px(readerView.getContext(), 2));
        float radius = KMScreenUtils.dp2px(readerView.getContext(), 3);
        CornerPathEffect effect = new CornerPathEffect(radius);
        reviewingPaint.setPathEffect(effect);


        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
    }

    @Override
    public KMPDFAnnotation onGetAnnotation() {
        return kmpdfAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        // Set before the null check, so the next draw reloads the appearance even when there is no
        // view to map the rect with.
        isDirty = true;
        if (readerView == null) {
            return;
        }
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        // Converts the annotation's page rect into unzoomed view coordinates of this page,
        // honouring crop mode; onDraw multiplies this area by the zoom scale.
        area.set(kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), kmpdfAnnotation.getRect()));
        rotation = kmpdfPage.getRotation();
        if (kmpdfAnnotation instanceof KMPDFSignatureWidget) {
            KMPDFSignatureWidget signatureWidget = (KMPDFSignatureWidget) kmpdfAnnotation;
            int bgColor = signatureWidget.getWidgetBgRGBColor();
            if (bgColor != 0) {
                fillPaint.setColor(bgColor);
                fillPaint.setAlpha((int) (signatureWidget.getFilledTransparency() * 255));
                fillPaint.setAlpha(76);
            } else {
                fillPaint.setAlpha(0);
            }
        }
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        if (kmpdfPage == null || !kmpdfPage.isValid()) {
            return;
        }
        // Both rects start at the origin because the canvas is translated to the area before the
        // bitmap is drawn.
        apDestRect.set(area.left * scale, area.top * scale, area.right * scale, area.bottom * scale);
        if (rotation == 90 || rotation == 270) {
            tmpApDestRect.set(0, 0, apDestRect.height(), apDestRect.width());
        } else {
            tmpApDestRect.set(0, 0, apDestRect.width(), apDestRect.height());
        }

        if (isDirty && !isDetached) {
            // Example: a 2000 x 1500 area gives 12,000,000, which exceeds 8,294,400; reduceScale =
            // sqrt(12,000,000 / 8,294,400) ≈ 1.203, so about 1663 x 1247 is requested and the
            // bitmap is stretched back over the full rect when drawn.
            if (tmpApDestRect.width() * tmpApDestRect.height() * 4 > maxDrawPixel) {
                // 缩小取图尺寸，以免OOM
                float reduceScale = (float) Math.sqrt((tmpApDestRect.width() * tmpApDestRect.height() * 4)
                        / maxDrawPixel);
                tmpGetApRect.set(tmpApDestRect.left, tmpApDestRect.top,
                        tmpApDestRect.left + tmpApDestRect.width() / reduceScale,
                        tmpApDestRect.top + tmpApDestRect.height() / reduceScale);
            } else {
                tmpGetApRect.set(tmpApDestRect);
            }
            // The URL object serves as both the load model and the signature. With the memory and
            // disk caches skipped, each request renders the appearance again.
            PDFAnnotBitmapUrl url = new PDFAnnotBitmapUrl(context, kmpdfAnnotation, tmpGetApRect);
            RequestBuilder<Bitmap> request = Glide.with(context)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .signature(url)
                    .priority(Priority.HIGH);
            // A request is started on every draw while the appearance is dirty. Glide replaces any
            // earlier request held by this target, and isDirty stays set until onResourceReady
            // clears it.
            request.load(url).into(this);

            // Nothing is drawn until the bitmap arrives. The old bitmap is released when the new
            // request starts, so it is not drawn while the new request loads.
            if (apperence == null || apperence.isRecycled()) {
                return;
            }
        }

        // Drawing position in view pixels at the current zoom; the focus frame and the signature
        // fill use it.
        KMMathUtils.scaleRectF(area, drawRect, scale);

        if (isReviewing()) {
            reviewingPaint.setStrokeWidth(3 * scale);
            float frameOffset = 6 * scale;
            // Grows the rect by the 6 * scale offset plus half the stroke, so the inner edge of
            // the stroke clears the annotation.
            float triangleEdge = frameOffset + reviewingPaint.getStrokeWidth() * 0.5f;
            focusedDrawRect.set(drawRect);
            focusedDrawRect.set(focusedDrawRect.left - triangleEdge, focusedDrawRect.top - triangleEdge, focusedDrawRect.right + triangleEdge, focusedDrawRect.bottom + triangleEdge);
            canvas.drawRect(focusedDrawRect, reviewingPaint);
            // Corner hit boxes are emptied while reviewing; an empty RectF contains no point, so a
            // stale resize handle cannot be hit.
            left_top_node.set(0, 0, 0, 0);
            right_top_node.set(0, 0, 0, 0);
            left_bottom_node.set(0, 0, 0, 0);
            right_bottom_node.set(0, 0, 0, 0);
            drawReviewingHint(context, canvas, focusedDrawRect, scale);
        } else if (isFocused()){
            // 焦点框绘制
            Paint paint = framePaint;
            focusedDrawRect.set(drawRect);
            // Each corner box is a TOUCHBOUNDS square just outside one corner of the rect, so it
            // sits diagonally outside the annotation.
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);
            // 四个检测区
            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.left, focusedDrawRect.top);
            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.top);
            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom, focusedDrawRect.left, focusedDrawRect.bottom + TOUCHBOUNDS);
            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom, focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);
            // 这里适当缩小一下绘制的大范围
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(),
                    right_bottom_node.centerY());
            canvas.drawRect(focusedDrawRect , paint);
            // 可以更改大小时再画四个控制点
            if (isScaleEnabled()) {
                canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
            }
        }
        // The fill is drawn under the bitmap and only for a signed signature widget; its colour
        // and alpha come from onAnnotAttrChange.
        if (kmpdfAnnotation instanceof KMPDFSignatureWidget && ((KMPDFSignatureWidget) kmpdfAnnotation).isSigned()) {
            canvas.drawRect(drawRect, fillPaint);
        }
        if (apperence != null && !apperence.isRecycled()) {
            canvas.save();
            // Each case moves the origin to the corner that becomes the bitmap's top-left after
            // the clockwise rotation. For 90 degrees that is the top-right corner, so the bitmap's
            // height runs leftward along the area's width.
            switch (rotation) {
                case 90:
                    canvas.translate(apDestRect.right, apDestRect.top);
                    break;
                case 180:
                    canvas.translate(apDestRect.right, apDestRect.bottom);
                    break;
                case 270:
                    canvas.translate(apDestRect.left, apDestRect.bottom);
                    break;
                case 0:
                default:
                    canvas.translate(apDestRect.left, apDestRect.top);
            }
            canvas.rotate(rotation);
            apperenceRect.set(0, 0, apperence.getWidth(), apperence.getHeight());
            // Hook for subclasses to adjust the destination rect in rotated bitmap space; by
            // default nothing changes.
            modifyDisplayRect(tmpApDestRect);
            drawBitmap(canvas, apperenceRect, tmpApDestRect, bitmapPaint);

            canvas.restore();
        }
    }

    /**
     * 画图
     * @param canvas        画板
     * @param src           源图矩形
     * @param dst           映射画布的位置
     * @param bitmapPaint   画笔参数
     */
    protected void drawBitmap(Canvas canvas, Rect src, RectF dst, Paint bitmapPaint) {
        // Overridable so subclasses can change how the appearance bitmap is placed or painted.
        canvas.drawBitmap(apperence, src, dst, bitmapPaint);
    }

    protected void modifyDisplayRect(RectF displayRect){

    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // x and y are compared with area, so they must be in unzoomed view coordinates.
        if (area != null && area.contains(x, y)) {
            // A tap inside a non-focusable annotation returns false and leaves the focus state
            // unchanged.
            if (!checkFocusable()){
                return false;
            }
            setFocused(true);
            showContextMenu(readerView, pageView, area);
        } else {
            setFocused(false);
        }
        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw deltas are divided by this scale so that moves apply in the unzoomed units of area.
        float scale = pageView != null ? pageView.getScaleValue() : 1.0F;
        boolean result = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press inside the focus hit area, as computed by the last focused draw, is
                // claimed.
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    dragMode = AnnotationDragHelper.touchOnNode(event.getX(), event.getY(), left_top_node, right_top_node,
                            left_bottom_node, right_bottom_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    result = true;

                    // Without resizing, a press on a corner box is refused. The start position has
                    // already been recorded by then.
                    if (!isScaleEnabled()) {
                        switch (dragMode) {
                            case LEFT_TOP:
                            case LEFT_BOTTOM:
                            case RIGHT_TOP:
                            case RIGHT_BOTTOM:
                                return false;
                        }
                    }
                    dismissContextMenu(readerView);
                    if (readerView != null){
                        // Drops any pending write-back so that a slower older job cannot store a
                        // stale rect during the new drag.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    if ((dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier)
                    || (dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Delta since the previous event, not since the press, because oldRawX and oldRawY
                // are moved forward below.
                float destX = (event.getRawX() - oldRawX) / scale;
                float destY = (event.getRawY() - oldRawY) / scale;
                if (kmpdfAnnotation != null) {
                    if (minWidth > 0) {
                        float oldWidth = area.width();
                        switch (dragMode) {
                            case LEFT_BOTTOM:
                            case LEFT_TOP:
                                // Left-edge handles shrink the width by destX. Example: width 100,
                                // minWidth 50, destX 70 gives width 30, so destX is clamped to 50
                                // and the width stops at 50.
                                if (oldWidth - destX < minWidth) {
                                    destX = oldWidth - minWidth;
                                }
                                break;
                            case RIGHT_TOP:
                            case RIGHT_BOTTOM:
                                // Right-edge handles grow the width by destX. With width 100 and
                                // destX -70, destX becomes 50 - 100 = -50.
                                if (oldWidth + destX < minWidth) {
                                    destX = minWidth - oldWidth;
                                }
                                break;
                        }
                    }
                    if (minHeight > 0) {
                        float oldHeight = area.height();
                        switch (dragMode) {
                            case LEFT_TOP:
                            case RIGHT_TOP:
                                if (oldHeight - destY < minHeight) {
                                    destY = oldHeight - minHeight;
                                }
                                break;
                            case LEFT_BOTTOM:
                            case RIGHT_BOTTOM:
                                if (oldHeight + destY < minHeight) {
                                    destY = minHeight - oldHeight;
                                }
                                break;
                        }
                    }
                    // Mutates area, and may also mutate the annotation; the result is shown by the
                    // invalidate below.
                    AnnotationDragHelper.translateAnnotation(kmpdfAnnotation, area, dragMode, destX, destY, scale, isKeepingAspectRatio);
                }
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }

                if ((dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier)
                        || (dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                }
                result = true;
                break;
            case MotionEvent.ACTION_UP:
                // Writes the dragged rect back off the UI thread. The context menu is shown at
                // once, using the area as it is now.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                dismissMagnifierWindow();
                result = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                updateAnnotAttr();
                dismissMagnifierWindow();
                result = true;
                break;
            default:
                result = true;
                break;
        }

        return result;
    }

    protected void updateAnnotAttr() {
        if (readerView != null) {
            readerView.cancelJob(updateAnnotAttrTask);
            // The job is replaced each time, so only the latest drag is written.
            updateAnnotAttrTask = new UpdateAnnotAttrJob() {
                @Override
                public Boolean doInBackground() {
                    // Every dependency is rechecked on the worker thread because the view or page
                    // may have been torn down after the job was queued.
                    if (readerView != null && pageView != null && kmpdfPage != null
                            && kmpdfPage.isValid() && dragArea != null && !dragArea.isEmpty()
                            && kmpdfAnnotation != null && kmpdfAnnotation.isValid()) {
                        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                        if (pageSize.isEmpty()) {
                            return false;
                        }
                        // Converts the view rect back to page coordinates, the inverse of the
                        // mapping in onAnnotAttrChange.
                        RectF oldRect = kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), dragArea);
                        // The appearance is regenerated only after the rect is accepted.
                        // onAnnotAttrChange then rereads the rect and marks the bitmap dirty on the UI thread.
                        if (kmpdfAnnotation.setRect(oldRect)) {
                            // A rect that is accepted but whose appearance fails to update still
                            // reports failure, so no redraw is triggered.
                            if (!kmpdfAnnotation.updateAp()) {
                                return false;
                            }
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result && pageView != null) {
                        // Runs after the background work; only a successful write triggers a
                        // redraw.
                        pageView.invalidate();
                    }
                }
            };

            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    @Override
    public void onStart() {
        isDetached = false;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        isDetached = true;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        // Leaves isDirty set, so the next draw tries the load again.
        apperence = null;
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        // A bitmap that arrives after onDestroy is not kept, and the appearance stays dirty.
        if (!isDetached) {
            this.apperence = resource;
            if (apperence != null && !apperence.isRecycled()) {
                // Uploads the bitmap ahead of drawing so the first draw on the UI thread does less
                // work.
                this.apperence.prepareToDraw();
            }
            isDirty = false;
            if (pageView != null) {
                pageView.invalidate();
            }
        }
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        // Glide may reuse a bitmap after clearing its target, so the reference is dropped here.
        apperence = null;
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        // Glide renders the bitmap at the possibly reduced size chosen in onDraw; dimensions are
        // truncated to whole pixels.
        cb.onSizeReady((int)tmpGetApRect.width(), (int)tmpGetApRect.height());
    }

    @Override
    public void removeCallback(SizeReadyCallback cb) {

    }

    @Override public void setRequest(Request request) {
        this.request = request;
    }

    @Override public Request getRequest() {
        return request;
    }
}
