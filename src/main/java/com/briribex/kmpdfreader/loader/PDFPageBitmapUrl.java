/*
 * Model for a page patch load. It carries the page to draw, the full rendered size, the patch
 * rectangle, the background color and the drawing flags that KMPageBitmapFether reads. The file
 * name, URI string and path only feed the cache key. A shared cancel flag lets the fetcher skip
 * rendering.
 */
package com.briribex.kmpdfreader.loader;

import android.net.Uri;

import com.briribex.kmpdfkit.page.KMPDFPage;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * Obtain bitmap Url by number of pages
 */
public class PDFPageBitmapUrl extends PDFBitmapUrl {
    //config
    private String fileName = "";
    private String uriStr = "";
    private String filePath = "";
    /**
     * Stays -1 unless a valid page is given to the constructor, and setPage does not update it; it
     * is read only by the cache key.
     */
    private int rotation = -1;
    private KMPDFPage page = null;
    /**
     * Checked by the fetcher just before rendering, under KMPDFPage.lockObj; setting it after that
     * check does not stop a render already started.
     */
    private volatile AtomicBoolean isCanceled = new AtomicBoolean(false);
    //renderConfig
    /*** The index of the page to be rendered */
    private int pageIndex;
    /**
     * width and height are the pixel size the whole page is scaled to; the patch fields select the
     * region of that scaled page that ends up in the bitmap, which is patchW by patchH.
     */
    private int width;
    private int height;
    private int patchX;
    private int patchY;
    private int patchW;
    private int patchH;
    private int bgColor;
    /*** is Draw Annot Objects */
    private boolean isDrawAnnot;
    /*** is Draw Form Objects */
    private boolean isDrawForm;
    /**
     * Not read by the fetcher; it only changes the cache key, so flipping it gives a fresh entry.
     */
    private boolean isUpdate;

    public PDFPageBitmapUrl(String fileName, Uri uri, String filePath, KMPDFPage page, int pageIndex, int width,
                            int height, int patchX, int patchY, int patchW, int patchH, int bgColor, boolean isDrawAnnot,
                            boolean isDrawForm, boolean isUpdate) {
        this.pageIndex = pageIndex;
        this.width = width;
        this.height = height;
        this.patchX = patchX;
        this.patchY = patchY;
        this.patchW = patchW;
        this.patchH = patchH;
        this.bgColor = bgColor;
        this.isDrawAnnot = isDrawAnnot;
        this.isDrawForm = isDrawForm;
        this.isUpdate = isUpdate;

        this.fileName = fileName;
        this.page = page;
        if(page != null && page.isValid()) {
            this.rotation = page.getRotation();
        }
        if(uri != null) {
            this.uriStr = uri.toString();
        }
        this.filePath = filePath;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * The setters change fields used by getCacheKey, but the parent caches the hash and key bytes
     * after first use, so change them before the model is handed to Glide.
     */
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

    public int getPatchX() {
        return patchX;
    }

    public void setPatchX(int patchX) {
        this.patchX = patchX;
    }

    public int getPatchY() {
        return patchY;
    }

    public void setPatchY(int patchY) {
        this.patchY = patchY;
    }

    public int getPatchW() {
        return patchW;
    }

    public void setPatchW(int patchW) {
        this.patchW = patchW;
    }

    public int getPatchH() {
        return patchH;
    }

    public void setPatchH(int patchH) {
        this.patchH = patchH;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public boolean isDrawAnnot() {
        return isDrawAnnot;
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

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean update) {
        isUpdate = update;
    }

    public KMPDFPage getPage() {
        return page;
    }

    public void setPage(KMPDFPage page) {
        this.page = page;
    }

    public boolean isCanceled() {
        return isCanceled.get();
    }

    public void setCanceled(boolean canceled) {
        this.isCanceled.set(canceled);
    }

    /**
     * Booleans go in as 1 or 0 and a null page as 0; a null uri leaves an empty segment, and a
     * null fileName or filePath prints as null.
     */
    @Override
    protected String getCacheKey() {
        // The key includes width, height and the patch fields, so each patch and size of a page
        // has its own cache entry. It includes the page hashCode, so a new page object
        // gives a new key.
        return String.format("kmsdk-cache-%s-%s-%s-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d-%d",
                fileName, uriStr, filePath, pageIndex, rotation, bgColor, isDrawAnnot ? 1 : 0, isDrawForm ? 1 : 0, isUpdate ? 1 : 0,
                page != null ? page.hashCode() : 0, width, height, patchX, patchY, patchW, patchH);

    }
}
