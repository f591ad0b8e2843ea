/*
 * Renders one PDF page's annotations, text selection, bookmark image and search hits over the base
 * page view, and routes taps, long presses and touches to them. Setting a document queues a worker
 * job that wraps each valid page annotation in a BaseAnnotImpl, and isLoadAnnotSucc keeps drawing
 * and hit testing off until that job succeeds. Touches go first to the focused annotation, then
 * the selection helper, then the attach helper in add-annotation mode, then the base view.
 * attach() and an idle handler set up the selection helper and a hidden edit box that
 * createInputBox uses for in-place text editing, and detach and window detach cancel pending jobs.
 */
package com.briribex.kmpdfreader.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.MessageQueue;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFFreetextAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFHighlightAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFSquigglyAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFStrikeoutAnnotation;
import com.briribex.kmpdfkit.annotation.KMPDFUnderlineAnnotation;
import com.briribex.kmpdfkit.annotation.KMTextAlignment;
import com.briribex.kmpdfkit.annotation.KMTextAttribute;
import com.briribex.kmpdfkit.annotation.form.KMPDFTextWidget;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;
import com.briribex.kmpdfkit.document.KMPDFDocument;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.page.KMPDFTextPage;
import com.briribex.kmpdfkit.page.TextSelection;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfkit.utils.KMTimeUtil;
import com.briribex.kmpdfreader.attribute.KMAnnotAttribute;
import com.briribex.kmpdfreader.attribute.KMReaderAttribute;
import com.briribex.kmpdfreader.contextmenu.IKMContextMenuShowListener;
import com.briribex.kmpdfreader.proxy.BaseAnnotImpl;
import com.briribex.kmpdfreader.proxy.KMAnnotImplRegistry;
import com.briribex.kmpdfreader.proxy.KMIAnnotationImplBuilder;
import com.briribex.kmpdfreader.proxy.attach.IAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.attach.KMAnnotAttachHelper;
import com.briribex.kmpdfreader.proxy.custom.CustomWidgetImpl;
import com.briribex.kmpdfreader.textsearch.ITextSearcher;
import com.briribex.kmpdfreader.utils.KMTextUtils;
import com.briribex.kmpdfreader.utils.KMWidgetUtils;
import com.briribex.kmpdfreader.utils.KMWorker;
import com.briribex.kmpdfreader.widget.KMEditText;
import com.briribex.kmpdfreader.widget.selection.ISelectionHelper;
import com.briribex.kmpdfreader.widget.selection.KMPageSelections;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class KMPDFPageView extends PageView {

    /**
     * Draws and handles touches while the reader is in add-annotation mode. A per-page helper from
     * the reader view wins over a default one, and detach() drops it.
     */
    private IAnnotAttachHelper annotAttachHelper;
    /**
     * Set only after the load job reports success, and reset whenever a load starts or the view
     * leaves its window. onDraw, onLongPress, onSingleTapUp, removeAllFocus and invalideAnnotation
     * ignore the list while it is false.
     */
    private AtomicBoolean isLoadAnnotSucc = new AtomicBoolean(false);
    /**
     * Holds the wrapped annotations in draw order: index 0 is painted first and hit-tested last,
     * because the tap and long-press loops walk from the end. The load job replaces this Vector
     * instead of refilling it, so a reference from getAnnotations() goes stale after the next
     * load.
     */
    private Vector<BaseAnnotImpl> annotations;
    /**
     * True from a handled ACTION_DOWN until the next ACTION_UP or ACTION_CANCEL, so it shows
     * whether this page owns the current gesture.
     */
    boolean isHandleMotionEvent = false;

    /**
     * Kept so that a new load or a detach can clear the pending job from the worker before it
     * runs.
     */
    private KMWorker.Job<Boolean> getAnnotsJob;
    /**
     * Built lazily from the reader view's registry, either in the load job or in addAnnotation,
     * and reused after that.
     */
    private KMIAnnotationImplBuilder builder;

    /**
     * Scratch rect reused on each draw to place the bookmark image without allocating.
     */
    private RectF bookmarkImageDrawRect = new RectF();
    /**
     * Width of the bookmark image as a fraction of the view width.
     */
    private float bookmarkdefaultWidthRate = 0.05f;
    /**
     * Gap in view pixels between the bookmark image and the right edge of the view.
     */
    private float bookmarkImageDrawPadding = 10f;
    /**
     * Scratch rect reused for every scaled search-hit rectangle in onDraw.
     */
    private RectF tmpDrawKeyWordRect = new RectF();

    /**
     * Taken from the parent in setParentView. It stays null when the parent is not a
     * KMPDFReaderView, and then bookmark and search-hit drawing are off.
     */
    private KMReaderAttribute readerAttribute = null;

    private ISelectionHelper selectionHelper;

    private KMEditText editText;

    private InputMethodManager imm;
    /**
     * The annotation that currently owns input. It is drawn above the others and gets each touch
     * event before the selection helper. It is cleared on deletion, in removeAllFocus, and when it
     * declines a touch.
     */
    private BaseAnnotImpl focusedAnnotImpl;
    private TextPaint textPaint;
    private OnTextChangedListener onTextChangedListener;
    /**
     * Only the most recently installed watcher is kept here, and cancelInput removes only this
     * one, so cancelInput must run before another input box is opened.
     */
    private TextWatcher textWatcher;

    private KMWorker.Job<Void> checkAnnotAttachHelperJob;

    /**
     * Runs when the main thread is idle after attach(): it creates the selection helper and edit
     * box, then queues a worker job that prepares the attach helper. Returning false tells the
     * message queue to drop the handler after this one run, and detach() also removes it in case
     * it never ran.
     */
    private MessageQueue.IdleHandler idleHandler = () -> {
        initPageSelection();
        checkEditText();

        if (parent != null) {
            // Any earlier preparation job is cleared first, so at most one is pending.
            parent.worker.clear(checkAnnotAttachHelperJob);
            checkAnnotAttachHelperJob = null;

            checkAnnotAttachHelperJob = new KMWorker.Job<Void>() {
                @Override
                public Void doInBackground() {
                    checkAnnotAttachHelper();
                    return null;
                }
            };
            parent.worker.equeue(checkAnnotAttachHelperJob);
        }
        return false;
    };

    private Runnable initTask = () -> {
        initPageSelection();
        checkEditText();
    };

    /**
     * The task runs after every load job finishes, whether the load succeeded or not.
     */
    public void setOnLoadAnnotationsCompleteTask(Runnable onLoadAnnotationsCompleteTask) {
        this.onLoadAnnotationsCompleteTask = onLoadAnnotationsCompleteTask;
    }

    private Runnable onLoadAnnotationsCompleteTask = null;

    /**
     * The listener is told each time showOrHideSoftKeyboard shows or hides the keyboard, but only
     * once the input method manager has been obtained.
     */
    public void setOnSoftKeyboardStatusChangedListener(ReaderView.OnSoftKeyboardStatusChangedListener onSoftKeyboardStatusChangedListener) {
        this.onSoftKeyboardStatusChangedListener = onSoftKeyboardStatusChangedListener;
    }

    private ReaderView.OnSoftKeyboardStatusChangedListener onSoftKeyboardStatusChangedListener = null;

    /**
     * Action that operateSelections applies to the current text selection: one of four markup
     * annotation types, or a clipboard copy.
     */
    public enum SelectFuncType {
        HIGHLIGHT,
        STRIKEOUT,
        UNDERLINE,
        SQUIGGLY,
        COPY
    }

    /**
     * Rejects a whole insertion when any of its characters is a surrogate or an OTHER_SYMBOL
     * character. Returning the empty string replaces the inserted text, while null keeps it as
     * typed. For example, pasting "ab" followed by an emoji drops all three characters, because
     * the emoji's surrogate pair fails the check.
     */
    private final InputFilter[] inputFilters = new InputFilter[]{
            (source, start, end, dest, dstart, dend) -> {
                for (int index = start; index < end; index++) {
                    int type = Character.getType(source.charAt(index));
                    if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                        return "";
                    }
                }
                return null;
            }
    };

    public KMPDFPageView(Context context) {
        super(context);
    }

    public KMPDFPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void setParentView(ReaderView parentView) {
        super.setParentView(parentView);
        // Only a KMPDFReaderView supplies reader attributes. With any other parent,
        // readerAttribute keeps its earlier value.
        if (parentView instanceof KMPDFReaderView) {
            readerAttribute = ((KMPDFReaderView) parentView).getReaderAttribute();
        }
    }

    /**
     * Creates the hidden edit box and the input method manager once, then makes sure the box is a
     * child of this view again, since onDetachedFromWindow removes it. Both the idle handler and
     * createInputBox call this.
     */
    private void checkEditText() {
        if (editText == null) {
            imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            editText = new KMEditText(getContext());
            editText.setVisibility(GONE);
        }
        if (!editText.isAttachedToWindow()) {
            // A box that still has a parent but no window is removed first, so that addView, which
            // refuses a child that already has a parent, can take it.
            if (editText.getParent() != null) {
                removeView(editText);
            }
            addView(editText);
        }
    }

    /**
     * Creates a KMPageSelections bound to the current document only when no helper is set, then
     * attaches the helper if it is not attached yet. A helper given through setISelectionHelper is
     * kept and only attached.
     */
    private void initPageSelection() {
        if (selectionHelper == null) {
            ISelectionHelper tempSelectionHelper = new KMPageSelections(getContext(), this);
            selectionHelper = tempSelectionHelper;
            ((KMPageSelections) tempSelectionHelper).setKmpdfDocument(kmpdfDocument);
        }
        if (!selectionHelper.isAttached()) {
            selectionHelper.onAttach();
        }
    }

    /**
     * Replaces the helper without attaching or detaching either the old or the new one.
     * initPageSelection attaches it on its next run.
     */
    public void setISelectionHelper(ISelectionHelper helper) {
        selectionHelper = helper;
    }

    public ISelectionHelper getSelectionHelper() {
        return selectionHelper;
    }

    /**
     * Starts a fresh background load of this page's annotations: the pending load is cleared, the
     * success flag is reset, and a new job is queued on the parent's worker. With no parent,
     * nothing is queued and the flag is left untouched.
     */
    @Override
    protected void setKmpdfDocument(KMPDFDocument kmpdfDocument) {
        super.setKmpdfDocument(kmpdfDocument);
        if (parent != null) {
            parent.worker.clear(getAnnotsJob);
            getAnnotsJob = null;

            isLoadAnnotSucc.set(false);
            getAnnotsJob = new KMWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    // The job returns false, leaving the flag unset, when there is no parent, no
                    // registry or no page, or when the page gives no annotation list. The
                    // completion task still runs in those cases.
                    if (builder == null) {
                        if (parent == null) {
                            return false;
                        }
                        KMAnnotImplRegistry annotImplRegistry = ((KMPDFReaderView) parent).getAnnotImplRegistry();
                        if (annotImplRegistry == null) {
                            return false;
                        }
                        builder = new KMIAnnotationImplBuilder(annotImplRegistry);
                    }

                    KMPDFPage page = kmpdfDocument.pageAtIndex(getPageNum());
                    if (page == null) {
                        return false;
                    }
                    List<KMPDFAnnotation> pageAnnotations = page.getAnnotations();
                    if (pageAnnotations == null) {
                        return false;
                    }
                    // The old Vector is emptied before it is replaced, so anyone still holding it
                    // sees no annotations.
                    if (annotations != null) {
                        annotations.clear();
                    }
                    annotations = new Vector<>(pageAnnotations.size());

                    for (KMPDFAnnotation pageAnnotation : pageAnnotations) {

                        // Null and invalid annotations are skipped, and so are those the builder
                        // cannot wrap, so the list can be shorter than the page's own annotation
                        // list.
                        if (null == pageAnnotation || !pageAnnotation.isValid()) {
                            continue;
                        }
                        BaseAnnotImpl baseAnnotImpl = builder.build(parent, KMPDFPageView.this, page, pageAnnotation);
                        if (null != baseAnnotImpl) {
                            annotations.add(baseAnnotImpl);
                        }
                    }
                    return true;
                }

                @Override
                public void onPostExecute(Boolean isSuccess) {

                    // Drawing and hit testing start only after a successful load, and invalidate
                    // repaints with the new list.
                    if (isSuccess) {
                        isLoadAnnotSucc.set(true);
                        invalidate();
                    }
                    if (onLoadAnnotationsCompleteTask != null) {
                        onLoadAnnotationsCompleteTask.run();
                    }
                }
            };

            parent.worker.equeue(getAnnotsJob);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels both pending worker jobs and empties the annotation list, so a reattached view
        // shows no annotations until another load runs. The edit box is removed here, and
        // checkEditText adds it back.
        super.onDetachedFromWindow();

        if (parent != null) {
            parent.worker.clear(getAnnotsJob);
            getAnnotsJob = null;

            parent.worker.clear(checkAnnotAttachHelperJob);
            checkAnnotAttachHelperJob = null;
        }

        if (annotations != null) {
            annotations.clear();
        }
        isLoadAnnotSucc.set(false);
        if (editText != null && editText.isAttachedToWindow()) {
            removeView(editText);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Sizes the edit box from its area multiplied by the current scale, reusing the measure
        // modes this view was given.
        if (editText != null && editText.isAttachedToWindow()) {
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            RectF area = editText.getArea();

            editText.measure(
                    MeasureSpec.makeMeasureSpec((int) (area.width() * scaleValue), widthMode),
                    MeasureSpec.makeMeasureSpec((int) (area.height() * scaleValue), heightMode));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Places the edit box at its area. createInputBox and calculateEditTextArea keep that area
        // in this view's pixel coordinates.
        if (editText != null && editText.isAttachedToWindow()) {
            RectF area = editText.getArea();
            editText.layout((int) area.left, (int) area.top, (int) area.right, (int) area.bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Draw order: annotations that are neither focused nor reviewing are drawn first, in list
        // order, then the focused one, then the reviewing one, which ends on top. If several are
        // reviewing, only the last one found is drawn, because each later match overwrites
        // topMostAnnotImpl.
        if (isLoadAnnotSucc.get()) {
            if (annotations != null && annotations.size() > 0) {
                final int len = annotations.size();
                BaseAnnotImpl topMostAnnotImpl = null;
                for (int i = 0; i < len; i++) {
                    BaseAnnotImpl annotationImpl = annotations.get(i);
                    // 聚焦的注释和审阅中的注释放到最后绘制
                    if (null != annotationImpl && annotationImpl != focusedAnnotImpl) {
                        KMPDFAnnotation annotation = annotationImpl.onGetAnnotation();
                        if (null != annotation && annotation.isValid()) {
                            // The reviewing check comes before the visibility check. Visibility is
                            // tested when the deferred annotation is drawn below.
                            if (annotationImpl.isReviewing()) {
                                topMostAnnotImpl = annotationImpl;
                            } else if (annotationImpl.isVisible() && !annotationImpl.isHidden()) {
                                annotationImpl.onDraw(getContext(), canvas, scaleValue);
                            }
                        }
                    }
                }
                if (null != focusedAnnotImpl) {
                    if (focusedAnnotImpl.isVisible() && !focusedAnnotImpl.isHidden()) {
                        KMPDFAnnotation annotation = focusedAnnotImpl.onGetAnnotation();
                        if (null != annotation && annotation.isValid()) {
                            focusedAnnotImpl.onDraw(getContext(), canvas, scaleValue);
                        }
                    }
                }
                if (null != topMostAnnotImpl) {
                    if (topMostAnnotImpl.isVisible() && !topMostAnnotImpl.isHidden()) {
                        KMPDFAnnotation annotation = topMostAnnotImpl.onGetAnnotation();
                        if (null != annotation && annotation.isValid()) {
                            topMostAnnotImpl.onDraw(getContext(), canvas, scaleValue);
                        }
                    }
                }
            }
        }

        // The attach helper draws only while the reader is in add-annotation mode.
        if (parent != null && ((KMPDFReaderView) parent).getTouchMode() == KMPDFReaderView.TouchMode.ADD_ANNOT) {
            if (annotAttachHelper != null) {
                annotAttachHelper.onDraw(canvas);
            }
        }

        if (selectionHelper != null && selectionHelper.isAttached()) {
            selectionHelper.onDraw(canvas);
        }

        if (null != kmpdfDocument && kmpdfDocument.hasBookmark(getPageNum())) {
            // 绘制书签

            if (readerAttribute != null && readerAttribute.bookmarkImage != null && !readerAttribute.bookmarkImage.isRecycled()) {
                if (null != readerAttribute.bookmarkImageRect) {

                    float top = 0;
                    // The image takes the rightmost bookmarkdefaultWidthRate of the view width,
                    // inset by the padding, and its height keeps the aspect ratio of the source
                    // rect. It is drawn only when the image exists, is not recycled and has a
                    // source rect. For a view 1000 pixels wide and a 40x60 source: left = 1000 *
                    // 0.95 - 10 = 940, right = 990, bottom = 1000 * 0.05 * 60 / 40 = 75.
                    float left = getWidth() * (1 - bookmarkdefaultWidthRate) - bookmarkImageDrawPadding;
                    float right = getWidth() - bookmarkImageDrawPadding;
                    float bottom = getWidth() * bookmarkdefaultWidthRate * readerAttribute.bookmarkImageRect.height() / readerAttribute.bookmarkImageRect.width();

                    bookmarkImageDrawRect.set(left, top, right, bottom);

                    canvas.drawBitmap(readerAttribute.bookmarkImage, readerAttribute.bookmarkImageRect, bookmarkImageDrawRect, null);
                }
            }
        }

        if (parent != null && parent instanceof KMPDFReaderView && readerAttribute != null) {
            KMPDFReaderView kmpdfReaderView = (KMPDFReaderView) parent;
            // Every hit on this page is filled with the normal paint. When this page holds the
            // current hit, the selected rects are painted over them with the focused paint. Each
            // page-space rect is scaled by scaleValue into the scratch rect before drawing.
            if (kmpdfReaderView.isSearchingKeyword()) {

                ITextSearcher textSearcher = kmpdfReaderView.getTextSearcher();
                List<RectF> keywordSelections = textSearcher.getSelections(this.pageNum);
                for (RectF keywordSelection : keywordSelections) {
                    KMMathUtils.scaleRectF(keywordSelection, tmpDrawKeyWordRect, scaleValue);
                    canvas.drawRect(tmpDrawKeyWordRect, readerAttribute.searchtextNormalPaint);
                }

                if (textSearcher.getCurrentPageIndex() == this.pageNum) {
                    List<RectF> focusedSelections = textSearcher.getSelectedSelections();
                    for (RectF focusedSelection : focusedSelections) {
                        KMMathUtils.scaleRectF(focusedSelection, tmpDrawKeyWordRect, scaleValue);
                        canvas.drawRect(tmpDrawKeyWordRect, readerAttribute.searchtextfocusedPaint);
                    }
                }

            }
        }
    }

    /**
     * Offers a long press to the annotations from last to first, so the one drawn on top gets it
     * first. The first one that accepts becomes focusedAnnotImpl, even if it does not report
     * focus, and reports its type to the reader view only if it is focused. If no annotation
     * accepts, the selection helper gets the press, and if that also declines, a long-press
     * context menu opens at the point.
     */
    public void onLongPress(float x, float y) {

        boolean isHandled = false;

        if (isLoadAnnotSucc.get()) {
            if (annotations != null) {
                final int len = annotations.size();
                if (len > 0) {
                    // View pixels become page units by dividing by the scale: x = 300 at scale 1.5
                    // gives 200.
                    float pageX = x / scaleValue;
                    float pageY = y / scaleValue;
                    for (int i = len - 1; i >= 0; i--) {
                        BaseAnnotImpl annotationImpl = annotations.get(i);

                        if (null != annotationImpl) {
                            // After one annotation has handled the press, every one visited later
                            // in the loop, that is earlier in the list, loses focus and reviewing.
                            // Annotations visited before the handler keep their state.
                            if (isHandled) {
                                annotationImpl.setFocused(false);
                                if (annotationImpl.isReviewing()) {
                                    annotationImpl.setReviewing(false);
                                    onReviewingStatusChanged(false);
                                }
                            } else {
                                if (null != annotationImpl) {
                                    KMPDFAnnotation annotation = annotationImpl.onGetAnnotation();
                                    // flag 含 0x40 的注释不响应长按
                                    if (null != annotation && annotation.isValid()
                                            && (annotation.getFlag() & 0x40) <= 0) {
                                        // (annotation.getFlag() & 0x40) is either 0 or 0x40, so
                                        // the test above passes only when that bit is clear.
                                        isHandled |= annotationImpl.onLongPress(pageX, pageY);
                                        if (isHandled) {
                                            KMPDFAnnotation annot = annotationImpl.onGetAnnotation();
                                            if (null != annot && annot.isValid()) {
                                                focusedAnnotImpl = annotationImpl;
                                                if (annotationImpl.isFocused()) {
                                                    ((KMPDFReaderView) parent).setCurrentFocusedType(annot.getType(), true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (!isHandled) {
            if (selectionHelper != null) {
                isHandled = selectionHelper.onLongPress(x, y);
            }
        }

        if (!isHandled) {
            showLongPressContextMenu(x, y);
        }
    }

    public void cancelSelections() {
        if (selectionHelper != null) {
            selectionHelper.cancelSelections();
        }
    }

    /**
     * Gives the event to the focused annotation first. If it declines, focus is dropped, the
     * context menu is dismissed and the page repaints, and the same event goes on to the selection
     * helper. In add-annotation mode the attach helper comes next. The base view always sees the
     * event too, and its result is ORed into the return value.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (parent == null) {
            return false;
        }

        // Assumes the parent is a KMPDFReaderView, since this cast runs on every event.
        KMPDFReaderView kmpdfReaderView = (KMPDFReaderView) this.parent;

        boolean isHandled = false;

        if (focusedAnnotImpl != null) {
            isHandled = focusedAnnotImpl.onTouchEvent(event);
            if (!isHandled) {
                focusedAnnotImpl.setFocused(false);
                focusedAnnotImpl = null;

                IKMContextMenuShowListener contextMenuShowListener = kmpdfReaderView.getContextMenuShowListener();
                if (contextMenuShowListener != null) {
                    contextMenuShowListener.dismissContextMenu();
                }
                invalidate();
            }
        }

        if (!isHandled) {
            if (this.selectionHelper != null) {
                isHandled |= this.selectionHelper.onTouchEvent(event);
            }
        }

        if (!isHandled) {
            if (kmpdfReaderView.getTouchMode() == KMPDFReaderView.TouchMode.ADD_ANNOT) {
                if (checkAnnotAttachHelper()) {
                    isHandled = annotAttachHelper.onTouchEvent(event);

                    // A handled ACTION_DOWN while adding asks the reader view to remove all
                    // annotation focus.
                    if (isHandled && event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (this.parent != null && this.parent instanceof KMPDFReaderView) {
                            ((KMPDFReaderView) this.parent).removeAllAnnotFocus();
                        }
                    }
                    // An ACTION_UP that the helper declines is treated as a tap on the existing
                    // annotations.
                    if (!isHandled && MotionEvent.ACTION_UP == event.getAction()) {
                        onSingleTapUp(event.getX(), event.getY());
                    }
                }
                // Add-annotation mode counts every event that reaches this point as handled, even
                // when the helper is missing or declined it.
                isHandled = true;
            }
        }

        isHandled |= super.onTouchEvent(event);

        // getAction() is compared directly, so only these exact action values change the flag.
        if (MotionEvent.ACTION_DOWN == event.getAction() && isHandled) {
            isHandleMotionEvent = true;
        } else if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
            isHandleMotionEvent = false;
        }

        return isHandled;
    }

    /**
     * Clears focus and reviewing on every loaded annotation, calling the reader's reviewing
     * listener once for each annotation that was reviewing. It then forgets the focused annotation
     * and repaints, even when no annotations are loaded.
     */
    public void removeAllFocus() {

        if (isLoadAnnotSucc.get()) {
            if (annotations != null) {
                final int len = annotations.size();
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        BaseAnnotImpl annotationImpl = annotations.get(i);

                        if (null != annotationImpl) {
                            annotationImpl.setFocused(false);
                            if (annotationImpl.isReviewing()) {
                                annotationImpl.setReviewing(false);
                                onReviewingStatusChanged(false);
                            }
                        }

                    }
                }
            }
        }
        focusedAnnotImpl = null;
        invalidate();
    }

    /**
     * Hit-tests a tap from the last annotation to the first. When the reader forbids changes while
     * adding and a type other than UNKNOWN or LINK is focused, the tap is refused at once, with no
     * repaint. Otherwise only annotations that match the focused type, and for widgets the focused
     * form type, are tried. The first one to accept becomes focusedAnnotImpl if it reports focus,
     * and each one visited after it loses focus and reviewing.
     */
    public boolean onSingleTapUp(float x, float y) {

        KMPDFReaderView kmpdfReaderview = null;
        if (parent != null && parent instanceof KMPDFReaderView) {
            kmpdfReaderview = ((KMPDFReaderView) parent);
        }

        boolean isHandled = false;

        if (kmpdfReaderview != null && !kmpdfReaderview.isCanModifyWhenAddAnnot()) {
            if (kmpdfReaderview.getCurrentFocusedType() != KMPDFAnnotation.Type.UNKNOWN
                    && kmpdfReaderview.getCurrentFocusedType() != KMPDFAnnotation.Type.LINK) {
                return false;
            }
        }

        if (isLoadAnnotSucc.get()) {
            if (annotations != null) {
                final int len = annotations.size();
                if (len > 0) {
                    // The parameters are converted to page space in place, so every annotation
                    // tried sees the same page-space point.
                    x /= scaleValue;
                    y /= scaleValue;
                    for (int i = len - 1; i >= 0; i--) {
                        BaseAnnotImpl annotationImpl = annotations.get(i);

                        if (null != annotationImpl) {
                            if (isHandled) {
                                annotationImpl.setFocused(false);
                                if (annotationImpl.isReviewing()) {
                                    annotationImpl.setReviewing(false);
                                    onReviewingStatusChanged(false);
                                }
                            } else {
                                if (null != annotationImpl) {
                                    KMPDFAnnotation annotation = annotationImpl.onGetAnnotation();
                                    if (null != annotation && annotation.isValid()) {
                                        // 进入都得类型判断
                                        if (kmpdfReaderview != null && kmpdfReaderview.getCurrentFocusedType() != KMPDFAnnotation.Type.UNKNOWN) {
                                            if (kmpdfReaderview.getCurrentFocusedType() != annotation.getType()) {
                                                continue;
                                            }

                                            if (annotation.getType() == KMPDFAnnotation.Type.WIDGET
                                                    && ((KMPDFWidget) annotation).getWidgetType() != kmpdfReaderview.getCurrentFocusedFormType()) {
                                                continue;
                                            }
                                        }

                                        // flag 含 0x40 的注释不响应点击
                                        if ((annotation.getFlag() & 0x40) <= 0) {
                                            isHandled |= annotationImpl.onSingleTapUp(x, y);
                                            if (isHandled) {
                                                KMPDFAnnotation annot = annotationImpl.onGetAnnotation();
                                                if (null != annot && annot.isValid()) {
                                                    if (annotationImpl.isFocused()) {
                                                        focusedAnnotImpl = annotationImpl;
                                                        if (kmpdfReaderview != null) {
                                                            kmpdfReaderview.setCurrentFocusedType(annot.getType(), true);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Repaints after every tap that gets past the early refusal, whether handled or not.
        invalidate();

        return isHandled;
    }

    /**
     * Sets isDirty on every loaded wrapper. It does not call invalidate itself.
     */
    void invalideAnnotation() {
        if (isLoadAnnotSucc.get()) {
            if (annotations != null) {
                final int len = annotations.size();
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        BaseAnnotImpl annotationImpl = annotations.get(i);
                        if (null != annotationImpl) {
                            annotationImpl.isDirty = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the annotation from the page and its wrapper from the list, and clears focus only
     * when that removal succeeds. Any text selection is cancelled whenever the annotation is
     * valid, even if deletion fails. The page is fetched lazily, so kmpdfDocument must already be
     * set.
     */
    public void deleteAnnotation(BaseAnnotImpl annotationImpl) {
        if (null == annotationImpl) {
            return;
        }

        KMPDFAnnotation annotation = annotationImpl.onGetAnnotation();
        if (null == annotation || !annotation.isValid()) {
            return;
        }

        if (null == kmpdfPage) {
            kmpdfPage = kmpdfDocument.pageAtIndex(pageNum);
            if (null == kmpdfPage) {
                return;
            }
        }

        // 自定义 widget 不从页面删除注释
        if ((annotationImpl instanceof CustomWidgetImpl) || kmpdfPage.deleteAnnotation(annotation)) {
            if (annotations != null) {
                annotations.remove(annotationImpl);
                focusedAnnotImpl = null;
                invalidate();
            }
        }

        if (null != selectionHelper) {
            selectionHelper.cancelSelections();
        }
    }

    /**
     * Deletes by page annotation. After the page confirms removal, the wrapper is found by
     * reference identity and removed by index. If no wrapper holds that exact object, the loop
     * ends with i equal to len and nothing is removed, yet focus is still cleared and the page
     * repaints.
     */
    public void deleteAnnotation(KMPDFAnnotation pageAnnotation) {
        if (null == pageAnnotation || !pageAnnotation.isValid()) {
            return;
        }

        if (null == kmpdfPage) {
            kmpdfPage = kmpdfDocument.pageAtIndex(pageNum);
            if (null == kmpdfPage) {
                return;
            }
        }

        boolean isOK = kmpdfPage.deleteAnnotation(pageAnnotation);

        if (isOK) {
            if (annotations != null) {
                int i = 0;
                int len = annotations.size();
                for (; i < len; i++) {
                    BaseAnnotImpl annotationImpl = annotations.get(i);
                    if (null != annotationImpl) {
                        KMPDFAnnotation d = annotationImpl.onGetAnnotation();
                        if (d == pageAnnotation) {
                            break;
                        }
                    }
                }
                if (i < len) {
                    annotations.remove(i);
                }
                focusedAnnotImpl = null;
                invalidate();
            }
        }

        if (null != selectionHelper) {
            selectionHelper.cancelSelections();
        }
    }

    /**
     * Wraps an annotation that already exists on the page, adds it to this view, and returns the
     * wrapper or null. When the reader forbids adding and editing, the error callback gets
     * CANNOT_EDIT and the annotation is deleted from the page, so a caller that just created it
     * has it rolled back. Null is also returned when the list does not exist yet or no wrapper can
     * be built.
     */
    public BaseAnnotImpl addAnnotation(KMPDFAnnotation pageAnnotation, boolean needFocus) {
        if (parent != null && parent instanceof KMPDFReaderView) {
            KMPDFReaderView readerView = (KMPDFReaderView) parent;
            if (!readerView.isAllowAddAndEditAnnot()) {
                IPDFErrorMessageCallback pdfErrorMessageCallback = readerView.getPdfErrorMessageCallback();
                if (pdfErrorMessageCallback != null) {
                    pdfErrorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.CANNOT_EDIT);
                }

                if (pageAnnotation != null && pageAnnotation.isValid()) {
                    if (null == kmpdfPage) {
                        kmpdfPage = kmpdfDocument.pageAtIndex(pageNum);
                        if (null == kmpdfPage) {
                            return null;
                        }
                    }

                    kmpdfPage.deleteAnnotation(pageAnnotation);
                }
                return null;
            }
        }

        if (null == pageAnnotation || !pageAnnotation.isValid()) {
            return null;
        }

        if (builder == null) {
            KMAnnotImplRegistry annotImplRegistry = ((KMPDFReaderView) parent).getAnnotImplRegistry();
            if (annotImplRegistry == null) {
                return null;
            }
            builder = new KMIAnnotationImplBuilder(annotImplRegistry);
        }

        KMPDFPage page = kmpdfDocument.pageAtIndex(getPageNum());
        if (page == null) {
            return null;
        }
        // The list exists only once a load job has created it. Before that, this returns null and
        // the page keeps the annotation.
        if (annotations == null) {
            return null;
        }

        BaseAnnotImpl baseAnnotImpl = builder.build(parent, KMPDFPageView.this, page, pageAnnotation);
        if (null == baseAnnotImpl) {
            return null;
        }

        // 更改创建时间
        pageAnnotation.setCreationDate(KMTimeUtil.getCurrentDate());

        // Custom widgets get this page's index. Those that stay at the bottom go to index 0, which
        // draws them first and hit-tests them last.
        if (baseAnnotImpl instanceof CustomWidgetImpl) {
            ((CustomWidgetImpl) baseAnnotImpl).setPageIndex(this.pageNum);
            if (((CustomWidgetImpl) baseAnnotImpl).isAlwaysAtBottom()) {
                annotations.add(0, (CustomWidgetImpl) baseAnnotImpl);
            } else {
                annotations.add(baseAnnotImpl);
            }
        } else {
            annotations.add(baseAnnotImpl);
        }

        if (parent != null && parent instanceof KMPDFReaderView) {
            IPDFAddAnnotCallback pdfAddAnnotCallback = ((KMPDFReaderView) parent).getPdfAddAnnotCallback();
            if (null != pdfAddAnnotCallback) {
                pdfAddAnnotCallback.onAddAnnotation(this, baseAnnotImpl);
            }
        }

        // Focusing the new wrapper also ends its reviewing state and opens its context menu.
        if (needFocus) {
            focusedAnnotImpl = baseAnnotImpl;

            baseAnnotImpl.setFocused(true);

            if (baseAnnotImpl.isReviewing()) {
                baseAnnotImpl.setReviewing(false);
                onReviewingStatusChanged(false);
            }

            if (baseAnnotImpl instanceof CustomWidgetImpl) {
                // 自定义 widget 的显示菜单为 widget 自身显示
                ((CustomWidgetImpl) baseAnnotImpl).showContextMenu();
            } else {
                showContenxtMenu(baseAnnotImpl);
            }

        }

        invalidate();

        return baseAnnotImpl;
    }

    /**
     * Null clears all focus on this page. Otherwise the wrapper becomes focused without unfocusing
     * the others, leaves reviewing, and shows its menu.
     */
    public void setFocusedAnnotation(BaseAnnotImpl<?> annotationImpl) {
        if (null == annotationImpl) {
            removeAllFocus();
        } else {
            this.focusedAnnotImpl = annotationImpl;
            annotationImpl.setFocused(true);
            if (annotationImpl.isReviewing()) {
                annotationImpl.setReviewing(false);
                onReviewingStatusChanged(false);
            }

            if (annotationImpl instanceof CustomWidgetImpl) {
                // 自定义 widget 的显示菜单为 widget 自身显示
                ((CustomWidgetImpl) annotationImpl).showContextMenu();
            } else {
                showContenxtMenu(annotationImpl);
            }
        }
    }

    /**
     * Makes sure an attach helper exists and holds a valid page, returning false when no valid
     * page can be obtained. A per-page helper from the reader view is preferred over a new
     * KMAnnotAttachHelper, and onInit runs only when the helper is first obtained here. Both the
     * job queued by the idle handler and onTouchEvent call this.
     */
    private boolean checkAnnotAttachHelper() {
        if (null == annotAttachHelper && null != parent) {
            annotAttachHelper = (IAnnotAttachHelper) ((KMPDFReaderView) parent).getInkDrawCallbackForPage(pageNum);
            if (null == annotAttachHelper) {
                annotAttachHelper = new KMAnnotAttachHelper(parent);
            }
            if (null == annotAttachHelper) {
                return false;
            }
            if (null == parent) {
                return false;
            }
            annotAttachHelper.onInit(((KMPDFReaderView) parent), this);
        }

        if (null != annotAttachHelper) {
            // An invalid or missing cached page is replaced from the document before it is handed
            // to the helper.
            if (kmpdfPage == null || !kmpdfPage.isValid()) {
                kmpdfPage = kmpdfDocument.pageAtIndex(pageNum);
                if (kmpdfPage == null || !kmpdfPage.isValid()) {
                    return false;
                }
            }
            if (null != kmpdfPage) {
                annotAttachHelper.setKMPDFPage(kmpdfPage);
            }
        }

        return true;
    }

    private void showLongPressContextMenu(float viewX, float viewY) {
        if (null == kmpdfPage) {
            kmpdfPage = kmpdfDocument.pageAtIndex(pageNum);
            if (null == kmpdfPage) {
                return;
            }
        }

        if (parent == null || kmpdfPage == null) {
            return;
        }

        IKMContextMenuShowListener contextMenuShowListener = ((KMPDFReaderView) parent).getContextMenuShowListener();
        // The tapped point becomes a zero-size rect scaled into page space: a tap at (300, 150) at
        // scale 2 becomes (150, 75, 150, 75).
        RectF tapedRect = new RectF(viewX, viewY, viewX, viewY);
        KMMathUtils.scaleRectF(tapedRect, tapedRect, 1f / scaleValue);
        if (contextMenuShowListener != null) {
            contextMenuShowListener.showContextMenu(this, IKMContextMenuShowListener.ContextMenuType.LongPress, tapedRect);
        }
    }

    /**
     * Converts the annotation's page rect to unzoomed view coordinates, honouring crop mode, and
     * gives it to the menu listener. Nothing is shown while the page size is still empty.
     */
    private void showContenxtMenu(BaseAnnotImpl baseAnnotImpl) {
        if (null == kmpdfPage) {
            kmpdfPage = kmpdfDocument.pageAtIndex(pageNum);
            if (null == kmpdfPage) {
                return;
            }
        }

        if (parent == null || kmpdfPage == null || baseAnnotImpl == null) {
            return;
        }

        IKMContextMenuShowListener contextMenuShowListener = ((KMPDFReaderView) parent).getContextMenuShowListener();

        if (contextMenuShowListener != null) {
            KMPDFAnnotation annotation = baseAnnotImpl.onGetAnnotation();
            RectF pageSize = ((KMPDFReaderView) parent).getPageNoZoomSize(getPageNum());
            if (pageSize.isEmpty()) {
                return;
            }
            RectF annotationRect = kmpdfPage.convertRectFromPage(((KMPDFReaderView) parent).isCropMode(), pageSize.width(), pageSize.height(), annotation.getRect());
            contextMenuShowListener.showContextMenu(this, baseAnnotImpl, annotationRect);
        }
    }

    /**
     * Opens the in-page edit box over a text widget or free-text annotation and hides the
     * annotation while it is edited. Edits are written back as the user types. When the box loses
     * focus, the annotation is shown again, its appearance is rebuilt, and onTextChangedListener
     * is notified. Any other annotation type only gets the box added as a child, still hidden.
     */
    public void createInputBox(final BaseAnnotImpl annotationImpl) {
        if (null == parent) {
            return;
        }
        if (null == annotationImpl) {
            return;
        }
        final KMPDFAnnotation annotation = annotationImpl.onGetAnnotation();
        if (null == textPaint) {
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
        }

        if (null == kmpdfPage) {
            kmpdfPage = kmpdfDocument.pageAtIndex(pageNum);
            if (null == kmpdfPage) {
                return;
            }
        }

        RectF pageSize = parent.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }

        final RectF annotationRect = new RectF();
        annotationRect.set(kmpdfPage.convertRectFromPage(parent.isCropMode(), pageSize.width(), pageSize.height(), annotation.getRect()));
        // The area is the unzoomed rect scaled to current view pixels: (100, 200, 300, 250) at
        // scale 2 becomes (200, 400, 600, 500).
        KMMathUtils.scaleRectF(annotationRect, annotationRect, scaleValue);
        checkEditText();
        if (annotation instanceof KMPDFTextWidget) {
            //展示动态 Text 的 input box
            annotationImpl.setVisible(false);
            final KMPDFTextWidget kmpdfTextWidget = (KMPDFTextWidget) annotation;

            editText.setArea(annotationRect);
            // The transparency is turned into an alpha byte; 0.5 gives 127, because the cast
            // truncates 127.5.
            editText.setBgColor(kmpdfTextWidget.getWidgetBgRGBColor(), (int) (kmpdfTextWidget.getFilledTransparency() * 255));
            editText.setBorderColor(kmpdfTextWidget.getWidgetBorderRGBColor());
            // The font color is forced opaque by setting the alpha byte to 0xFF.
            editText.setTextColor(kmpdfTextWidget.getFontRGBColor() | 0xFF000000);
            KMTextAlignment textAlignment = kmpdfTextWidget.getJustification();
            Layout.Alignment alignment = null;
            // Any justification not listed falls back to normal alignment, the same as left.
            switch (textAlignment) {

                case ALIGNMENT_LEFT: {
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                }

                case ALIGNMENT_RIGHT: {
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                }

                case ALIGNMENT_CENTER: {
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                }
                default:
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
            }
            editText.setSingleLine(!kmpdfTextWidget.isMultiLine());
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setAlign(alignment);
            editText.setText(kmpdfTextWidget.getText());
            // Puts the cursor at the end of the existing text.
            editText.setSelection(editText.getText().toString().length());
            editText.setFilters(inputFilters);

            // The password and multi-line flags are ORed onto the plain text class, so a
            // multi-line password widget gets both.
            int inputType = InputType.TYPE_CLASS_TEXT;
            if (kmpdfTextWidget.isPassword()) {
                inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
            if (kmpdfTextWidget.isMultiLine()) {
                inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }
            editText.setInputType(inputType);
            editText.setVisibility(VISIBLE);
            float fontSize = kmpdfTextWidget.getFontSize();
            // A font size below 0.5 in magnitude is replaced by 14 and written back to the widget,
            // so the stored value changes as well.
            if (Math.abs(fontSize) < 0.5) {
                fontSize = 14;
                kmpdfTextWidget.setFontSize(fontSize);
            }

            // The page-space font size is scaled to view pixels: 12 at scale 1.5 gives 18 px.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * scaleValue);

            // The live watcher is installed only when the whole flag value is not exactly 64. With
            // exactly 64, typed text is not copied to the widget while it changes.
            if (kmpdfTextWidget.getFlag() != 64) {
                textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        kmpdfTextWidget.setText(editText.getText().toString());

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };
                editText.addTextChangedListener(textWatcher);
            }

            // The listener is set on each call, replacing any earlier one, and it closes the edit.
            // On focus loss the widget is shown again, marked dirty, and its form appearance is
            // rebuilt from the current text.
            editText.setOnFocusChangeListener((view, hasFocus) -> {
                showOrHideSoftKeyboard(hasFocus);
                if (!hasFocus) {
                    // 隐藏输入框

                    annotationImpl.setVisible(true);
                    annotationImpl.isDirty = true;
                    KMWidgetUtils.updateFormAp(kmpdfTextWidget);
                    annotationImpl.onAnnotAttrChange();
                    invalidate();
                    // 表格内容有变化
                    // 刷新表格内容

                    if (onTextChangedListener != null) {
                        onTextChangedListener.onTextChanged(annotationImpl);
                    }
                }
            });
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            annotationImpl.setVisible(false);
            requestLayout();
            invalidate();

            // Focus is requested in a posted task, after the requested layout, so the box is
            // measured and placed before it gains focus and opens the keyboard.
            post(() -> {
                editText.requestFocus();
                editText.setSelection(editText.getText().toString().length());
            });

        } else if (annotation instanceof KMPDFFreetextAnnotation) {
            annotationImpl.setVisible(false);
            final KMPDFFreetextAnnotation freetextAnnotation = (KMPDFFreetextAnnotation) annotation;

            KMTextAttribute da = freetextAnnotation.getFreetextDa();
            Typeface tf = KMTextAttribute.KMFontNameHelper.getInnerTypeface(getContext(), da.getFontName());
            textPaint.setTypeface(tf);
            textPaint.setTextSize(da.getFontSize() * scaleValue);

            // The box gets no padding, a transparent background and a transparent border, so only
            // the typed text shows over the hidden annotation.
            editText.setPadding(0, 0, 0, 0);
            editText.setAlign(Layout.Alignment.ALIGN_NORMAL);
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setBgColor(0xFFFFFFFF, 0);
            editText.setBorderColor(0x00000000);

            // Keeps the RGB of the appearance color and puts the annotation's alpha in the top
            // byte: color 0xFF112233 with alpha 128 gives 0x80112233.
            editText.setTextColor(da.getColor() & 0x00FFFFFF | freetextAnnotation.getAlpha() << 24);
            editText.setVisibility(VISIBLE);

            editText.setText(freetextAnnotation.getContent());
            editText.setSelection(editText.getText().toString().length());

            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, da.getFontSize() * scaleValue);
            editText.setTypeface(tf);

            editText.setLineSpacing(0, 1);
            editText.setIncludeFontPadding(true);

            // The area starts at the annotation's scaled rect and is measured again after each
            // edit, so the box grows with the text.
            calculateEditTextArea(annotationRect);
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    freetextAnnotation.setContent(editText.getText().toString());
                    calculateEditTextArea(annotationRect);
                }
            };
            editText.addTextChangedListener(textWatcher);

            editText.setOnFocusChangeListener((view, hasFocus) -> {
                showOrHideSoftKeyboard(hasFocus);
                if (!hasFocus) {
                    if (null == parent) {
                        return;
                    } else {
                        annotationImpl.setVisible(true);
                        KMPDFAnnotation currentAnnotation = annotationImpl.onGetAnnotation();
                        if (currentAnnotation == null || !currentAnnotation.isValid()) {
                            return;
                        }
                        if (TextUtils.isEmpty(currentAnnotation.getContent())) {
                            // 删除吧
                            deleteAnnotation(annotationImpl);
                            return;
                        } else {
                            // 计算 area
                            pageSize.set(parent.getPageNoZoomSize(getPageNum()));
                            // pageSize is the rect captured from createInputBox, refreshed from
                            // the reader view here before it is reused.
                            if (pageSize.isEmpty()) {
                                return;
                            }
                            // The box area is divided by the scale and converted back to page
                            // space with the same crop mode, so the annotation's rect follows the
                            // edited box. A box at (200, 400, 600, 500) at scale 2 becomes (100,
                            // 200, 300, 250) before that conversion.
                            RectF annoRect = new RectF();
                            annoRect.set(editText.getArea());
                            KMMathUtils.scaleRectF(annoRect, annoRect, 1f / scaleValue);
                            annoRect.set(kmpdfPage.convertRectToPage(parent.isCropMode(), pageSize.width(), pageSize.height(), annoRect));
                            currentAnnotation.setRect(annoRect);
                            currentAnnotation.updateAp();
                            annotationImpl.onAnnotAttrChange();
                            if (onTextChangedListener != null) {
                                onTextChangedListener.onTextChanged(annotationImpl);
                            }
                        }
                    }
                }
                // Reached on focus gain and after a completed commit. The early returns above skip
                // this repaint.
                invalidate();
            });
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);

            requestLayout();
            invalidate();

            post(() -> {
                editText.requestFocus();
            });
        }
    }

    /**
     * editText exists only after checkEditText has run, from the idle handler or from
     * createInputBox, so both setters need that to happen first.
     */
    public void setEditTextBorderWidth(float borderWidth) {
        editText.setBorderWidth(borderWidth);
    }

    public void setEditTextPadding(int left, int top, int right, int bottom) {
        editText.setPadding(left, top, right, bottom);
    }

    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
    }

    /**
     * Removes the latest watcher first, then clears focus. If the box had focus, clearing it fires
     * the focus listener set in createInputBox, which commits the edit and hides the keyboard.
     * After that the box is made unfocusable and hidden.
     */
    public void cancelInput() {
        if (editText != null) {
            editText.removeTextChangedListener(textWatcher);
            editText.clearFocus();
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setVisibility(GONE);
        }
    }

    /**
     * Lets the box measure its own text, capped at the annotation width, or at the space up to the
     * view's right edge when the annotation is narrower than half the text size. For example, a
     * rect (100, 50, 100, 50) with text size 40 has width 0 < 20, so the cap is getWidth() - 100.
     */
    private void calculateEditTextArea(RectF annoRect) {
        if (editText != null) {
            if (annoRect.width() < editText.getTextSize() / 2) {
                editText.setMaxWidth((int) (getWidth() - annoRect.left));
            } else {
                editText.setMaxWidth((int) annoRect.width());
            }
            // A spec of 0 is UNSPECIFIED with size 0, so the text alone decides the size, within
            // the max width.
            editText.measure(0, 0);
            RectF textRectTmp = new RectF(annoRect);
            textRectTmp.right = (annoRect.left + editText.getMeasuredWidth());
            textRectTmp.bottom = (annoRect.top + editText.getMeasuredHeight());
            // A measured width under 1 pixel is widened to 10, so the box never has zero width.
            if (Math.abs(textRectTmp.width()) < 1) {
                textRectTmp.right = (textRectTmp.left + 10);
            }
            editText.setArea(textRectTmp);
            editText.requestLayout();
        }
    }

    /**
     * Uses the manager obtained in checkEditText. Before that call this does nothing, and the
     * listener is not told either. Hiding uses this view's window token.
     */
    public void showOrHideSoftKeyboard(boolean isShow) {
        if (imm != null) {
            if (isShow) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            } else {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            if (onSoftKeyboardStatusChangedListener != null) {
                onSoftKeyboardStatusChangedListener.onSoftKeyboardStatusChanged(isShow);
            }
        }
    }

    /**
     * Turns the current text selection into a markup annotation of the chosen type, or copies its
     * text. It returns without effect if the reader view, document, page, valid text page,
     * attributes, selection helper, selections or page size is missing. A new annotation is
     * created on the page, styled from the reader's annotation attributes, and wrapped through
     * addAnnotation without focus, and then the selection is cancelled.
     */
    public void operateSelections(SelectFuncType funcType) {
        ReaderView readerView = getParentView();
        if (readerView == null || !(readerView instanceof KMPDFReaderView)) {
            return;
        }
        KMPDFReaderView kmpdfReaderView = (KMPDFReaderView) readerView;
        KMPDFDocument kmpdfDocument = kmpdfReaderView.getKmpdfDocument();
        if (kmpdfDocument == null) {
            return;
        }
        KMPDFPage page = kmpdfDocument.pageAtIndex(getPageNum());
        if (page == null) {
            return;
        }
        KMPDFTextPage textPage = page.getTextPage();
        if (null == textPage || !textPage.isValid()) {
            return;
        }
        KMReaderAttribute readerAttribute = kmpdfReaderView.getReaderAttribute();
        if (readerAttribute == null) {
            return;
        }

        KMAnnotAttribute annotAttribute = readerAttribute.getAnnotAttribute();
        if (annotAttribute == null) {
            return;
        }

        ISelectionHelper selectionHelper = getSelectionHelper();

        if (selectionHelper == null) {
            return;
        }

        List<TextSelection> textSelections = selectionHelper.getSelections();
        if (textSelections == null || textSelections.size() <= 0) {
            return;
        }

        RectF pageSize = kmpdfReaderView.getPageNoZoomSize(getPageNum());
        if (pageSize.isEmpty()) {
            return;
        }

        // The bounding rect is built by converting each selection rect to unzoomed view space,
        // taking their union there, and converting the union back to page space. The quad rects
        // keep the original page-space selection rects, and the selected text is joined without
        // separators.
        final int len = textSelections.size();
        RectF allR = new RectF();
        RectF[] quadRectTmps = new RectF[len];
        StringBuilder textBuilder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            TextSelection textSelection = textSelections.get(i);
            if (textSelection == null) {
                continue;
            }
            RectF tmp = new RectF(textSelection.getRectF());

            tmp.set(page.convertRectFromPage(kmpdfReaderView.isCropMode(), pageSize.width(), pageSize.height(), tmp));
            // The first converted rect seeds the union, and later ones widen it.
            if (allR.isEmpty()) {
                allR.set(tmp);
            } else {
                allR.union(tmp);
            }
            quadRectTmps[i] = new RectF(textSelection.getRectF());

            String partText = textPage.getText(textSelection.getTextRange());
            if (!TextUtils.isEmpty(partText)) {
                textBuilder.append(partText);
            }
        }

        allR.set(page.convertRectToPage(kmpdfReaderView.isCropMode(), pageSize.width(), pageSize.height(), allR));

        if (funcType == SelectFuncType.HIGHLIGHT) {
            // Each markup branch checks that the page created a valid annotation before styling
            // it. updateAp runs only after color, alpha, marked text, rect and quads are all set.
            KMPDFHighlightAnnotation pageHighlightAnnotation = (KMPDFHighlightAnnotation) page.addAnnot(KMPDFAnnotation.Type.HIGHLIGHT);
            if (pageHighlightAnnotation == null || !pageHighlightAnnotation.isValid()) {
                return;
            }
            pageHighlightAnnotation.setColor(annotAttribute.getHighlightAttr().getColor());
            pageHighlightAnnotation.setAlpha(annotAttribute.getHighlightAttr().getAlpha());
            pageHighlightAnnotation.setMarkedText(textBuilder.toString());
            pageHighlightAnnotation.setRect(allR);
            pageHighlightAnnotation.setQuadRects(quadRectTmps);
            pageHighlightAnnotation.updateAp();

            // addAnnotation wraps the annotation and repaints. When editing is forbidden, it
            // deletes the new page annotation again and returns null.
            addAnnotation(pageHighlightAnnotation, false);
            selectionHelper.cancelSelections();

        } else if (funcType == SelectFuncType.UNDERLINE) {

            KMPDFUnderlineAnnotation pageAnnotation = (KMPDFUnderlineAnnotation) page.addAnnot(KMPDFAnnotation.Type.UNDERLINE);
            if (pageAnnotation == null || !pageAnnotation.isValid()) {
                return;
            }

            pageAnnotation.setColor(annotAttribute.getUnderlineAttr().getColor());
            pageAnnotation.setAlpha(annotAttribute.getUnderlineAttr().getAlpha());
            pageAnnotation.setMarkedText(textBuilder.toString());
            pageAnnotation.setRect(allR);
            pageAnnotation.setQuadRects(quadRectTmps);
            pageAnnotation.updateAp();

            addAnnotation(pageAnnotation, false);

            selectionHelper.cancelSelections();
        } else if (funcType == SelectFuncType.STRIKEOUT) {
            KMPDFStrikeoutAnnotation pageAnnotation = (KMPDFStrikeoutAnnotation) page.addAnnot(KMPDFAnnotation.Type.STRIKEOUT);
            if (pageAnnotation == null || !pageAnnotation.isValid()) {
                return;
            }
            pageAnnotation.setColor(annotAttribute.getStrikeoutAttr().getColor());
            pageAnnotation.setAlpha(annotAttribute.getStrikeoutAttr().getAlpha());
            pageAnnotation.setMarkedText(textBuilder.toString());
            pageAnnotation.setRect(allR);
            pageAnnotation.setQuadRects(quadRectTmps);
            pageAnnotation.updateAp();

            addAnnotation(pageAnnotation, false);
            selectionHelper.cancelSelections();
        } else if (funcType == SelectFuncType.SQUIGGLY) {
            KMPDFSquigglyAnnotation pageAnnotation = (KMPDFSquigglyAnnotation) page.addAnnot(KMPDFAnnotation.Type.SQUIGGLY);
            if (pageAnnotation == null || !pageAnnotation.isValid()) {
                return;
            }

            pageAnnotation.setColor(annotAttribute.getSquigglyAttr().getColor());
            pageAnnotation.setAlpha(annotAttribute.getSquigglyAttr().getAlpha());
            pageAnnotation.setMarkedText(textBuilder.toString());
            pageAnnotation.setRect(allR);
            pageAnnotation.setQuadRects(quadRectTmps);
            pageAnnotation.updateAp();

            addAnnotation(pageAnnotation, false);
            selectionHelper.cancelSelections();

        } else if (funcType == SelectFuncType.COPY) {
            // Only nonempty text reaches the clipboard, under the given label, and the selection
            // is cleared either way.
            if (!TextUtils.isEmpty(textBuilder.toString())) {
                KMTextUtils.setClipData(getContext(), "KMPDFKit", textBuilder.toString());
            }
            selectionHelper.cancelSelections();
        }
    }

    /**
     * Adopts and initialises the reader view's per-page attach helper when there is one, then
     * queues the idle handler. That handler later sets up the selection helper, the edit box and
     * the default attach helper on the main thread. The handler is added on each attach and
     * removed by detach.
     */
    @Override
    protected void attach() {
        super.attach();

        IAnnotAttachHelper inkDrawCallbackForPage = (IAnnotAttachHelper) ((KMPDFReaderView) parent).getInkDrawCallbackForPage(pageNum);
        if (null != inkDrawCallbackForPage) {
            annotAttachHelper = inkDrawCallbackForPage;

            if (null != annotAttachHelper && null != parent) {
                annotAttachHelper.onInit(((KMPDFReaderView) parent), this);
            }
        }

        getContext().getMainLooper().getQueue().addIdleHandler(idleHandler);
    }

    /**
     * Undoes attach(): it drops the attach helper so that checkAnnotAttachHelper fetches or builds
     * a new one, cancels both pending jobs, removes the idle handler, and detaches the selection
     * helper. The annotation list is left in place here; onDetachedFromWindow empties it.
     */
    @Override
    protected void detach() {
        super.detach();
        annotAttachHelper = null;
        if (parent != null) {
            parent.worker.clear(getAnnotsJob);
            getAnnotsJob = null;

            parent.worker.clear(checkAnnotAttachHelperJob);
            checkAnnotAttachHelperJob = null;
        }
        getContext().getMainLooper().getQueue().removeIdleHandler(idleHandler);

        if (null != selectionHelper && selectionHelper.isAttached()) {
            selectionHelper.onDetach();
        }
    }

    /**
     * Returns the live list, not a copy. It is null before the first load and is replaced on each
     * load.
     */
    public Vector<BaseAnnotImpl> getAnnotations() {
        return annotations;
    }

    /**
     * Forwards reviewing changes to the reader view's listener. It assumes parent is a non-null
     * KMPDFReaderView.
     */
    private void onReviewingStatusChanged(boolean isreviewig) {
        KMPDFReaderView readerView = ((KMPDFReaderView) parent);
        if (readerView.getOnReviewingStatusChangedListener() != null) {
            readerView.getOnReviewingStatusChangedListener().onReviewingStatusChanged(isreviewig);
        }
    }


}
