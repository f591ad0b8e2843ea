/*
 * Extends the base reader view with annotation-editing state: touch mode, focused annotation and
 * form types, link highlighting, host callbacks, a text searcher, persisted reader attributes, a
 * selection magnifier and a shared ink undo/redo helper. Touch handling sends taps and long
 * presses to the page child under the finger, in that page's own coordinates. It stops
 * intercepting touches while an annotation is focused and always intercepts two-finger gestures.
 * Reader attributes are loaded in every constructor and stored on detach. The magnifier popup is
 * built from a main-queue idle handler after attach, and updateMagnifier feeds it cropped
 * snapshots of this view.
 */
package com.briribex.kmpdfreader.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;
import com.briribex.kmpdfreader.attribute.KMReaderAttribute;
import com.briribex.kmpdfreader.contextmenu.ContextMenuShowHelper;
import com.briribex.kmpdfreader.contextmenu.IKMContextMenuShowListener;
import com.briribex.kmpdfreader.proxy.KMAnnotImplRegistry;
import com.briribex.kmpdfreader.proxy.attach.IInkDrawCallback;
import com.briribex.kmpdfreader.textsearch.ITextSearcher;
import com.briribex.kmpdfreader.textsearch.KMTextSearcher;
import com.briribex.kmpdfreader.utils.KMBitmapUtils;
import com.briribex.kmpdfreader.utils.KMScreenUtils;
import com.briribex.kmpdfreader.widget.selection.KMSelectionMagnifierView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

/**
 * KMPDFReader 组件版本 ReaderView，相比原版 ReaderView
 * 增加了重要变量及状态的维护。
 *
 */

public class KMPDFReaderView extends ReaderView {
    /**
     * Switching to BROWSE clears focus and selections on all pages. ADD_ANNOT leaves them as they
     * are.
     */
    public enum TouchMode {
        BROWSE,
        ADD_ANNOT,
    }

    private TouchMode touchMode = TouchMode.BROWSE;
    private OnFocusedTypeChangedListener onFocusedTypeChangedListener;
    private OnTouchModeChangedListener onTouchModeChangedListener;
    /**
     * UNKNOWN means nothing is focused. Any other value makes onInterceptTouchEvent return false,
     * so page children receive every touch.
     */
    private KMPDFAnnotation.Type currentFocusedType = KMPDFAnnotation.Type.UNKNOWN;
    /**
     * Held separately from currentFocusedType and changed without notifying any listener.
     */
    private KMPDFWidget.PSOWidgetType currentFocusedFormType = KMPDFWidget.PSOWidgetType.PSO_Widget_Unknown;
    private KMAnnotImplRegistry annotImplRegistry = new KMAnnotImplRegistry();
    /**
     * Bound to this view by default and replaceable. It may be null, which is why every dismiss
     * call is guarded.
     */
    private IKMContextMenuShowListener contextMenuShowListener = new ContextMenuShowHelper(this);
    /**
     * One helper is shared by all pages, so undo and redo work across pages in registration order.
     */
    private KMInkDrawHelper inkDrawHelper = new KMInkDrawHelper();
    private ITextSearcher textSearcher;
    private KMReaderAttribute readerAttribute;

    private IPDFErrorMessageCallback pdfErrorMessageCallback;
    private IPDFAddAnnotCallback pdfAddAnnotCallback;

    // 是否开启链接的高亮显示
    private boolean isLinkHighlight = true;

    // 新建注释的时候能否编辑
    private boolean canModifyWhenAddAnnot = true;
    private boolean isAllowAddAndEditAnnot = true;

    private boolean isSearchingKeyword;

    // ---------------放大镜相关------------------ //
    private KMSelectionMagnifierView selectionMagnifierView;
    private PopupWindow magnifierPopupWindow;
    /**
     * Pixel values: a 240-pixel square taken around the touch point and shown 150 pixels above it.
     */
    private int magnifierSize = 240, magnifierOffsetX = 0, magnifierOffsetY = -150;
    /**
     * parentViewBitmap holds a full snapshot of this view, and magnifierBitmap holds the square
     * cropped from it.
     */
    private Bitmap parentViewBitmap, magnifierBitmap;

    /**
     * Each constructor builds the searcher and loads saved reader attributes. onDetachedFromWindow
     * stores them again.
     */
    public KMPDFReaderView(Context context) {
        super(context);
        textSearcher = new KMTextSearcher(context, this);
        readerAttribute = new KMReaderAttribute(context);
        readerAttribute.onload();
    }

