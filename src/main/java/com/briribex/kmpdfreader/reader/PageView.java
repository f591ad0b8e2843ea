/*
 * A ViewGroup that draws one document page from two render targets: a whole-page bitmap stretched
 * over the view, and a high-quality bitmap covering only the part of the view that lies inside the
 * parent. Attaching registers this view as load listener on both targets and posts a task that
 * refreshes the normal render and then the high-quality one; the second step reads isShouldDrawHQ,
 * which the first sets, so that order matters. When a load completes, onLoadComplete copies the
 * high-quality patch geometry into fields and invalidates. onDraw then paints the normal bitmap
 * around that patch and the high-quality bitmap inside it.
 */
package com.briribex.kmpdfreader.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.briribex.kmpdfkit.document.KMPDFDocument;
import com.briribex.kmpdfkit.page.KMPDFPage;

public class PageView extends ViewGroup implements PDFApperenceTarget.OnLoadApperenceListener {

    private final static String TAG = "PageView";
    private final static int DEFAULT_WIDTH = 540;
    private PDFApperenceTarget normalApperence;
    private PDFApperenceTarget hqApperence;
    private int normalApRequestWidth = DEFAULT_WIDTH;
    private Rect apperecenRect = new Rect();
    private Rect pageViewRect = new Rect();
    private int bgColor = Color.WHITE;
    protected volatile ReaderView parent;
    private boolean isShouldDrawHQ = false;
    protected KMPDFDocument kmpdfDocument;
    protected float scaleValue;
    protected int pageNum;
    /**
     * Upper bound compared against width × height × 4 of the normal render request in
     * refreshNormalApperence.
     */
    private float maxDrawPixel = 80 * 1080 * 192;

    private Rect tmpRect = new Rect();

    /**
     * Geometry of the high-quality bitmap that actually finished loading, copied in
     * onLoadComplete, so onDraw places it where its request put it even while a newer request is
     * pending.
     */
    private int hqPatchX, hqPatchY, hqPatchW, hqPatchH;

    /**
     * Parent size captured in onMeasure; refreshHQApperence clips the high-quality patch to this
     * area.
     */
    private int parentWidth;
    private int parentHeight;

    protected KMPDFPage kmpdfPage;

