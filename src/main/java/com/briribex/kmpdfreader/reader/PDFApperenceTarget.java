/*
 * Loads a rendered bitmap of one page region through Glide by acting as the Glide Target itself.
 * The caller sets the document, page index, page size and patch geometry, then calls
 * loadApperence. That call builds a PDFPageBitmapUrl and uses it as both the model and the cache
 * signature. Glide reports back through getSize, onResourceReady and the other Target callbacks.
 * The result is kept in apperence and the registered listener is notified. isDetached follows
 * Glide's lifecycle callbacks and stops results from being stored after onDestroy.
 */
package com.briribex.kmpdfreader.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.briribex.kmpdfkit.document.KMPDFDocument;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfreader.loader.PDFPageBitmapUrl;

import java.util.concurrent.atomic.AtomicBoolean;

public class PDFApperenceTarget implements Target<Bitmap> {

    private final static String TAG = PDFApperenceTarget.class.getSimpleName();

    private Context context;

    private KMPDFDocument kmpdfDocument;
    private PDFPageBitmapUrl pageBitmapUrl;
    /**
     * Last bitmap delivered by Glide. It is read through getApperence and set to null by release,
     * by cancel(true), by a failed load, and by a clear of an update load.
     */
    private Bitmap apperence;
    private Request request;

    private int pageIndex;  // 目標頁碼
    private int width;      // 目標與PageSize相同尺寸下的寬度
    private int height;     // 目標與PageSize相同尺寸下的高度
    private int patchX;     // Patch左上角座標 X
    private int patchY;     // Patch左上角座標 Y
    /**
     * Stored and returned only; no load in this class reads the hq offsets.
     */
    private int hqOffsetX;
    private int hqOffsetY;
    private int patchW;     // Patch圖片實際渲染的寬度
    private int patchH;     // Patch圖片實際渲染的高度
    private int bgColor = -1;   // 圖片渲染的背景顏色
    private boolean isDrawAnnot;
    private boolean isDrawForm;
    /**
     * Selects the uncached, low-priority load path. It also decides whether a Glide clear drops
     * the kept bitmap, and it is passed to the listener.
     */
    private boolean isUpdate;

    /**
     * Set by onDestroy and reset by onStart. While it is true, loadApperence starts nothing and
     * arriving bitmaps are ignored.
     */
    private AtomicBoolean isDetached = new AtomicBoolean();

    private OnLoadApperenceListener onLoadApperenceListener;

    /**
     * Called from onResourceReady after a bitmap is stored. The argument tells whether that load
     * was an update load.
     */
    interface OnLoadApperenceListener {
        void onLoadComplete(boolean isUpdate);
    }

    public PDFApperenceTarget(Context context) {
       this.context = context;
    }

    public PDFApperenceTarget(Context context, boolean isDrawAnnot, boolean isUpdate) {
        this.context = context;
        this.isDrawAnnot = isDrawAnnot;
        this.isUpdate = isUpdate;
    }

    /**
     * Builds a request from the current field values, so every setter must be called before this.
     * A new call replaces any earlier request on this target.
     */
    public void loadApperence() {
        RequestManager requestManager = null;
        try {
            // Glide.with throws IllegalArgumentException when no load may be started for the
            // context, for example a destroyed activity. In that case requestManager stays null
            // and nothing happens.
            requestManager = Glide.with(context);
        }
        catch (IllegalArgumentException e) {

        }

        if (requestManager != null) {
            // Cancels the previous request bound to this target first, so an older, slower load
            // cannot overwrite the newer result.
            requestManager.clear(this);

            if (!isDetached.get()) {
                try {
                    // An invalid or null document or page ends the call without a load. Any
                    // exception thrown while building or starting the request is swallowed the
                    // same way.
                    if (kmpdfDocument != null && kmpdfDocument.isValid()) {
                        KMPDFPage kmpdfPage = kmpdfDocument.pageAtIndex(pageIndex);
                        if (kmpdfPage != null && kmpdfPage.isValid()) {
                            String fileName = kmpdfDocument.getFileName();
                            String absolutePath = kmpdfDocument.getAbsolutePath();
                            Uri absoluteUri = kmpdfDocument.getUri();

                            // Getting correct PDFPageBitmapUrl by kmpdfPage, pageIndex, width and height.
                            pageBitmapUrl = new PDFPageBitmapUrl(fileName, absoluteUri, absolutePath,
                                    kmpdfPage, pageIndex, width, height,
                                    patchX, patchY, patchW, patchH, bgColor,
                                    isDrawAnnot, isDrawForm, isUpdate);

                            // 增加Request優先級
                            requestManager.asBitmap()
                                    .skipMemoryCache(isUpdate)
                                    .diskCacheStrategy(isUpdate ? DiskCacheStrategy.NONE : DiskCacheStrategy.RESOURCE)
                                    .priority(isUpdate ? Priority.LOW : Priority.HIGH).signature(pageBitmapUrl)
                                    .load(pageBitmapUrl).into(this);
                        }
                    }
                }
                catch (Exception e) {

                }
            }
        }
    }

