package com.briribex.kmpdfkit.page;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.briribex.kmpdfkit.annotation.KMPDFAnnotation;
import com.briribex.kmpdfkit.annotation.form.KMPDFWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Java handle for one page of a native document. pagePtr is the native page, and 0 marks a closed
 * page. Closing the handle leaves the native page alone: it belongs to the document.
 */
public class KMPDFPage {
    /**
     * The lock that page rendering, document open/save and annotation appearance reads share.
     */
    public static final Object lockObj = new Object();

    public enum KMPDFFlattenOption {
        FLAT_NORMALDISPLAY(0);

        public final int id;

        KMPDFFlattenOption(int id) {
            this.id = id;
        }
    }

    /**
     * Standard page sizes in points.
     */
    public enum PageSize {
        A4(595, 842);

        public final int w;
        public final int h;

        PageSize(int w, int h) {
            this.w = w;
            this.h = h;
        }
    }

    private long pagePtr;

    /**
     * The annotation wrappers of this page, read once and then kept, so that the same annotation
     * is always the same object; annotations added or deleted through this page update it.
     */
    private List<KMPDFAnnotation> annotations;

    private KMPDFTextPage textPage;

    /**
     * Only native code builds this wrapper.
     */
    private KMPDFPage(long pagePtr) {
        this.pagePtr = pagePtr;
    }

    public boolean isValid() {
        return pagePtr != 0;
    }

    /**
     * Releases this handle and its text page; the annotation wrappers stay usable until the
     * document closes.
     */
    public void close() {
        synchronized (lockObj) {
            if (textPage != null) {
                textPage.close();
                textPage = null;
            }
            annotations = null;
            nativeClose(pagePtr);
            pagePtr = 0;
        }
    }

    /**
     * The page size in points as RectF(0, 0, width, height), after the page rotation.
     */
    public RectF getSize() {
        if (!isValid()) {
            return null;
        }
        return nativeGetSize(pagePtr);
    }

    /**
     * The crop box, as offsets from the top-left corner of the page size.
     */
    public RectF getCropBounds() {
        if (!isValid()) {
            return null;
        }
        return nativeGetCropBounds(pagePtr);
    }

    /**
     * The page rotation in degrees: 0, 90, 180 or 270.
     */
    public int getRotation() {
        if (!isValid()) {
            return 0;
        }
        return nativeGetRotation(pagePtr);
    }

    public List<KMPDFAnnotation> getAnnotations() {
        if (!isValid()) {
            return null;
        }
        synchronized (lockObj) {
            if (annotations == null) {
                KMPDFAnnotation[] list = nativeGetAnnotations(pagePtr);
                annotations = list == null ? new ArrayList<KMPDFAnnotation>() : new ArrayList<>(Arrays.asList(list));
                for (KMPDFAnnotation annotation : annotations) {
                    annotation.kmpdfPage = this;
                }
            }
            return annotations;
        }
    }

    /**
     * 在页面上添加一个注释
     */
    public KMPDFAnnotation addAnnot(KMPDFAnnotation.Type type) {
        if (!isValid()) {
            return null;
        }
        synchronized (lockObj) {
            List<KMPDFAnnotation> list = getAnnotations();
            KMPDFAnnotation annotation = nativeAddAnnot(pagePtr, type.id);
            if (annotation != null) {
                annotation.kmpdfPage = this;
                list.add(annotation);
            }
            return annotation;
        }
    }

    /**
     * 在页面上添加一个表单字段
     */
    public KMPDFWidget addFormWidget(KMPDFWidget.PSOWidgetType widgetType) {
        if (!isValid()) {
            return null;
        }
        synchronized (lockObj) {
            List<KMPDFAnnotation> list = getAnnotations();
            KMPDFWidget widget = nativeAddFormWidget(pagePtr, widgetType.id);
            if (widget != null) {
                widget.kmpdfPage = this;
                list.add(widget);
            }
            return widget;
        }
    }

    /**
     * 从页面中删除一个注释; the wrapper is invalid afterwards.
     */
    public boolean deleteAnnotation(KMPDFAnnotation annotation) {
        if (!isValid() || annotation == null || !annotation.isValid()) {
            return false;
        }
        synchronized (lockObj) {
            if (!nativeDeleteAnnotation(pagePtr, annotation.annotPtr)) {
                return false;
            }
            if (annotations != null) {
                annotations.remove(annotation);
            }
            annotation.annotPtr = 0;
            return true;
        }
    }

    /**
     * Closes every annotation wrapper of this page, so the next getAnnotations reads them again.
     */
    public void releaseAllAnnotations() {
        synchronized (lockObj) {
            if (annotations != null) {
                for (KMPDFAnnotation annotation : annotations) {
                    annotation.close();
                }
                annotations = null;
            }
        }
    }

    /**
     * 删除页面上的全部注释
     */
    public boolean removeAllAnnotations() {
        if (!isValid()) {
            return false;
        }
        synchronized (lockObj) {
            boolean success = nativeRemoveAllAnnotations(pagePtr);
            if (success) {
                releaseAllAnnotations();
            }
            return success;
        }
    }

