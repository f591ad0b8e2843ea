/*
 * Shows the pages of a PDF document as child page views that are laid out and scrolled by
 * swappable helper objects. Setting a document queues a job on a worker that reads every page
 * size. When the job succeeds, the next onLayout has the active layout manager compute page
 * rectangles in content coordinates. onLayout then works out which pages overlap the visible
 * rectangle at the current scroll offset, re-lays out or recycles existing children and adds
 * missing ones from a recycler. Touch input goes to a gesture detector, a pinch detector and the
 * active scroll helper. Pinch zoom rescales the layout and recomputes the offset around the pinch
 * focus, and the end of a drag, fling or jump posts a high-quality redraw of the children.
 */
package com.briribex.kmpdfreader.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.Registry;
import com.briribex.kmpdfkit.document.KMPDFDocument;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfreader.loader.KMAnnotGlideUrlLoad;
import com.briribex.kmpdfreader.loader.KMPageGlideUrlLoad;
import com.briribex.kmpdfreader.loader.PDFAnnotBitmapUrl;
import com.briribex.kmpdfreader.loader.PDFPageBitmapUrl;
import com.briribex.kmpdfreader.utils.KMWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the pinch, gesture and scroll-helper listener interfaces itself, so every detector
 * and both scroll helpers report straight back into this view.
 */
public class ReaderView extends ViewGroup implements ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener, PDFScrollHelper.OnScrollListener {

	private final static String TAG = "ReaderView";
	/**
	 * Bounds for the zoom factor. onScale clamps the accumulated scale into this range after every
	 * pinch step.
	 */
	private final static float SCALE_MIN = 0.5f;
	private final static float SCALE_MAX = 50;
	private ScaleGestureDetector scaleGestureDetector;
	private GestureDetector gestureDetector;
	/**
	 * One helper of each kind exists per mode. pdfScrollHelper and pdfLayoutManager point at
	 * whichever pair isContinueMode selects, and setContinueMode swaps both together.
	 */
	private PDFSinglerScrollHelper pdfSinglerScrollHelper;
	private PDFContinueScrollHelper pdfContinueScrollHelper;
	private PDFScrollHelper pdfScrollHelper;
	private PDFSingleLayoutManager pdfSingleLayoutManager;
	private PDFContinueLayoutManager pdfContinueLayoutManager;
	private PDFLayoutManager pdfLayoutManager;
	/**
	 * Runs the page-size loading job and any job queued through equeueJob; it is cleared when the
	 * view leaves the window.
	 */
	KMWorker worker;
	private Recycler mRecycler;
    protected IReaderViewCallback iReaderViewCallback;
    private boolean isVerticalMode = true;
    private boolean isContinueMode = true;
    private boolean isDoublePageMode = true;
    private boolean isCoverPageMode = true;
    /**
     * Written by the background load job under loadPageLock and read on the UI thread for range
     * checks.
     */
    private int pageCount = 0;

    /**
     * Page sizes in page order, indexed by page number, handed to the layout manager by
     * refreshLayout.
     */
    private List<RectF> pagesizes;

    /**
     * Gates onLayout and refreshLayout: nothing is laid out until the latest load job has finished
     * successfully.
     */
    private boolean loadPageSucc = false;
    /**
     * Held by the load job while it reads page sizes. loadPage takes it to cancel the previous
     * job, so that job's loop must first notice cancelLoadPage and return.
     */
    private final Object loadPageLock = new Object();
    private boolean cancelLoadPage = false;
    /**
     * Makes the next onLayout recompute page rectangles and drop all children so they are rebuilt
     * at their new positions.
     */
    private boolean shouldRefreshItemLocations = false;
    private boolean isScreenVertical = true;
    protected boolean isCanScroll = true;
    private int mCurrentPageNum = 0;
    /**
     * Target of a pending setDisplayPageIndex; -1 means no pending jump, and a touch-down resets
     * it to -1.
     */
    private int jumpPageNum = -1;

    /**
     * Top-left corner of the visible rectangle in content coordinates. Children are placed at
     * their page rectangle minus these values.
     */
    private float offsetHorizontal = 0.0f, offsetVertical = 0.0f;
    private float scale = 1;
    private float scaleFocusX, scaleFocusY;
    /**
     * Fractions of the current spread's width and height that lay under the pinch focus when the
     * pinch began, used only outside continuous mode.
     */
    private float singlerScrollSlideshowScaleRatius_X, singlerScrollSlideshowScaleRatius_Y;

    /**
     * Set when a pinch ends so the following layout posts a high-quality refresh of the children.
     */
    private boolean hasScaled = false;
    private boolean isConfigChanged = false;
    protected boolean isInterceptTouchEvent = false;

    /**
     * Page number to flag. false means the page must be visible but has no laid-out child yet;
     * true means an existing child was placed for it.
     */
    private SparseBooleanArray shouldShowIndex = new SparseBooleanArray();
    private RectF layoutTmpPos = new RectF();
    private int readerviewWidth;
    private int readerviewHeight;
    private int readBackgroudColor = Color.WHITE;
    protected boolean isDoubleFingerTouch = false;
    private boolean isCropMode;
    /**
     * Reused by onLayout to collect children to drop, so they are not removed while the child list
     * is being indexed.
     */
    private ArrayList<PageView> removeTmpArray = new ArrayList<PageView>();
    private boolean isDoLongPress = false;
    private RectF readerRect = new RectF();