    /**
     * Stops the pending load. Passing true also drops the kept bitmap; passing false keeps showing
     * the last result.
     */
    public void cancel(boolean isClear) {
        try {
            Glide.with(context).clear(this);
        }
        catch (IllegalArgumentException e) {

        }

        if (isClear) {
            apperence = null;
        }
    }

    /**
     * Same as cancel(true), meant for when the target is done with.
     */
    public void release() {
        try {
            Glide.with(context).clear(this);
        }
        catch (IllegalArgumentException e) { }
        apperence = null;
    }

    public Bitmap getApperence() {
        return apperence;
    }

    public void registerOnLoadApperenceListener(OnLoadApperenceListener apperenceListener) {
        this.onLoadApperenceListener = apperenceListener;
    }

    public void unregisterOnLoadApperenceListener() {
        this.onLoadApperenceListener = null;
    }

    public void setKmpdfDocument(KMPDFDocument kmpdfDocument) {
        this.kmpdfDocument = kmpdfDocument;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setPatchX(int patchX) {
        this.patchX = patchX;
    }

    public int getPatchX() {
        return this.patchX;
    }

    public void setPatchY(int patchY) {
        this.patchY = patchY;
    }

    public int getPatchY() {
        return this.patchY;
    }

    public int getHqOffsetX() {
        return hqOffsetX;
    }

    public void setHqOffsetX(int hqOffsetX) {
        this.hqOffsetX = hqOffsetX;
    }

    public int getHqOffsetY() {
        return hqOffsetY;
    }

    public void setHqOffsetY(int hqOffsetY) {
        this.hqOffsetY = hqOffsetY;
    }

    public void setPatchW(int patchW) {
        this.patchW = patchW;
    }

    public int getPatchW() {
        return this.patchW;
    }

    public void setPatchH(int patchH) {
        this.patchH = patchH;
    }

    public int getPatchH() {
        return this.patchH;
    }

    public void setDrawAnnot(boolean drawAnnot) {
        isDrawAnnot = drawAnnot;
    }

    public boolean isDrawForm() {
        return isDrawForm;
    }

    public void setDrawForm(boolean drawForm) {
        isDrawForm = drawForm;
    }

    public int getBgColor() {
        return this.bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setUpdate(boolean update) {
        isUpdate = update;
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        // Render at the patch size rather than a view size.
        cb.onSizeReady(patchW, patchH);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {

    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        // A failed load leaves no bitmap, even if an older one was shown.
        apperence = null;
    }

    @Override
    public void onResourceReady(Bitmap apperence, Transition<? super Bitmap> transition) {
        // Results arriving after onDestroy are discarded, and the listener is not called.
        if (!isDetached.get()) {
            this.apperence = apperence;
            if (apperence != null && !apperence.isRecycled()) {
                // Uploads the bitmap to the GPU ahead of the first draw, but only while it is not
                // recycled.
                this.apperence.prepareToDraw();
            }

            if (onLoadApperenceListener != null) onLoadApperenceListener.onLoadComplete(isUpdate);

        }
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        // Clearing an update load forgets its bitmap. A normal load keeps its last bitmap after a
        // clear, so cancel(false) leaves it visible.
        if (isUpdate) apperence = null;
    }

    @Override
    public void removeCallback(SizeReadyCallback cb) {

    }

    @Override
    public void onStart() {
        // Glide calls onStart when the owning lifecycle resumes, so loads are allowed again.
        isDetached.set(false);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        isDetached.set(true);
    }

    @Override
    public void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public Request getRequest() {
        return this.request;
    }


}