    public KMPDFReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSearcher = new KMTextSearcher(context, this);
        readerAttribute = new KMReaderAttribute(context);
        readerAttribute.onload();
    }

    public KMPDFReaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textSearcher = new KMTextSearcher(context, this);
        readerAttribute = new KMReaderAttribute(context);
        readerAttribute.onload();
    }

    public KMAnnotImplRegistry getAnnotImplRegistry() {
        return annotImplRegistry;
    }

    /**
     * The public form always updates the stored type.
     */
    public void setCurrentFocusedType(KMPDFAnnotation.Type type) {
        setCurrentFocusedType(type, false);
    }

    /**
     * The listener fires whenever type differs from the stored value, even when recordFocusType is
     * true, but in that case the stored value is not updated. Example: stored UNKNOWN, call with
     * INK and true: the listener gets INK while the field stays UNKNOWN, so a repeat call notifies
     * again.
     */
    void setCurrentFocusedType(KMPDFAnnotation.Type type, boolean recordFocusType) {
        if(type != currentFocusedType && onFocusedTypeChangedListener != null) {
            onFocusedTypeChangedListener.onTypeChanged(type);
        }

        if (!recordFocusType) {
            currentFocusedType = type;
        }
    }

    public KMPDFAnnotation.Type getCurrentFocusedType() {
        return currentFocusedType;
    }

    public KMPDFWidget.PSOWidgetType getCurrentFocusedFormType() {
        return currentFocusedFormType;
    }

    public void setCurrentFocusedFormType(KMPDFWidget.PSOWidgetType type) {
        currentFocusedFormType = type;
    }

    public TouchMode getTouchMode() {
        return touchMode;
    }

    /**
     * The listener is told before the field changes, and only on a real change. BROWSE clears
     * focus even if the mode was already BROWSE.
     */
    public void setTouchMode(TouchMode touchMode) {
        if(touchMode != this.touchMode && onTouchModeChangedListener != null) {
            onTouchModeChangedListener.onTouchModeChanged(touchMode);
        }

        this.touchMode = touchMode;
        if(touchMode == TouchMode.BROWSE) {
            removeAllAnnotFocus();
        }
    }

    public IKMContextMenuShowListener getContextMenuShowListener() {
        return contextMenuShowListener;
    }

    public void setContextMenuShowListener(IKMContextMenuShowListener contextMenuShowListener) {
        this.contextMenuShowListener = contextMenuShowListener;
    }

    public KMInkDrawHelper getInkDrawHelper() {
        return inkDrawHelper;
    }

    /**
     * Registers the page's ink callback as the newest undo step and records it as that page's
     * callback.
     */
    public void updateInkOperation(int pageNum, IInkDrawCallback inkDrawCallback) {
        inkDrawHelper.updateInkOperation(pageNum, inkDrawCallback);
    }

    public IInkDrawCallback getInkDrawCallbackForPage(int pageNum) {
        return inkDrawHelper.getInkDrawCallback(pageNum);
    }

    /**
     * All pages are redrawn so the new highlight setting shows at once.
     */
    public void setLinkHighlight(boolean linkHighlight) {
        isLinkHighlight = linkHighlight;
        invalidateAllChildren();
    }

    public boolean isLinkHighlight() {
        return isLinkHighlight;
    }

    public KMReaderAttribute getReaderAttribute() {
        return readerAttribute;
    }

    public ITextSearcher getTextSearcher() {
        return textSearcher;
    }

    public IPDFErrorMessageCallback getPdfErrorMessageCallback() {
        return pdfErrorMessageCallback;
    }

    public void setPdfErrorMessageCallback(IPDFErrorMessageCallback pdfErrorMessageCallback) {
        this.pdfErrorMessageCallback = pdfErrorMessageCallback;
    }

    public IPDFAddAnnotCallback getPdfAddAnnotCallback() {
        return pdfAddAnnotCallback;
    }

    public void setPdfAddAnnotCallback(IPDFAddAnnotCallback pdfAddAnnotCallback) {
        this.pdfAddAnnotCallback = pdfAddAnnotCallback;
    }

    public void setTextSearcher(ITextSearcher textSearcher) {
        this.textSearcher = textSearcher;
    }

    public boolean isSearchingKeyword() {
        return isSearchingKeyword;
    }

    public void setSearchingKeyword(boolean searchingKeyword) {
        isSearchingKeyword = searchingKeyword;
    }

    public void setOnFocusedTypeChangedListener(OnFocusedTypeChangedListener onFocusedTypeChangedListener) {
        this.onFocusedTypeChangedListener = onFocusedTypeChangedListener;
    }

    public void setOnTouchModeChangedListener(OnTouchModeChangedListener onTouchModeChangedListener) {
        this.onTouchModeChangedListener = onTouchModeChangedListener;
    }

    boolean isCanModifyWhenAddAnnot() {
        return canModifyWhenAddAnnot;
    }

    public void setCanModifyWhenAddAnnot(boolean canModifyWhenAddAnnot) {
        this.canModifyWhenAddAnnot = canModifyWhenAddAnnot;
    }

    public boolean isAllowAddAndEditAnnot() {
        return isAllowAddAndEditAnnot;
    }

    public void setAllowAddAndEditAnnot(boolean allowAddAndEditAnnot) {
        isAllowAddAndEditAnnot = allowAddAndEditAnnot;
    }

    /**
     * 取消选中当前选中注释
     */
    public void removeAllAnnotFocus() {
        // Every child is cast to KMPDFPageView. A page whose isHandleMotionEvent is set keeps its
        // focus and selections, but every page has its input cancelled.
        for (int i=0; i<getChildCount(); i++) {
            KMPDFPageView v = (KMPDFPageView) getChildAt(i);
            if(!v.isHandleMotionEvent) {
                v.removeAllFocus();
                v.cancelSelections();
            }
            v.cancelInput();
        }
        if(contextMenuShowListener != null) {
            contextMenuShowListener.dismissContextMenu();
        }
    }

    /**
     * Hides the soft keyboard that a page's input box opened.
     */
    public void hideSoftInput() {
        // Hiding by this view's window token closes the keyboard whichever page view holds input
        // focus.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    private void initMagnifier() {
        selectionMagnifierView = new KMSelectionMagnifierView(getContext());
        selectionMagnifierView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The popup covers the measured view once attached. Before that, measurements are not
        // usable, so it falls back to the screen size.
        if(isAttachedToWindow()) {
            magnifierPopupWindow = new PopupWindow(selectionMagnifierView, getMeasuredWidth(), getMeasuredHeight());
        } else {
            magnifierPopupWindow = new PopupWindow(selectionMagnifierView, KMScreenUtils.getScreenWidth(getContext()), KMScreenUtils.getScreenHeight(getContext()));
        }

        // A non-touchable, non-focusable popup lets touches and input focus stay with the reader
        // while the magnifier is shown.
        magnifierPopupWindow.setTouchable(false);
        magnifierPopupWindow.setFocusable(false);
    }

    public void setMagnifierSize(int size) {
        magnifierSize = size;
    }

    public void setMagnifierOffsetX(int offsetX) {
        magnifierOffsetX = offsetX;
    }

    public void setMagnifierOffsetY(int offsetY) {
        magnifierOffsetY = offsetY;
    }

    public void showMagnifierWindow() {
        // Shows nothing until the idle handler has built the popup after attach. It is placed at
        // this view's screen position, 2 pixels lower.
        if(isAttachedToWindow() && magnifierPopupWindow != null) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            magnifierPopupWindow.showAtLocation(this, Gravity.NO_GRAVITY, location[0], location[1] + 2);
        }
    }

    public void dismissMagnifierWindow() {
        if(magnifierPopupWindow != null) {
            magnifierPopupWindow.dismiss();
        }
    }

    /**
     * Snapshots the whole view, cuts a magnifierSize square centred on (x, y), shifts it by the
     * offsets and hands both to the magnifier view. Example with the defaults, x=300, y=500: crop
     * (180,380,420,620), shown at (180,230,420,470).
     */
    public void updateMagnifier(float x, float y) {
        // The snapshot bitmap is created lazily at the current view size and reused until recycled
        // on detach or the view size changes.
        if(parentViewBitmap == null || parentViewBitmap.isRecycled()
                || parentViewBitmap.getWidth() != getWidth() || parentViewBitmap.getHeight() != getHeight()) {
            parentViewBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }

        if(parentViewBitmap != null && !parentViewBitmap.isRecycled()) {
            KMBitmapUtils.getViewDrawingCache(this, parentViewBitmap);
            // Integer halving rounds odd sizes down: size 241 gives half 120 and a 240-pixel
            // square, so magnifierBitmap is sized from targetRect, not from magnifierSize.
            Rect targetRect = new Rect((int)x - magnifierSize/2, (int)y - magnifierSize/2, (int)x + magnifierSize/2, (int)y + magnifierSize/2);

            if(magnifierBitmap == null || magnifierBitmap.isRecycled()
                    || magnifierBitmap.getWidth() != targetRect.width() || magnifierBitmap.getHeight() != targetRect.height()) {
                // Created at the current size and created again when setMagnifierSize changes it.
                magnifierBitmap = Bitmap.createBitmap(targetRect.width(), targetRect.height(), Bitmap.Config.ARGB_8888);
            }

            KMBitmapUtils.cropBitmap(parentViewBitmap, magnifierBitmap, targetRect);

            RectF viewRect = new RectF(targetRect);
            viewRect.offset(magnifierOffsetX, magnifierOffsetY);

            selectionMagnifierView.update(magnifierBitmap, viewRect);
        }
    }

    /**
     * Builds the magnifier once the main queue first goes idle. Returning false removes the
     * handler after that single run.
     */
    private MessageQueue.IdleHandler initMagnifierUI = () -> {
        initMagnifier();
        return false;
    };

    private Runnable initTask = () -> initMagnifier();

    // -----let readerview can instercept touch event------------------------------------------------------------ //
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A second finger makes the reader take the gesture, so pinch zoom is never swallowed by a
        // page.
        if(this.isDoubleFingerTouch) {
            return true;
        }
        // 当处于某个注释的编辑状态时，父控件不再进行事件处理！
        if (this.currentFocusedType != KMPDFAnnotation.Type.UNKNOWN) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A second finger down also enables scrolling. Pointer up or cancel clears the flag before
        // onInterceptTouchEvent reads it during super dispatch.
        if (ev.getActionMasked() == android.view.MotionEvent.ACTION_POINTER_DOWN) {
            isCanScroll = true;
            isDoubleFingerTouch = true;
        }
        else if (ev.getActionMasked() == android.view.MotionEvent.ACTION_POINTER_UP || ev.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL){
            isDoubleFingerTouch = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down that reaches the reader itself clears annotation focus and marks the gesture as
        // the reader's. onLongPress may clear that mark again.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.removeAllAnnotFocus();
            this.isInterceptTouchEvent = true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // The base result is kept only if no page contains the tap. Otherwise the page's answer
        // replaces it, with coordinates made page-local. Example: page at left 20, top 1000, tap
        // (120,1050) reaches the page as (100,50).
        boolean interceptLink = super.onSingleTapUp(event);
        for (int i=0; i<getChildCount(); i++) {
            KMPDFPageView pv = (KMPDFPageView) getChildAt(i);
            RectF pvRect = new RectF(pv.getLeft(), pv.getTop(), pv.getRight(), pv.getBottom());
            if (pvRect.contains(event.getX(), event.getY())) {
                interceptLink = pv.onSingleTapUp(event.getX() - pv.getLeft(), event.getY() - pv.getTop());
                break;
            }
        }

        // A tap that no page handles is reported as a tap on the main document area.
        if (!interceptLink && iReaderViewCallback != null) {
            iReaderViewCallback.onTapMainDocArea();
        }

        return interceptLink;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        // After a pinch ends, each page refreshes its annotations for the new scale.
        super.onScaleEnd(scaleGestureDetector);
        // 刷新各页面的批注
        for (int i=0; i<getChildCount(); i++) {
            ((KMPDFPageView)getChildAt(i)).invalideAnnotation();
        }
    }

    @Override
    public void onLongPress(MotionEvent event) {
        super.onLongPress(event);
        // The long press goes to the first page containing the point, in page-local coordinates.
        // Only then is isInterceptTouchEvent cleared.
        for (int i=0; i<getChildCount(); i++) {
            KMPDFPageView pv = (KMPDFPageView) getChildAt(i);
            RectF pvRect = new RectF(pv.getLeft(), pv.getTop(), pv.getRight(), pv.getBottom());
            if (pvRect.contains(event.getX(), event.getY())) {
                pv.onLongPress(event.getX() - pv.getLeft(), event.getY() - pv.getTop());
                isInterceptTouchEvent = false;
                break;
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(contextMenuShowListener != null) {
            contextMenuShowListener.dismissContextMenu();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The magnifier is built when the main queue goes idle after attach, not during attach
        // itself.
        getContext().getMainLooper().getQueue().addIdleHandler(initMagnifierUI);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Attributes are saved, and a pending idle handler is removed so a detached view never
        // builds the magnifier. The popup is dismissed and the full snapshot recycled;
        // updateMagnifier recreates it when needed.
        super.onDetachedFromWindow();
        readerAttribute.onstore();
        getContext().getMainLooper().getQueue().removeIdleHandler(initMagnifierUI);
        dismissMagnifierWindow();

        if(parentViewBitmap != null && !parentViewBitmap.isRecycled()) {
            parentViewBitmap.recycle();
            parentViewBitmap = null;
        }
    }

    // -----support ink save-------------------------------------------------------------------------------------- //
    public static class KMInkDrawHelper implements IInkDrawCallback {
        private Stack<IInkDrawCallback> dostack = new Stack<>();
        private Stack<IInkDrawCallback> undostack = new Stack<>();
        private HashSet<IInkDrawCallback> saveSet = new HashSet<>();
        private IInkDrawCallback.Mode mode = IInkDrawCallback.Mode.DRAW;
        private IInkDrawCallback.Effect effect = Effect.PENSTROKE;
        /**
         * The latest callback registered for each page number. Neither save nor clean empties it;
         * reloadPages does.
         */
        private SparseArray<IInkDrawCallback> pageInkHelpers = new SparseArray<>();


        void updateInkOperation(int pageNum, IInkDrawCallback helper) {
            if (helper != null) {
                helper.setMode(mode);
                helper.setEffect(effect);
                // The same helper can be pushed several times, one undo step per registration.
                dostack.push(helper);
                undostack.clear(); /* clear redo history */
                // Because this is a set, a helper registered many times gets only one save or
                // clean call.
                saveSet.add(helper);

                pageInkHelpers.put(pageNum, helper);
            }
        }

        // 通过pagenum获取InkDrawCallback
        public IInkDrawCallback getInkDrawCallback(int pageNum) {
            return pageInkHelpers.get(pageNum);
        }

        @Override
        public void onUndo() {
            // Undo on an empty history does nothing, and so does redo on an empty redo stack.
            if (dostack.empty()) return;
            IInkDrawCallback helper = dostack.pop();
            if (helper != null) {
                helper.onUndo();
                undostack.push(helper);
            }
        }

        @Override
        public void onRedo() {
            if (undostack.empty()) return;
            IInkDrawCallback helper = undostack.pop();
            if (helper != null) {
                helper.onRedo();
                dostack.push(helper);
            }
        }

        @Override
        public void onClean() {
            Iterator<IInkDrawCallback> iterator = saveSet.iterator();
            while(iterator.hasNext()) {
                IInkDrawCallback helper = iterator.next();
                if (helper != null) helper.onClean();
            }
            // After cleaning, undo and redo history are empty too, so earlier strokes cannot be
            // restored.
            saveSet.clear();
            dostack.clear();
            undostack.clear();
        }

        @Override
        public void onSave() {
            Iterator<IInkDrawCallback> iterator = saveSet.iterator();
            while(iterator.hasNext()) {
                IInkDrawCallback helper = iterator.next();
                if (helper != null) helper.onSave();
            }
            saveSet.clear();
            dostack.clear();
            undostack.clear();
        }

        @Override
        public void setMode(Mode mode) {
            // The stored mode is also applied to callbacks registered later through
            // updateInkOperation.
            this.mode = mode;
            Iterator<IInkDrawCallback> iterator = saveSet.iterator();
            while(iterator.hasNext()) {
                IInkDrawCallback helper = iterator.next();
                if (helper != null) helper.setMode(mode);
            }
        }

        @Override
        public void setEffect(Effect effect) {
            this.effect = effect;
            Iterator<IInkDrawCallback> iterator = saveSet.iterator();
            while(iterator.hasNext()) {
                IInkDrawCallback helper = iterator.next();
                if (helper != null) helper.setEffect(effect);
            }
        }
    }

    /**
     * 清除各页面的墨迹回调后重新加载页面。
     */
    @Override
    public void reloadPages() {
        // The per-page map is emptied before the base reload, so getInkDrawCallbackForPage returns
        // null until updateInkOperation registers a page again.
        inkDrawHelper.pageInkHelpers.clear();
        super.reloadPages();
    }
}
