package com.briribex.kmpdfreader.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMMathUtils;
import com.briribex.kmpdfreader.contextmenu.IKMContextMenuShowListener;
import com.briribex.kmpdfreader.reader.KMPDFPageView;
import com.briribex.kmpdfreader.reader.KMPDFReaderView;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;
import com.briribex.kmpdfreader.utils.KMWorker;

/**
 * the proxy for kmpdfKit annotation class.
 * <p>
 * The PageView has moved and scaled some times, when we want Add/Edit some PDF annotation. The KMAnnotImpl will handle the
 * form render and layout changing. <p>KMPDFAnnotation is the target that `HAS A' relationship with this class. All operation when
 * with annotation on PageView will transfer to this class.</p>
 * </p>
 * <p>
 * NOTE: there is no other annotation reference in this class, all annotation data should get form the
 * <tt>获取注释的方法 onGetAnnotation()</tt>.
 * </p>
 */
public abstract class KMAnnotImpl<Annotation extends KMPDFAnnotation> extends BaseAnnotImpl<Annotation> {
    // 必填标志的文字
    private static final String REQUIRE_SIGN_TEXT = "*";
    // 必填标志默认值
    private static final float REQUIRED_SIGN_DEFAULT_SIZE = 24f;
    // 必填标志 margin
    private static final float REQUIRED_SIGN_PADDING_RIGHT = 6f;
    /**
     * These sizes and paddings are in unzoomed units and are multiplied by zoom when drawn.
     */
    private static final float REQUIRED_SIGN_PADDING_BOTTOM = 6f;
    // 信息图标默认值
    private static final float INFORMATION_ICON_DEFAULT_SIZE = 20f;
    // 信息图标 margin
    private static final float INFORMATION_ICON_PADDING_RIGHT = -10f;
    private static final float INFORMATION_ICON_PADDING_TOP = 10f;

    // 复习提示框的框的线宽
    public static final float REVIEWING_LINE_WIDTH = 3.0f;
    // 复习提示框离annotation边界的距离
    public static final float REVIEWING_RECT_PADDING = 6.0f;

    /**
     * Stored minimum sizes; this class only keeps them, and subclasses decide how to use them.
     */
    protected float minWidth = 0f;
    protected float minHeight = 0f;

    // 绘制提示时注释缩放后的区域
    private final RectF annotationRect = new RectF();

    private boolean isRequired = false;

    private final Paint requiredPaint = new Paint();
    private final Rect requiredSignBounds = new Rect();
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    private Bitmap informationIcon = null;
    private final RectF informationIconRect = new RectF();
    protected RectF area = new RectF();
    //是否支持缩放
    protected boolean isScaleEnabled = true;

    protected boolean isKeepingAspectRatio = false;

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public void setInformationIcon(Bitmap informationIcon) {
        this.informationIcon = informationIcon;
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
    }

    public void setMinHeight(float minHeight) {
        this.minHeight = minHeight;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage,
                       Annotation annotation) {
        super.onInit(readerView, pageView, kmpdfPage, annotation);

        // The paint is set up here, and its text size is set again on each draw from the zoom.
        requiredPaint.setColor(0xFFFF305A);
        requiredPaint.setAntiAlias(true);
        requiredPaint.setStyle(Paint.Style.FILL);
        requiredPaint.setTextAlign(Paint.Align.LEFT);
    }

    protected void showContextMenu(ReaderView readerView, PageView pageView, RectF rectF) {
        if (pageView == null || readerView == null) {
            return;
        }
        // This unchecked cast throws if readerView is not a KMPDFReaderView.
        KMPDFReaderView pdfReaderView = (KMPDFReaderView) readerView;
        IKMContextMenuShowListener contextMenuShowListener = pdfReaderView.getContextMenuShowListener();
        if (contextMenuShowListener != null) {
            contextMenuShowListener.showContextMenu((KMPDFPageView) pageView, this, rectF);
        }
    }

    protected void dismissContextMenu(ReaderView readerView) {
        if (readerView == null) {
            return;
        }
        KMPDFReaderView pdfReaderView = (KMPDFReaderView) readerView;
        IKMContextMenuShowListener contextMenuShowListener = pdfReaderView.getContextMenuShowListener();
        if (contextMenuShowListener != null) {
            contextMenuShowListener.dismissContextMenu();
        }
    }

    /**
     * Hook for drawing the reviewing hint; does nothing by default.
     *
     * @param context Context
     * @param canvas  Canvas
     * @param zoom    the PageView zoom level.
     */
    protected void drawReviewingHint(Context context, Canvas canvas, RectF canvasRect,
                                     float zoom) {
    }

    protected void drawRequiredSign(Canvas canvas, RectF rectF, float zoom) {
        if (!isRequired) {
            return;
        }
        // rectF is scaled by zoom into canvas coordinates; the sign then sits right-aligned at the
        // bottom-right corner inside the padding.
        KMMathUtils.scaleRectF(rectF, annotationRect, zoom);
        requiredPaint.setTextSize(REQUIRED_SIGN_DEFAULT_SIZE * zoom);
        // Only the single character of the sign is measured.
        requiredPaint.getTextBounds(REQUIRE_SIGN_TEXT, 0, 1, requiredSignBounds);
        requiredPaint.getFontMetrics(fontMetrics);
        float padding = REQUIRED_SIGN_PADDING_RIGHT * zoom;
        float paddingBottom = REQUIRED_SIGN_PADDING_BOTTOM * zoom;
        float startX = annotationRect.right - padding - requiredSignBounds.width(); //右边对齐
        float startY = (annotationRect.bottom - paddingBottom + fontMetrics.bottom);
        canvas.drawText(REQUIRE_SIGN_TEXT, startX, startY, requiredPaint);
    }

    protected void drawWarningIcon(Canvas canvas, RectF rectF, float zoom) {
        if (informationIcon == null) {
            return;
        }
        KMMathUtils.scaleRectF(rectF, annotationRect, zoom);
        float paddingTop = INFORMATION_ICON_PADDING_TOP * zoom;
        float padding = INFORMATION_ICON_PADDING_RIGHT * zoom;
        // icon centered on the top-right corner of the annotation
        informationIconRect.set(annotationRect.right - paddingTop, annotationRect.top + padding,
                annotationRect.right - padding, annotationRect.top + paddingTop);
        canvas.drawBitmap(informationIcon, null, informationIconRect, null);
    }

    public void setKeepingAspectRatio(boolean isKeepingAspectRatio) {
        this.isKeepingAspectRatio = isKeepingAspectRatio;
    }

    public boolean isKeepingAspectRatio() {
        return isKeepingAspectRatio;
    }

    public RectF getAreaRect() {
        return area;
    }

    public boolean isScaleEnabled() {
        return isScaleEnabled;
    }

    public void setScaleEnabled(boolean isScaleEnabled) {
        this.isScaleEnabled = isScaleEnabled;
    }

    /**
     * The worker job that writes a moved or resized area back to the document. The worker writes
     * dragArea, the area as it was when the job was queued on the UI thread, since a new drag
     * moves area meanwhile. When it succeeds and no newer drag has moved area, the attributes are
     * read back on the UI thread, where onDraw reads them, so the view follows what the document
     * actually stored.
     */
    protected abstract class UpdateAnnotAttrJob extends KMWorker.Job<Boolean> {
        protected final RectF dragArea = new RectF(area);

        @Override
        public void onPostExecute(Boolean result) {
            if (result && area.equals(dragArea)) {
                onAnnotAttrChange();
            }
        }
    }
}