    public PageView(Context context) {
        super(context);
        initView(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        normalApperence = new PDFApperenceTarget(context, false, false);
        hqApperence = new PDFApperenceTarget(context, false, true);
        setWillNotDraw(false);
        setBackground(null);
    }

    /**
     * Pushes the color to both targets and keeps it for onDraw, which fills the canvas with it
     * when no normal bitmap exists.
     */
    void setReadBackgroudColor(int bgColor) {
        if (normalApperence != null) {
            normalApperence.setBgColor(bgColor);
        }
        if (hqApperence != null) {
            hqApperence.setBgColor(bgColor);
        }

        this.bgColor = bgColor;
    }

    /**
     * Also pulls the parent's reading color, which does nothing until setParentView has set a
     * parent.
     */
    protected void setKmpdfDocument(KMPDFDocument kmpdfDocument) {
        this.kmpdfDocument = kmpdfDocument;
        normalApperence.setKmpdfDocument(kmpdfDocument);
        hqApperence.setKmpdfDocument(kmpdfDocument);

        updateBackgroundColor();
    }

    void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    void setParentView(ReaderView parentView) {
        this.parent = parentView;
        setReadBackgroudColor(parentView.getReadBackgroudColor());
    }

    public ReaderView getParentView() {
        return parent;
    }

    public float getScaleValue() {
        return scaleValue;
    }

    public int getPageNum() {
        return pageNum;
    }

    /**
     * Both targets get the new index, so a view reused by Recycler renders its new page on the
     * next refresh.
     */
    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
        normalApperence.setPageIndex(pageNum);
        hqApperence.setPageIndex(pageNum);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        normalApperence.registerOnLoadApperenceListener(this);
        hqApperence.registerOnLoadApperenceListener(this);
        // Posted rather than run at once; onDetachedFromWindow removes it so it cannot run against
        // released targets.
        post(refreshApTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        normalApperence.unregisterOnLoadApperenceListener();
        hqApperence.unregisterOnLoadApperenceListener();
        normalApperence.cancel(true);
        normalApperence.release();
        hqApperence.cancel(true);
        hqApperence.release();
        removeCallbacks(refreshApTask);
    }

    /**
     * Normal refresh runs first because it decides isShouldDrawHQ, which the high-quality refresh
     * checks.
     */
    private Runnable refreshApTask = new Runnable() {

        @Override
        public void run() {
            refreshNormalApperence();
            refreshHQApperence();
        }
    };

    public void refreshAppearance() {
        refreshAperence(false);
        refreshAperence(true);
    }

    void refreshAperence(boolean isHQ) {
        if (isHQ) {
            refreshHQApperence();
        } else {
            refreshNormalApperence();
        }
    }


    /**
     * Uses the laid-out width; before layout (width 0) estimates it from the parent's unzoomed
     * page size times its scale, e.g. 600 at scale 1.5 gives 900. Returns 0 with no parent and no
     * layout.
     */
    private int getExpectedWidth() {
        int expectedWidth = getWidth();
        if (expectedWidth == 0 && parent != null) {
            expectedWidth = (int) (parent.getPageNoZoomSize(pageNum).width() * parent.getScale());
        }
        return expectedWidth;
    }

    private int getExpectedHeight() {
        int expectedHeight = getHeight();
        if (expectedHeight == 0 && parent != null) {
            expectedHeight = (int) (parent.getPageNoZoomSize(pageNum).height() * parent.getScale());
        }
        return expectedHeight;
    }

    /**
     * Cancels pending loads without calling release, so bitmaps already held stay drawable.
     */
    void pauseRenderProcess() {
        if (normalApperence != null) normalApperence.cancel(false);
        if (hqApperence != null) hqApperence.cancel(false);
    }

    /**
     * Sizes the whole-page render: the parent's page width divided by its scale, shrunk when width
     * × height × 4 passes maxDrawPixel. Example: width 2000 for a 2000×2800 view gives
     * 2000*2800/2000*2000*4 = 22,400,000 > 16,588,800, so truncate ≈ 1.35 and the width becomes
     * about 1481, with HQ still wanted. A width of 1000 for a 1000×1400 view gives 5,600,000,
     * under the cap, so isShouldDrawHQ is cleared.
     */
    private void refreshNormalApperence() {
        normalApperence.cancel(false);
        int expectedWidth = getExpectedWidth();
        int expectedHeight = getExpectedHeight();
        // Without a size the aspect ratio below would divide by zero, so nothing is requested.
        if (expectedWidth == 0 || expectedHeight == 0) {
            return;
        }
        isShouldDrawHQ = true;
        if (parent != null) {
            normalApRequestWidth = (int) (parent.getPageSize(pageNum).width() / parent.getScale());
            // A zero page width from the parent falls back to 540.
            if (normalApRequestWidth == 0) {
                normalApRequestWidth = DEFAULT_WIDTH;
            } else {
                if (normalApRequestWidth * expectedHeight / expectedWidth * normalApRequestWidth * 4 > maxDrawPixel) {
                    float truncate = normalApRequestWidth * expectedHeight / expectedWidth * normalApRequestWidth * 4 / maxDrawPixel;
                    normalApRequestWidth = (int) (normalApRequestWidth / truncate);
                } else {
                    isShouldDrawHQ = false;
                }
            }
        } else {
            normalApRequestWidth = DEFAULT_WIDTH;
        }

        normalApperence.setPatchW(normalApRequestWidth);
        // Patch height keeps the view's aspect ratio, e.g. 540 wide for a 1000×1400 view gives
        // 756.
        normalApperence.setPatchH((int) (normalApRequestWidth * ((float) expectedHeight / expectedWidth)));
        // In crop mode the full page is rendered larger, so the crop bounds fill the patch, and
        // the patch shifts to the crop origin. Example: patch 500, page width 600, crop width 400
        // at left 100 gives render width 750 and patchX 125.
        if (parent != null && parent.isCropMode()) {
            // The page is fetched lazily and cached in kmpdfPage, refetched when invalid; if still
            // unavailable nothing is loaded.
            if (kmpdfPage == null || !kmpdfPage.isValid()) {
                kmpdfPage = kmpdfDocument.pageAtIndex(pageNum);
                if (kmpdfPage == null || !kmpdfPage.isValid()) {
                    return;
                }
            }
            RectF pageSize = kmpdfPage.getSize();
            RectF cropBounds = kmpdfPage.getCropBounds();
            normalApperence.setWidth((int) (normalApperence.getPatchW() * pageSize.width() / cropBounds.width()));
            normalApperence.setHeight((int) (normalApperence.getPatchH() * pageSize.height() / cropBounds.height()));
            normalApperence.setPatchX((int) (normalApperence.getPatchW() / cropBounds.width() * cropBounds.left));
            normalApperence.setPatchY((int) (normalApperence.getPatchH() / cropBounds.height() * cropBounds.top));
        } else {
            normalApperence.setWidth(normalApperence.getPatchW());
            normalApperence.setHeight(normalApperence.getPatchH());
            normalApperence.setPatchX(0);
            normalApperence.setPatchY(0);
        }
        normalApperence.setPageIndex(pageNum);
        normalApperence.loadApperence();
    }

    /**
     * Renders only the visible part at full view resolution. The previous bitmap is released
     * first. At parent scale below 1.1 the step is skipped when the normal render was already full
     * size.
     */
    private void refreshHQApperence() {
        hqApperence.release();
        hqApperence.cancel(true);
        if (parent != null) {
            if (parent.getScale() < 1.1 && !isShouldDrawHQ) {
                return;
            }
        }
        int expectedWidth = getExpectedWidth();
        int expectedHeight = getExpectedHeight();
        if (expectedWidth == 0 || expectedHeight == 0) {
            return;
        }
        int patchX;
        int patchY;
        // Width of the overlap between this view and the parent, e.g. left -300, right 900,
        // parentWidth 1080 gives 900, starting at patchX 300.
        int right = Math.min(getRight(), parentWidth)
                - Math.max(0, getLeft());
        int bottom = Math.min(getBottom(), parentHeight)
                - Math.max(0, getTop());
        if (parent != null && parent.isCropMode()) {
            if (kmpdfPage == null || !kmpdfPage.isValid()) {
                kmpdfPage = kmpdfDocument.pageAtIndex(pageNum);
                if (kmpdfPage == null || !kmpdfPage.isValid()) {
                    return;
                }
            }

            RectF pageSize = kmpdfPage.getSize();
            RectF cropBounds = kmpdfPage.getCropBounds();
            // Same crop-mode enlargement as the normal render, with the crop origin added to the
            // patch position.
            expectedWidth = (int) (expectedWidth * pageSize.width() / cropBounds.width());
            expectedHeight = (int) (expectedHeight * pageSize.height() / cropBounds.height());
            patchX = (int) (Math.max(0, -getLeft()) + expectedWidth / pageSize.width() * cropBounds.left);
            patchY = (int) (Math.max(0, -getTop()) + expectedHeight / pageSize.height() * cropBounds.top);
        } else {
            patchX = Math.max(0, -getLeft());
            patchY = Math.max(0, -getTop());
        }

        // Loads only when some part of the view is visible; otherwise the bitmap just released
        // stays empty.
        if (right > 0 && bottom > 0) {
            hqApperence.setWidth(expectedWidth);
            hqApperence.setHeight(expectedHeight);
            hqApperence.setPatchX(patchX);
            hqApperence.setPatchY(patchY);
            hqApperence.setPatchW(right);
            hqApperence.setPatchH(bottom);
            hqApperence.setPageIndex(pageNum);
            hqApperence.loadApperence();
        }
        // Patch position in view coordinates without the crop shift, which onDraw uses to place
        // the bitmap.
        hqApperence.setHqOffsetX(Math.max(0, -getLeft()));
        hqApperence.setHqOffsetY(Math.max(0, -getTop()));
    }

    void removeHQ() {
        hqApperence.cancel(true);
        hqApperence.release();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Assumes the parent is a ReaderView.
        ReaderView parentView = (ReaderView) getParent();
        parentWidth = parentView.getMeasuredWidth();
        parentHeight = parentView.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // A view whose area is at most 1920×1080 requests its own width, a larger one 540. A zero
        // area gives Infinity, which selects width 0. refreshNormalApperence overwrites this
        // whenever a parent is set.
        if (1920f * 1080f / (getWidth() * getHeight()) >= 1) {
            normalApRequestWidth = getWidth();
        } else {
            normalApRequestWidth = DEFAULT_WIDTH;
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The high-quality rectangle is clipped out so the stretched normal bitmap is not painted
        // beneath it; restore lifts the clip before the high-quality bitmap is drawn. API 26 and
        // later use clipOutRect, older levels clipRect with DIFFERENCE.
        canvas.save();
        // Set only when the normal bitmap is drawn; otherwise the whole canvas is filled with
        // bgColor.
        boolean hqLoaded = false;
        if (checkApperence(hqApperence)) {
            pageViewRect.set(hqPatchX, hqPatchY, hqPatchX + hqPatchW, hqPatchY + hqPatchH);
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                canvas.clipOutRect(pageViewRect);
            } else {
                canvas.clipRect(pageViewRect, Region.Op.DIFFERENCE);
            }
        }
        tmpRect.set(pageViewRect);
        if (checkApperence(normalApperence)) {
            pageViewRect.set(0, 0, getWidth(), getHeight());
            apperecenRect.set(0, 0, normalApperence.getApperence()
                    .getWidth(), normalApperence.getApperence().getHeight());
            canvas.drawBitmap(normalApperence.getApperence(), apperecenRect, pageViewRect, null);
            hqLoaded = true;
        }
        canvas.restore();
        if (checkApperence(hqApperence)) {
            pageViewRect.set(hqPatchX, hqPatchY, hqPatchX + hqPatchW, hqPatchY + hqPatchH);
            apperecenRect.set(0, 0, hqApperence.getApperence()
                    .getWidth(), hqApperence.getApperence().getHeight());
            canvas.drawBitmap(hqApperence.getApperence(), apperecenRect,
                    pageViewRect, null);
        }
        if (!hqLoaded) {
            canvas.drawColor(bgColor);
        }
    }

    public void updateBackgroundColor() {
        if (parent != null) {
            setReadBackgroudColor(parent.getReadBackgroudColor());
        }
    }

    /**
     * A target is drawable only while its bitmap exists and is not recycled.
     */
    private boolean checkApperence(PDFApperenceTarget apTarget) {
        if (apperecenRect == null) {
            return false;
        }
        return apTarget.getApperence() != null
                && !apTarget.getApperence().isRecycled();
    }

    /**
     * Only high-quality loads carry patch geometry; either kind triggers a redraw.
     */
    @Override
    public void onLoadComplete(boolean isHQ) {
        if (isHQ) {
            hqPatchX = hqApperence.getHqOffsetX();
            hqPatchY = hqApperence.getHqOffsetY();
            hqPatchW = hqApperence.getPatchW();
            hqPatchH = hqApperence.getPatchH();
        }
        invalidate();
    }

    /**
     * Called by Recycler before pooling. Unlike onDetachedFromWindow it cancels loads and drops
     * the document and cached page but does not release bitmaps.
     */
    protected void detach() {
        normalApperence.cancel(true);
        hqApperence.cancel(true);
        normalApperence.setKmpdfDocument(null);
        hqApperence.setKmpdfDocument(null);
        kmpdfPage = null;
    }

    protected void attach() {
    }
}