    /**
     * 删除页面上的全部签名图章
     */
    public boolean removeAllSignStamps() {
        if (!isValid()) {
            return false;
        }
        synchronized (lockObj) {
            boolean success = nativeRemoveAllSignStamps(pagePtr);
            if (success) {
                releaseAllAnnotations();
            }
            return success;
        }
    }

    /**
     * 删除页面上的全部签名
     */
    public boolean removeAllSign() {
        if (!isValid()) {
            return false;
        }
        synchronized (lockObj) {
            boolean success = nativeRemoveAllSign(pagePtr);
            if (success) {
                releaseAllAnnotations();
            }
            return success;
        }
    }

    /**
     * 将页面上全部表单重置为默认值
     */
    public boolean resetAllForm() {
        if (!isValid()) {
            return false;
        }
        return nativeResetAllForm(pagePtr);
    }

    /**
     * 将页面上的注释和表单合并到页面内容中
     */
    public boolean flatten(KMPDFFlattenOption flattenOption) {
        if (!isValid()) {
            return false;
        }
        synchronized (lockObj) {
            boolean success = nativeFlatten(pagePtr, flattenOption.id);
            if (success) {
                releaseAllAnnotations();
            }
            return success;
        }
    }

    /**
     * The text of this page, kept until the page closes.
     */
    public KMPDFTextPage getTextPage() {
        if (!isValid()) {
            return null;
        }
        synchronized (lockObj) {
            if (textPage == null) {
                textPage = new KMPDFTextPage(nativeGetTextPage(pagePtr));
            }
            return textPage;
        }
    }

    /**
     * Renders part of the page into the bitmap. The page is drawn width x height pixels large at
     * the given scale, and the patch (patchX, patchY, patchW, patchH) of that drawing fills the
     * bitmap from its top-left corner.
     *
     * @param bgColor the page colour; -1 is white
     */
    public boolean renderPage(Bitmap bitmap, float scale, int width, int height, int patchX, int patchY, int patchW, int patchH,
                              int bgColor, int alpha, int rotation, boolean isDrawAnnot, boolean isDrawForm) {
        if (!isValid() || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        int[] pixels = nativeRenderPage(pagePtr, scale, width, height, patchX, patchY, patchW, patchH,
                bgColor, alpha, rotation, isDrawAnnot, isDrawForm);
        if (pixels == null) {
            return false;
        }
        bitmap.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
        return true;
    }

    /**
     * Converts a rect on the page view, drawn width x height large, into page space.
     */
    public RectF convertRectToPage(boolean isCropMode, float width, float height, RectF rect) {
        if (!isValid() || rect == null) {
            return null;
        }
        return nativeConvertRectToPage(pagePtr, isCropMode, width, height, rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Converts a rect in page space onto the page view, drawn width x height large.
     */
    public RectF convertRectFromPage(boolean isCropMode, float width, float height, RectF rect) {
        if (!isValid() || rect == null) {
            return null;
        }
        return nativeConvertRectFromPage(pagePtr, isCropMode, width, height, rect.left, rect.top, rect.right, rect.bottom);
    }

    public PointF convertPointToPage(boolean isCropMode, float width, float height, PointF point) {
        if (!isValid() || point == null) {
            return null;
        }
        return nativeConvertPointToPage(pagePtr, isCropMode, width, height, point.x, point.y);
    }

    public PointF convertPointFromPage(boolean isCropMode, float width, float height, PointF point) {
        if (!isValid() || point == null) {
            return null;
        }
        return nativeConvertPointFromPage(pagePtr, isCropMode, width, height, point.x, point.y);
    }

    private native boolean nativeClose(long pagePtr);

    private native RectF nativeGetSize(long pagePtr);

    private native RectF nativeGetCropBounds(long pagePtr);

    private native int nativeGetRotation(long pagePtr);

    private native KMPDFAnnotation[] nativeGetAnnotations(long pagePtr);

    private native KMPDFAnnotation nativeAddAnnot(long pagePtr, int type);

    private native KMPDFWidget nativeAddFormWidget(long pagePtr, int widgetType);

    private native boolean nativeDeleteAnnotation(long pagePtr, long annotPtr);

    private native boolean nativeRemoveAllAnnotations(long pagePtr);

    private native boolean nativeRemoveAllSignStamps(long pagePtr);

    private native boolean nativeRemoveAllSign(long pagePtr);

    private native boolean nativeResetAllForm(long pagePtr);

    private native boolean nativeFlatten(long pagePtr, int flattenOption);

    private native long nativeGetTextPage(long pagePtr);

    private native int[] nativeRenderPage(long pagePtr, float scale, int width, int height, int patchX, int patchY, int patchW, int patchH,
                                          int bgColor, int alpha, int rotation, boolean isDrawAnnot, boolean isDrawForm);

    private native RectF nativeConvertRectToPage(long pagePtr, boolean isCropMode, float width, float height, float left, float top, float right, float bottom);

    private native RectF nativeConvertRectFromPage(long pagePtr, boolean isCropMode, float width, float height, float left, float top, float right, float bottom);

    private native PointF nativeConvertPointToPage(long pagePtr, boolean isCropMode, float width, float height, float x, float y);

    private native PointF nativeConvertPointFromPage(long pagePtr, boolean isCropMode, float width, float height, float x, float y);
}
