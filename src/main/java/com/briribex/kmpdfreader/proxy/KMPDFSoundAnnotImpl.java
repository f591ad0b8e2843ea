/*
 * Shows a PDF sound annotation as an icon on a page and lets the user select it and drag it to a
 * new spot. onInit prepares the paints and the icon. onAnnotAttrChange maps the annotation's page
 * rectangle into the inherited area, in unzoomed view units. onDraw scales area by the current
 * zoom to draw the icon and, when focused, a dashed frame. A tap on area focuses the annotation
 * and shows the context menu; touches inside the last drawn frame move area, and on release a
 * background job writes the moved rectangle back to the annotation.
 */
package com.briribex.kmpdfreader.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.annotation.KMPDFSoundAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.R;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMBitmapUtils;
import com.briribex.kmpdfreader.utils.KMScreenUtils;
import com.briribex.kmpdfreader.utils.KMWorker;

public class KMPDFSoundAnnotImpl extends KMAnnotImpl<KMPDFSoundAnnotation> {

    protected Context context;
    protected KMPDFSoundAnnotation soundAnnotation;

    private Bitmap soundBitmap;
    private Paint bitmapPaint;
    private RectF drawRect = new RectF();
    private Rect bitmapRect = new Rect();

    private float frameLineWidth, RADIUS;
    private int frameColor = Color.parseColor("#48B7F7");
    private Paint framePaint;
    private RectF focusedDrawRect = new RectF();

    private float TOUCHBOUNDS;
    private AnnotationDragHelper.DragMode dragMode = AnnotationDragHelper.DragMode.TAP_RECT;
    private float oldRawX, oldRawY;
    private KMWorker.Job<Boolean> updateAnnotAttrTask;

    /**
     * These are static, so one setting covers every sound annotation. The drag flag controls the
     * magnifier while the icon is moved, and the zoom flag controls it for any other drag mode.
     */
    public static boolean enableDragShowMagnifier, enableZoomShowMagnifier;

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, KMPDFSoundAnnotation pdfSoundAnnot) {
        super.onInit(readerView, pageView, kmpdfPage, pdfSoundAnnot);
        soundAnnotation = pdfSoundAnnot;
        context = readerView.getContext();

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        soundBitmap = KMBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_1);

        frameLineWidth = KMScreenUtils.dp2px(readerView.getContext(), 1);
        // onDraw spreads TOUCHBOUNDS half on each side of the icon to form the focus frame.
        TOUCHBOUNDS = KMScreenUtils.dp2px(readerView.getContext(), 20);
        RADIUS = KMScreenUtils.dp2px(readerView.getContext(), 4);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dash intervals alternate on and off lengths in pixels: 10 drawn, then 8 skipped,
        // repeated along the frame.
        framePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));
    }

    @Override
    public KMPDFSoundAnnotation onGetAnnotation() {
        return soundAnnotation;
    }

    @Override
    public void onAnnotAttrChange() {
        if (readerView == null || pageView == null) {
            return;
        }

        // The page size at zoom 1 keeps area independent of zoom. An empty size returns early and
        // leaves area as it was.
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }
        area.set(kmpdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), soundAnnotation.getRect()));
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // area is in unzoomed units, and scaling it on each draw turns it into canvas pixels. For
        // example, an area 40 wide at scale 2.5 draws 100 wide.
        KMMathUtils.scaleRectF(area, drawRect, scale);

        // A null or recycled bitmap draws no icon, but the focus frame is still drawn.
        if (soundBitmap != null && !soundBitmap.isRecycled()) {
            bitmapRect.set(0, 0, soundBitmap.getWidth(), soundBitmap.getHeight());
            // The source is the whole bitmap and the destination is drawRect, so the icon
            // stretches to the annotation's rectangle whatever its aspect.
            canvas.drawBitmap(soundBitmap, bitmapRect, drawRect, bitmapPaint);
        }

        if (isFocused()) {
            focusedDrawRect.set(drawRect);
            // A negative inset grows the rect: with TOUCHBOUNDS at 40 px, each side moves out by
            // 20 px. This rect is also the hit area that onTouchEvent checks, and it is refreshed
            // only while focused.
            focusedDrawRect.inset(-TOUCHBOUNDS / 2, -TOUCHBOUNDS / 2);
            canvas.drawRect(focusedDrawRect, framePaint);
        }
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // x and y are tested against area directly, so they must be in area's unzoomed units. A
        // hit on a non-focusable annotation returns false and leaves focus unchanged. A miss
        // clears focus and so returns false.
        if (area != null && area.contains(x, y)) {
            if (checkFocusable()) {
                setFocused(true);
                showContextMenu(readerView, pageView, area);
            } else {
                return false;
            }
        } else {
            setFocused(false);
        }
        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float scale = pageView != null ? pageView.getScaleValue() : 1;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press is accepted only inside the frame as it was last drawn while focused.
                if (!focusedDrawRect.contains(event.getX(), event.getY())) {
                    return false;
                }
                // dragMode is always TAP_RECT here and nothing in this class changes it, so only
                // enableDragShowMagnifier can open the magnifier.
                dragMode = AnnotationDragHelper.DragMode.TAP_RECT;
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();

                dismissContextMenu(readerView);
                if (readerView != null) {
                    // Drops any save still queued from an earlier release before a new drag
                    // starts.
                    readerView.cancelJob(updateAnnotAttrTask);
                }
                if ((dragMode != AnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier) ||
                        (dragMode == AnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                    showMagnifierWindow();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen deltas are divided by the zoom to give unzoomed units: a 30 px move
                // at scale 1.5 is a step of 20. The old position is reset after each move, so
                // every event passes only its own step.
                float tmpX = (event.getRawX() - oldRawX) / scale;
                float tmpY = (event.getRawY() - oldRawY) / scale;
                AnnotationDragHelper.translateAnnotation(soundAnnotation, area, dragMode, tmpX, tmpY, scale, isKeepingAspectRatio);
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
                // Release queues the save and shows the menu again at the new area. Cancel only
                // hides the magnifier, queuing no save and showing no menu.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
                dismissMagnifierWindow();
                break;
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
                break;
        }
        return true;
    }

    private void updateAnnotAttr() {
        if (readerView == null) {
            return;
        }
        // Cancelling before replacing the task keeps at most one save from this annotation
        // pending.
        readerView.cancelJob(updateAnnotAttrTask);
        updateAnnotAttrTask = new UpdateAnnotAttrJob() {
            @Override
            public Boolean doInBackground() {
                // The job checks view, page, dragArea and annotation again when it runs, returning
                // false on the first that is missing, invalid or empty.
                if (readerView == null || pageView == null) {
                    return false;
                }
                if (kmpdfPage == null || !kmpdfPage.isValid()) {
                    return false;
                }
                if (dragArea == null || dragArea.isEmpty()) {
                    return false;
                }
                if (soundAnnotation == null || !soundAnnotation.isValid()) {
                    return false;
                }

                RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if (pageSize.isEmpty()) {
                    return false;
                }
                // This reverses the mapping in onAnnotAttrChange: dragArea goes from unzoomed view
                // units back to page coordinates, using the same page size and crop flag. The
                // job's result is whether setRect succeeded.
                RectF newRect = kmpdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), dragArea);
                return soundAnnotation.setRect(newRect);
            }
        };
        readerView.equeueJob(updateAnnotAttrTask);
    }

}