    protected KMPDFDocument kmpdfDocument;
    private KMWorker.Job<Boolean> loadPageTask;
    private SparseArray<RectF> pagesLocations;

    public KMPDFDocument getKmpdfDocument() {
        return kmpdfDocument;
    }

    public ReaderView(Context context) {
		super(context);
		initView(context);
	}

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		mRecycler = new Recycler(this);

		pdfContinueScrollHelper = new PDFContinueScrollHelper(this);
		pdfSinglerScrollHelper = new PDFSinglerScrollHelper(this);
		pdfContinueScrollHelper.setOnScrollListener(this);
		pdfSinglerScrollHelper.setOnScrollListener(this);

		pdfScrollHelper = isContinueMode ? pdfContinueScrollHelper : pdfSinglerScrollHelper;

		pdfContinueLayoutManager = new PDFContinueLayoutManager(this);
		pdfSingleLayoutManager = new PDFSingleLayoutManager(this);

		pdfLayoutManager = isContinueMode ? pdfContinueLayoutManager : pdfSingleLayoutManager;

		scaleGestureDetector = new ScaleGestureDetector(context, this);
		gestureDetector = new GestureDetector(context, this);

		worker = new KMWorker();

		setWillNotDraw(false);
		setBackground(null);
	}

    /**
     * Does nothing once worker is null, so callers need no null check.
     */
    public void equeueJob(KMWorker.Job job) {
        if (worker != null) {
            worker.equeue(job);
        }
    }

    public void cancelJob(KMWorker.Job job) {
        if (worker != null) {
            worker.clear(job);
        }
    }

    public void setReadBackgroudColor(int color) {
        readBackgroudColor = color;
        invalidateChildrenAp();
    }

    public void setReaderViewCallback(IReaderViewCallback callback) {
        iReaderViewCallback = callback;
    }

    public IReaderViewCallback getReaderViewCallback() {
        return iReaderViewCallback;
    }

    public int getReadBackgroudColor() {
        return readBackgroudColor;
    }

    public void setDisplayPageIndex(int displayPageIndex) {
        setDisplayPageIndex(displayPageIndex, true);
    }

    /**
     * Accepts only 0 to pageCount - 1: with 10 pages, index 10 fails 10 + 1 > 10 and is ignored.
     * The old page number is captured before the post, so the recorded last-jump page is the one
     * shown before this call.
     */
    public void setDisplayPageIndex(int displayPageIndex, boolean recordLastPageJump) {
        if (displayPageIndex + 1 > pageCount || displayPageIndex < 0) {
            return;
        }
        final int tmpPageNum = mCurrentPageNum;
        if (pdfScrollHelper != null) {
            // Stops any running scroll or fling first so it cannot move the offset after the jump.
            pdfScrollHelper.abortScroll();
        }
        jumpPageNum = displayPageIndex;
        // The switch is deferred to the UI thread's queue. removeAllViews forces the next layout
        // to rebuild children around the new page.
        post(() -> {
            mCurrentPageNum = displayPageIndex;
            pdfScrollHelper.setDisplayIndex(displayPageIndex);
            removeAllViews();
            if (iReaderViewCallback != null) {
                if (recordLastPageJump)
                    iReaderViewCallback.onRecordLastJumpPageNum(tmpPageNum);
                // If a touch-down reset jumpPageNum to -1 before this ran, the callback reports
                // the current page instead.
                iReaderViewCallback.onMoveToChild(jumpPageNum < 0 ? mCurrentPageNum : jumpPageNum);
            }
        });
    }

    /**
     * True only when the page has a child whose bounds touch the view's bounds; the edges are
     * inclusive. A page without a child view counts as off screen.
     */
    public boolean isPageInScreen(int pageNum) {
        for (int i = 0; i < getChildCount(); i++) {
            PageView pageView = (PageView) getChildAt(i);
            if (pageView == null) {
                continue;
            }
            if (pageNum == pageView.getPageNum()) {
                return pageView.getTop() <= getHeight() && pageView.getBottom() >= 0 &&
                        pageView.getLeft() <= getWidth() && pageView.getRight() >= 0;
            }
        }
        return false;
    }

    public void invalidateChild(int pageNum) {
        for (int i = 0; i < getChildCount(); i++) {
            PageView pageView = (PageView) getChildAt(i);
            if (pageView == null) {
                return;
            }
            if (pageNum == pageView.getPageNum()) {
                pageView.invalidate();
                break;
            }
        }
    }

    public void invalidateAllChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
    }

    /**
     * Refreshes the low-quality appearance and then the high-quality one for the single child
     * showing this page.
     */
    public void invalidateChildAp(int pageNum) {
        for (int i = 0; i < getChildCount(); i++) {
            PageView pageView = (PageView) getChildAt(i);
            if (pageView == null) {
                return;
            }
            if (pageNum == pageView.getPageNum()) {
                pageView.refreshAperence(false);
                pageView.refreshAperence(true);
                break;
            }
        }
    }

    /**
     * Also reapplies the background colour, which is why setReadBackgroudColor goes through here.
     */
    public void invalidateChildrenAp() {
        for (int i = 0; i < getChildCount(); i++) {
            PageView pageView = (PageView) getChildAt(i);
            pageView.updateBackgroundColor();
            pageView.refreshAperence(false);
            pageView.refreshAperence(true);
        }
    }

    public float getPDFScale(int pageNum) {
        return pdfLayoutManager.getRealPDFScale(pageNum);
	}

	float getScale() {
		return scale;
	}

    public float getContentWidth() {
        return pdfLayoutManager == null ? 0 : pdfLayoutManager.getContentWidth();
    }

    public float getContentHeight() {
        return pdfLayoutManager == null ? 0 : pdfLayoutManager.getContentHeight();
    }

    public int getPageCount() {
        return pageCount;
    }

    public boolean isVerticalMode() {
        return isVerticalMode;
    }

    /**
     * This and the other mode setters only store the flag and mark positions stale; the actual
     * relayout happens in the next onLayout.
     */
    public void setVerticalMode(boolean isVerticalMode) {
        this.isVerticalMode = isVerticalMode;
        shouldRefreshItemLocations = true;
        requestLayout();
        invalidate();
    }

    public boolean isContinueMode() {
        return isContinueMode;
    }

    /**
     * Swaps scroll helper and layout manager together so scrolling and layout always use the same
     * mode.
     */
    public void setContinueMode(boolean isContinueMode) {
        this.isContinueMode = isContinueMode;
        pdfScrollHelper = isContinueMode ? pdfContinueScrollHelper : pdfSinglerScrollHelper;
        pdfLayoutManager = isContinueMode ? pdfContinueLayoutManager : pdfSingleLayoutManager;
        shouldRefreshItemLocations = true;
        requestLayout();
        invalidate();
    }

    public boolean isDoublePageMode() {
        return isDoublePageMode;
    }

    public void setDoublePageMode(boolean isDoublePageMode) {
        this.isDoublePageMode = isDoublePageMode;
        shouldRefreshItemLocations = true;
        requestLayout();
        invalidate();
    }

    public boolean isCoverPageMode() {
        return isCoverPageMode;
    }

    public void setCoverPageMode(boolean isCoverPageMode) {
        this.isCoverPageMode = isCoverPageMode;
        shouldRefreshItemLocations = true;
        requestLayout();
        invalidate();
    }

    /**
     * Starts a fresh page-size load; the view stays empty until it completes.
     */
    public void setKMPDFDocument(KMPDFDocument kmpdfDocument) {
        this.kmpdfDocument = kmpdfDocument;
        loadPage();
    }

    public boolean isCropMode() {
        return isCropMode;
    }

    /**
     * Page sizes differ between crop bounds and full page size, so a real change reloads all
     * sizes, and an unchanged value does not.
     */
    public void setCropMode(boolean isCropMode) {
        if (isCropMode != this.isCropMode) {
            this.isCropMode = isCropMode;
            reloadPages();
        }
        this.isCropMode = isCropMode;
    }

    public int getPageNum() {
        return mCurrentPageNum;
    }

    /**
     * Returned rectangle is in content coordinates, before the scroll offset is subtracted.
     */
    RectF getPagePos(int pageNum) {
        return pdfLayoutManager == null ? new RectF() : pdfLayoutManager.getPageRect(pageNum);
    }

    /**
     * Keeps only width and height, moving the origin to 0,0.
     */
    public RectF getPageSize(int pageNum) {
        if (pdfLayoutManager == null) {
            return new RectF();
        }
        RectF rect = pdfLayoutManager.getPageRect(pageNum);
        RectF sizeRect = new RectF(0, 0, rect.width(), rect.height());
        return sizeRect;
    }

    public RectF getPageNoZoomSize(int pageNum) {
        if (pdfLayoutManager == null) {
            return new RectF();
        }
        // Copied so callers can modify the result without touching the layout manager's rectangle.
        RectF rect = pdfLayoutManager.getPageNoZoomRect(pageNum);
        RectF sizeRect = new RectF(rect);

        return sizeRect;
    }

    public void reloadPages() {
        loadPage();
    }

    /**
     * Run on each successful load, after the relayout has been requested.
     */
    private Runnable onLoadPageCompleteTask = null;

    public void setOnLoadPageCompleteTask(Runnable onLoadPageCompleteTask) {
        this.onLoadPageCompleteTask = onLoadPageCompleteTask;
    }

    /**
     * Raising the flag before taking the lock lets a running job's loop exit at its next page.
     * Otherwise this call would block until that job had read every page.
     */
    private void loadPage() {
        cancelLoadPage = true;
        synchronized (loadPageLock) {
            cancelJob(loadPageTask);
        }

        loadPageTask = new KMWorker.Job<Boolean>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // Drops Glide's in-memory bitmaps before the new load, so no stale page images are
                // reused.
                clearMemoryCache();
            }

            @Override
            public Boolean doInBackground() {
                // Empties Glide's disk cache and the cache folder before reading sizes. A missing
                // document then ends the job with false, leaving the view empty.
                clearDiskCache();
                if (kmpdfDocument == null) {
                    return false;
                }
                synchronized (loadPageLock) {
                    pageCount = kmpdfDocument.getPageCount();
                    // Fresh collections are built on each load. Appending at index i in loop order
                    // keeps the list index equal to the page number.
                    pagesizes = Collections.synchronizedList(new ArrayList<RectF>(pageCount));
                    pagesLocations = new SparseArray<>(pageCount);
                    // Releases any pages the document still holds before each page is opened again
                    // below.
                    kmpdfDocument.releaseAllPages();
                    for (int i = 0; i < pageCount; i++) {
                        RectF size;
                        if (cancelLoadPage) {
                            return false;
                        }
                        KMPDFPage pdfPage = kmpdfDocument.pageAtIndex(i);
                        if (pdfPage != null) {
                            // Crop bounds are copied and moved to the origin, so only their size
                            // remains. Crop bounds (20, 30, 520, 730) become (0, 0, 500, 700).
                            if (isCropMode) {
                                size = new RectF(pdfPage.getCropBounds());
                                size.offset(-size.left, -size.top);
                            } else {
                                size = pdfPage.getSize();
                            }
                            // A page that opened but reports no size fails the whole load.
                            if (size == null) {
                                return false;
                            }

                        } else {
                            // A page that cannot be opened falls back to the document's size for
                            // that index, or an empty rectangle, so it does not abort the load.
                            size = kmpdfDocument.getPageSize(i);
                            if (size == null) {
                                size = new RectF();
                            }
                        }
                        synchronized (pagesizes) {
                            pagesizes.add(i, size);
                        }
                    }
                }

                return true;
            }

            @Override
            public void onPostExecute(Boolean result) {
                // Results of a superseded job are ignored: a later loadPage has already replaced
                // loadPageTask.
                if (loadPageTask != this) {
                    return;
                }
                loadPageSucc = result;
                if (loadPageSucc) {
                    shouldRefreshItemLocations = true;
                    requestLayout();
                    invalidate();
                    if (onLoadPageCompleteTask != null) {
                        onLoadPageCompleteTask.run();
                    }
                }
            }
        };
        // Reset only after the new job exists. loadPageSucc stays false, blocking layout until
        // this job reports.
        cancelLoadPage = false;
        loadPageSucc = false;
        equeueJob(loadPageTask);
    }

    private void refreshLayout() {
        // No-op before a successful load. Otherwise it feeds the current sizes, screen orientation
        // and zoom into the layout manager and recomputes page rectangles.
        if (loadPageSucc)
            pdfLayoutManager.setPagesizes(pagesizes)
                    .setScreenVertical(isScreenVertical)
                    .setScale(scale)
                    .refresh();
    }

    /**
     * Kept as a single shared instance so drag, fling and jump starts can cancel a pending
     * high-quality refresh with removeCallbacks.
     */
    private Runnable refreshChildrenHQApperenceTask = new Runnable() {
		@Override
		public void run() {
			for (int i = 0; i < getChildCount(); i++) {
                PageView pageView = (PageView) getChildAt(i);
                pageView.refreshAperence(true);
			}
		}
    };

    /**
     * Both paths are posted, so the refresh runs after the current layout pass. Only the
     * high-quality runnable can be cancelled later.
     */
    private void refreshChildrenAperence(boolean shouldDrawHighQuality) {
        if (shouldDrawHighQuality){
            post(refreshChildrenHQApperenceTask);
		} else {
            post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < getChildCount(); i++) {
                        ((PageView) getChildAt(i)).refreshAperence(false);
                    }
                }
            });
        }
	}

	/**
	 * Drops the high-quality layer of every child; called when a pinch starts, since those images
	 * no longer match the new zoom.
	 */
	private void removeAllViewHQ() {
		for (int i = 0; i < getChildCount(); i++) {
            PageView pageView = (PageView) getChildAt(i);
			pageView.removeHQ();
		}
	}

    void clearMemoryCache() {
        Glide glide = Glide.get(getContext());
        if (glide != null) {
            glide.clearMemory();
        }
    }

    void clearDiskCache() {
        Glide glide = Glide.get(getContext());
        if (glide != null) {
            glide.clearDiskCache();
        }
        // Also removes a folder named after Glide's default disk cache directory under the
        // external cache directory.
        deleteFolderFile(getContext().getExternalCacheDir() + "/image_manager_disk_cache", true);
    }

    /**
     * Deletes depth first. A directory is deleted only if it is empty after its children were
     * removed; an empty path does nothing, and exceptions are printed and swallowed.
     */
    private void deleteFolderFile(String filePath, boolean deleteThisPath) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                if (file.isDirectory()) {
                    File files[] = file.listFiles();
                    for (File subFile : files) {
                        deleteFolderFile(subFile.getAbsolutePath(), true);
                    }
                }
                if (deleteThisPath) {
                    if (!file.isDirectory()) {
                        file.delete();
                    } else {
                        if (file.listFiles().length == 0) {
                            file.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers model loaders so Glide can turn page and annotation URL objects into bitmaps
        // through these factories.
        Glide glide = Glide.get(getContext());
        if (glide != null) {
            Registry registry = glide.getRegistry();
            if (registry != null) {
                registry.append(PDFAnnotBitmapUrl.class, Bitmap.class, new KMAnnotGlideUrlLoad.Factory());
                registry.append(PDFPageBitmapUrl.class, Bitmap.class, new KMPageGlideUrlLoad.Factory());
            }
            glide.setMemoryCategory(MemoryCategory.NORMAL);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // On detach, cached bitmaps are dropped, a pending high-quality refresh is cancelled,
        // recycled views are released and all queued jobs are cleared.
        clearMemoryCache();
        removeCallbacks(refreshChildrenHQApperenceTask);
        super.onDetachedFromWindow();
        if (mRecycler != null) {
            mRecycler.release();
        }

        if (worker != null)
            worker.clearAll();
    }

	/**
	 * Screen rotation may affect the layout, so the config change is recorded.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		isConfigChanged = true;
		// Orientation is read from the current resources and later passed to the layout manager by
		// refreshLayout.
		isScreenVertical = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        pdfScrollHelper.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The raw spec sizes become the visible rectangle's size in onLayout and the page-centre
		// test in findCurrentPageNum.
		readerviewWidth = MeasureSpec.getSize(widthMeasureSpec);
		readerviewHeight = MeasureSpec.getSize(heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Adds the child at index 0 with requestLayout suppressed, so adding during onLayout does not
	 * schedule another layout pass.
	 */
	private void addAndMeasureChild(PageView child, RectF pos) {
		// Add the child view
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
        addViewInLayout(child, 0, params, true);
        // Measure the child view
        int MeasureSpecWidth = (int) pos.width() | MeasureSpec.EXACTLY;
        int MeasureSpecHeight = (int) pos.height() | MeasureSpec.EXACTLY;
        child.measure(MeasureSpecWidth, MeasureSpecHeight);
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!loadPageSucc) {
            return;
        }

		// A width change of more than one pixel since the layout manager last computed positions,
		// such as after a resize, forces a full rebuild.
		if (pdfLayoutManager != null && Math.abs(pdfLayoutManager.getReaderWidth() - getMeasuredWidth()) > 1) {
            shouldRefreshItemLocations = true;
        }

		if (shouldRefreshItemLocations || isConfigChanged) {
			// Recalculate the page sizes
			refreshLayout();
			// All children are dropped and the scroll helper is pointed back at the current page,
			// so the page stays in place after the rebuild.
			removeAllViewsInLayout();
			pdfScrollHelper.setDisplayIndex(mCurrentPageNum);
			shouldRefreshItemLocations = false;
			isConfigChanged = false;

			refreshChildrenAperence(false);
            refreshChildrenAperence(true);
		}

		if (hasScaled) {
			refreshChildrenAperence(true);
			hasScaled = false;
		}

        // The visible range starts at the neighbours of the current page and the loops below widen
        // it.
        int startShowIndex = mCurrentPageNum - 1;
        int endShowIndex = mCurrentPageNum + 1;

        // Visible rectangle in content coordinates, compared directly against page rectangles.
        readerRect.set(offsetHorizontal, offsetVertical, offsetHorizontal + readerviewWidth, offsetVertical + readerviewHeight);

        shouldShowIndex.clear();

        RectF curRect = pdfLayoutManager.getPageRect(mCurrentPageNum);
        if (RectF.intersects(readerRect, curRect)) {
            shouldShowIndex.put(mCurrentPageNum, false);
        }

        // The loops move the show range bounds to the first page that is no longer visible
        for (; startShowIndex >= 0; startShowIndex--) {
            RectF nextRect = pdfLayoutManager.getPageRect(startShowIndex);
            if (RectF.intersects(readerRect, nextRect) || (startShowIndex - 1 >= 0 && RectF.intersects(readerRect, pdfLayoutManager.getPageRect(startShowIndex - 1)))) {
                shouldShowIndex.put(startShowIndex, false);
            } else {
                break;
            }
        }

        // Mirrors the backward walk, checking the page after instead; it stops at pageCount when
        // every later page qualifies.
        for (; endShowIndex < pageCount; endShowIndex++) {
            RectF nextRect = pdfLayoutManager.getPageRect(endShowIndex);
            if (RectF.intersects(readerRect, nextRect) || (endShowIndex + 1 < pageCount && RectF.intersects(readerRect, pdfLayoutManager.getPageRect(endShowIndex + 1)))) {
                shouldShowIndex.put(endShowIndex, false);
            } else {
                break;
            }
        }

        removeTmpArray.clear();
        for (int i = 0; i < getChildCount(); i++) {
            PageView child = (PageView) getChildAt(i);
            final int index = child.getPageNum();

            // Children outside the range are only collected here and removed after the loop,
            // because removing while indexing would skip children.
            if (index > endShowIndex || index < startShowIndex) {
                removeTmpArray.add(child);
            } else {
                // A child in range gets its current scale and its rectangle shifted into view
                // coordinates, and is marked as already present.
                child.setScaleValue(pdfLayoutManager.getRealPDFScale(index));
                layoutTmpPos.set(pdfLayoutManager.getPageRect(index));
                layoutTmpPos.offset(-offsetHorizontal, -offsetVertical);
                child.layout((int) layoutTmpPos.left, (int) layoutTmpPos.top, (int) layoutTmpPos.right, (int) layoutTmpPos.bottom);
                shouldShowIndex.put(index, true);
                findCurrentPageNum(index);
            }
        }

        // The recycler is told before each view is removed so it can reuse it.
        for (PageView child : removeTmpArray) {
            mRecycler.detachView(child);
            removeViewInLayout(child);
        }

		// Check whether any page view needs to be added
		boolean needAdd = false;
		for (int i = 0; i < shouldShowIndex.size(); i++) {
			if (!shouldShowIndex.valueAt(i)) {
				needAdd = true;
				break;
			}
		}

		// When every needed page already has a child, no views are created.
		if (!needAdd) {
            return;
        }

        // Add the missing page views
        for (int i = 0; i < shouldShowIndex.size(); i++) {
            if (!shouldShowIndex.valueAt(i)) {
                int index = shouldShowIndex.keyAt(i);
                // Any stale child already showing this page is dropped first, so no page gets two
                // views.
                removeViewIfExist(index);
                PageView child = obtainPageView(index);

                layoutTmpPos.set(pdfLayoutManager.getPageRect(index));

                // The child is measured with the page's size; only its position is shifted by the
                // scroll offset.
                addAndMeasureChild(child, layoutTmpPos);
                layoutTmpPos.offset(-offsetHorizontal, -offsetVertical);
                child.layout((int) layoutTmpPos.left, (int) layoutTmpPos.top, (int) layoutTmpPos.right, (int) layoutTmpPos.bottom);

                findCurrentPageNum(index);

                KMPDFPageView kmpdfPageView = (KMPDFPageView) child;
                // The annotation listener is one-shot per view: it clears itself before reporting,
                // so one attachment reports once.
                kmpdfPageView.setOnLoadAnnotationsCompleteTask(() -> {
                    kmpdfPageView.setOnLoadAnnotationsCompleteTask(null);
                    if (onAnnotationsLoadStatusChangedListener != null) {
                        onAnnotationsLoadStatusChangedListener.onAnnotationsLoadComplete(kmpdfPageView.pageNum);
                    }
                });
                // New page views share this view's soft keyboard listener.
                kmpdfPageView.setOnSoftKeyboardStatusChangedListener(onSoftKeyboardStatusChangedListener);
            }
        }
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		// Every removed PageView is detached, including those dropped by removeAllViews and
		// removeAllViewsInLayout.
		if(child == null || !(child instanceof PageView)){
			return;
		}
		PageView pageView = (PageView) child;
		pageView.detach();
	}

	protected PageView obtainPageView(int pageNumber) {
        // The recycler supplies a view for the page; it receives this parent, the document and its
        // scale before attach is called.
        PageView pageView = mRecycler.getView(pageNumber);
        pageView.setParentView(this);

        pageView.setKmpdfDocument(this.kmpdfDocument);

        pageView.setScaleValue(pdfLayoutManager.getRealPDFScale(pageNumber));
        pageView.attach();
        return pageView;
    }

	private void removeViewIfExist(int pageNum) {
        View child = getChild(pageNum);
        if (child != null) {
            mRecycler.detachView((PageView) child);
            removeViewInLayout(child);
        }
    }

    /**
     * Linear search over children; null when no child shows the page.
     */
    public View getChild(int pageNum) {
        View targetView = null;
        for (int i = 0; i < getChildCount(); i++) {
            PageView pageView = (PageView) getChildAt(i);
            if (pageView.pageNum == pageNum) {
                targetView = pageView;
                break;
            }
        }
        return targetView;
    }

	/**
	 * Pauses the rendering of every page view.
	 */
	public void pauseAllRenderProcess() {
		for (int i = 0; i < getChildCount(); i++) {
			PageView view = (PageView) getChildAt(i);
			if (view != null) {
				view.pauseRenderProcess();
			}
		}
	}

    /**
     * The current page changes only when the view's centre line is no longer strictly inside the
     * current page but is inside the candidate. For vertical mode with height 1000 and
     * offsetVertical 1500, the centre is 2000. A current page spanning 900 to 1900 fails, and a
     * candidate spanning 1950 to 2950 becomes current. readerviewHeight / 2 is integer division.
     */
    private void findCurrentPageNum(int addIndex) {
        RectF currentPageViewInfo = pdfLayoutManager.getPageRect(mCurrentPageNum);
        int tmpPageNum = mCurrentPageNum;

        boolean middleInCurrent = false;
        if (isVerticalMode) {
            if (currentPageViewInfo.top < (offsetVertical + readerviewHeight / 2) && currentPageViewInfo.bottom > (offsetVertical + readerviewHeight / 2)) {
                middleInCurrent = true;
            }
        } else {
            if (currentPageViewInfo.left < (offsetHorizontal + readerviewWidth / 2) && currentPageViewInfo.right > (offsetHorizontal + readerviewWidth / 2)) {
                middleInCurrent = true;
            }
        }
        if (!middleInCurrent) {
            RectF newPageViewInfo = pdfLayoutManager.getPageRect(addIndex);
            if (isVerticalMode) {
                if (newPageViewInfo.top < (offsetVertical + readerviewHeight / 2) && newPageViewInfo.bottom > (offsetVertical + readerviewHeight / 2)) {
                    mCurrentPageNum = addIndex;
                }
            } else {
                if (newPageViewInfo.left < (offsetHorizontal + readerviewWidth / 2) && newPageViewInfo.right > (offsetHorizontal + readerviewWidth / 2)) {
                    mCurrentPageNum = addIndex;
                }
            }
       }

        // The callback fires only on an actual change.
        if (tmpPageNum != mCurrentPageNum && iReaderViewCallback != null) {
            iReaderViewCallback.onMoveToChild(mCurrentPageNum);
        }
    }

	int calculateSlideshowIndex() {
		return calculateSlideshowIndex(mCurrentPageNum);
	}

	/**
	 * Maps a page to its spread. With a cover page the spreads are 0 | 1,2 | 3,4, so page 3 gives
	 * (3 + 1) / 2 = 2; without a cover, page 3 gives 3 / 2 = 1.
	 */
	int calculateSlideshowIndex(int pageNum) {
		if (isDoublePageMode) {
			if (isCoverPageMode) {
                pageNum = (pageNum + 1) / 2;
			} else {
                pageNum = pageNum / 2;
			}
		}
		return pageNum;
	}

	/**
	 * Unions the rectangles of the spread's pages; a final spread may hold a single page. With a
	 * cover and 4 pages, index 2 covers page 3 only, since page 4 is out of range.
	 */
	RectF getSlideshowRect(int index) {
		RectF result = new RectF();
		if (isDoublePageMode) {
			if (isCoverPageMode) {
				if (index == 0) {
                    result.set(getPagePos(0));
				} else {
                    result.set(getPagePos(index * 2 - 1));
					if (index * 2 < getPageCount()) {
                        result.union(getPagePos(index * 2));
					}
				}
			} else {
                result.set(getPagePos(index * 2));
				if (index * 2 + 1 < getPageCount()) {
                    result.union(getPagePos(index * 2 + 1));
				}
			}
		} else {
            result.set(getPagePos(index));
		}
		return result;
	}

	/**
	 * With a cover, 4 pages give a bound of 4 / 2 = 2, so indices 0 to 2 pass. Without a cover, 5
	 * pages give (5 - 1) / 2 = 2, also 0 to 2. Single-page mode needs index below pageCount.
	 */
	boolean checkSlideshowIndex(int index) {
		if (index < 0) {
            return false;
        }
        if (isDoublePageMode && isCoverPageMode) {
            if (index > pageCount / 2f) {
                return false;
            }
        } else if (isDoublePageMode && !isCoverPageMode) {
            if (index > (pageCount - 1) / 2f) {
                return false;
            }
        } else {
			if (index >= pageCount) {
                return false;
            }
        }
        return true;
	}


	/**
	 * Only stores the offset; the next onLayout places, adds and removes children for it.
	 */
	void setScrollOffset(float offsetHorizontal, float offsetVertical) {
		this.offsetHorizontal = offsetHorizontal;
		this.offsetVertical = offsetVertical;
		requestLayout();
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Intercepts only when the flag is set and the base class also intercepts.
		return isInterceptTouchEvent && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A new finger re-enables scrolling, clears the long-press state and cancels the pending
		// jump number.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			isCanScroll = true;
			isDoLongPress = false;
			jumpPageNum = -1;
		}

		boolean gestureDetectorTouched = gestureDetector.onTouchEvent(event);
		boolean pinchZoomChanged = false;
		boolean scrollHelperTouched = false;

		if (!gestureDetectorTouched) {
            // The pinch detector sees the event only when the gesture detector did not consume it.
            pinchZoomChanged = scaleGestureDetector.onTouchEvent(event);
		}
		// The scroll helper is skipped during a pinch, since onScale clears isCanScroll, and after
		// a long press until the next touch-down.
		if (isCanScroll && !gestureDetectorTouched && !isDoLongPress) {
            scrollHelperTouched = pdfScrollHelper.onTouchEvent(event);
		}
		// Falls back to the base class only when none of the three handlers took the event.
		if (!pinchZoomChanged && !gestureDetectorTouched && !scrollHelperTouched && !super.onTouchEvent(event)) {
			return false;
		}

		return true;
	}

	@Override
	public void computeScroll() {
        pdfScrollHelper.computeScroll();
	}

	float getSpeedRate() {
		if (pdfScrollHelper != null) {
			return pdfScrollHelper.getSpeedRate();
		}
		return 0;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
        isCanScroll = false;

		float lastScale = this.scale;
		scale *= detector.getScaleFactor();
		// Clamping makes newFactor the change actually applied: at scale 50, a factor of 1.2
		// leaves scale at 50, so newFactor is 1 and the offset does not move.
		scale = Math.max(SCALE_MIN, Math.min(scale, SCALE_MAX));

		float newFactor = scale / lastScale;
		refreshLayout();

		if (isContinueMode) {
			// Scaling the offset about the focus keeps the content point under the fingers fixed.
			// Offset 100, focus 200 and factor 2 give (100 + 200) * 2 - 200 = 400.
			offsetHorizontal += scaleFocusX;
			offsetHorizontal *= newFactor;
			offsetHorizontal -= scaleFocusX;

			offsetVertical += scaleFocusY;
			offsetVertical *= newFactor;
			offsetVertical -= scaleFocusY;

			final int index = calculateSlideshowIndex();
			if (isVerticalMode) {
				// Takes back the scaling applied to the layout manager's space before the current
				// spread, so the current page stays under the focus.
				offsetVertical -= index * pdfLayoutManager.space * (newFactor - 1);
			} else {
				offsetHorizontal -= index * pdfLayoutManager.space * (newFactor - 1);
			}

			// Clamps to the scrollable range; content smaller than the view clamps to 0, because
			// max is applied last.
			offsetHorizontal = Math.max(0, Math.min(pdfLayoutManager.getContentWidth() - readerviewWidth, offsetHorizontal));
			offsetVertical = Math.max(0, Math.min(pdfLayoutManager.getContentHeight() - readerviewHeight, offsetVertical));
		} else {
			
			final int index = calculateSlideshowIndex();
			final RectF slideShowRect = getSlideshowRect(index);

			// A spread smaller than the view on an axis is centred, which can make the offset
			// negative.
			if (slideShowRect.width() < readerviewWidth) {
                offsetHorizontal = slideShowRect.centerX() - readerviewWidth / 2;
			} else if (isVerticalMode) {
				offsetHorizontal += scaleFocusX;
				offsetHorizontal *= newFactor;
				offsetHorizontal -= scaleFocusX;

				offsetHorizontal = Math.max(0, Math.min(pdfLayoutManager.getContentWidth() - readerviewWidth, offsetHorizontal));
			} else {
                // Along the paging axis, the point recorded at pinch start stays under the focus
                // and the view stays inside the current spread.
                offsetHorizontal = slideShowRect.left + (slideShowRect.width() * singlerScrollSlideshowScaleRatius_X) - scaleFocusX;
                offsetHorizontal = Math.max(slideShowRect.left, offsetHorizontal);
                offsetHorizontal = Math.min(slideShowRect.right - readerviewWidth, offsetHorizontal);
			}

			if (slideShowRect.height() < readerviewHeight) {
                offsetVertical = slideShowRect.centerY() - readerviewHeight / 2;
			} else if (isVerticalMode) {
                offsetVertical = slideShowRect.top + (slideShowRect.height() * singlerScrollSlideshowScaleRatius_Y) - scaleFocusY;
                offsetVertical = Math.max(slideShowRect.top, offsetVertical);
                offsetVertical = Math.min(slideShowRect.bottom - readerviewHeight, offsetVertical);
			} else {
				offsetVertical += scaleFocusY;
				offsetVertical *= newFactor;
				offsetVertical -= scaleFocusY;

				offsetVertical = Math.max(0, Math.min(pdfLayoutManager.getContentHeight() - readerviewHeight, offsetVertical));
			}
		}

        pdfScrollHelper.setOffsetXY(offsetHorizontal, offsetVertical);

		requestLayout();
		invalidate();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// High-quality layers are dropped at pinch start; onScaleEnd and the next layout bring
		// them back.
		removeAllViewHQ();

		scaleFocusX = detector.getFocusX();
		scaleFocusY = detector.getFocusY();

		if (!isContinueMode) {
			int currentSlshowShowIndex = calculateSlideshowIndex();
			final RectF slideShowRect = getSlideshowRect(currentSlshowShowIndex);

			if (slideShowRect.width() > readerviewWidth) {
                // Fraction of the spread's width under the focus. A spread narrower than the view
                // is centred with margin space on each side: view 1000 and spread 600 give space
                // 200, so focus 500 gives (500 - 200) / 600 = 0.5.
                singlerScrollSlideshowScaleRatius_X = (offsetHorizontal - slideShowRect.left + scaleFocusX) / slideShowRect.width();
			} else {
				final float space = (readerviewWidth - slideShowRect.width()) / 2;
                singlerScrollSlideshowScaleRatius_X = (scaleFocusX - space) / slideShowRect.width();
			}

			if (slideShowRect.height() > readerviewHeight) {
                singlerScrollSlideshowScaleRatius_Y = (offsetVertical - slideShowRect.top + scaleFocusY) / slideShowRect.height();
			} else {
				final float space = (readerviewHeight - slideShowRect.height()) / 2;
                singlerScrollSlideshowScaleRatius_Y = (scaleFocusY - space) / slideShowRect.height();
			}
		}
		return true;
	}


	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// Picked up by onLayout, which then posts a high-quality refresh.
		hasScaled = true;
		requestLayout();
	}

	@Override
	public void onDragging() {
		// A drag, fling or jump start cancels any pending high-quality refresh; the matching end
		// callback posts a new one.
		this.removeCallbacks(refreshChildrenHQApperenceTask);
		if (iReaderViewCallback != null) {
			iReaderViewCallback.onScrolling();
		}
	}

	@Override
	public void onDragEnd() {
		refreshChildrenAperence(true);
		if (iReaderViewCallback != null) {
			iReaderViewCallback.onEndScroll();
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (iReaderViewCallback != null) {
			iReaderViewCallback.onScrolling();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Blocks the scroll helper for the rest of this gesture.
		isDoLongPress = true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (iReaderViewCallback != null) {
			iReaderViewCallback.onScrolling();
		}
		return false;
	}

	@Override
	public void onFling() {
		removeCallbacks(refreshChildrenHQApperenceTask);
		if (iReaderViewCallback != null) {
			iReaderViewCallback.onScrolling();
		}
	}

	@Override
	public void onFlingEnd() {

		refreshChildrenAperence(true);
		if (iReaderViewCallback != null) {
			iReaderViewCallback.onEndScroll();
		}
	}

	@Override
	public void onJumping() {
		this.removeCallbacks(refreshChildrenHQApperenceTask);
      }

	@Override
	public void onJumpEnd() {
		refreshChildrenAperence(true);
	}

    /**
     * Notified from each new page view's one-shot annotation task set up in onLayout.
     */
    private OnAnnotationsLoadCompleteListener onAnnotationsLoadStatusChangedListener = null;

    public interface OnAnnotationsLoadCompleteListener {
        void onAnnotationsLoadComplete(int pageNum);
    }

    public void setOnAnnotationsLoadCompleteListener(OnAnnotationsLoadCompleteListener listener) {
        onAnnotationsLoadStatusChangedListener = listener;
    }

    /**
     * Passed to each page view as it is created in onLayout.
     */
    private OnSoftKeyboardStatusChangedListener onSoftKeyboardStatusChangedListener = null;

    public interface OnSoftKeyboardStatusChangedListener {
        void onSoftKeyboardStatusChanged(boolean isShow);
    }

    public void setOnSoftKeyboardStatusChangedListener(OnSoftKeyboardStatusChangedListener listener) {
        onSoftKeyboardStatusChangedListener = listener;
    }

    /**
     * Only stored here and exposed through the getter below.
     */
    private OnReviewingStatusChangedListener onReviewingStatusChangedListener = null;

    public interface OnReviewingStatusChangedListener {
        void onReviewingStatusChanged(boolean isReviewing);
    }

    public void setOnReviewingStatusChangedListener(OnReviewingStatusChangedListener listener) {
        onReviewingStatusChangedListener = listener;
    }

    public OnReviewingStatusChangedListener getOnReviewingStatusChangedListener() {
        return onReviewingStatusChangedListener;
    }
}
