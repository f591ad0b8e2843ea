package com.briribex.kmpdfkit.document;

/**
 * A page bookmark of a document. documentPtr and bookmarkPtr are 0 until the bookmark belongs to
 * a native document (read from it, or added to it by KMPDFDocument.addBookmark).
 */
public class KMPDFBookmark {
    public long documentPtr;
    public long bookmarkPtr;
    private int pageIndex;
    private String title;
    private String date;

    public KMPDFBookmark(int pageIndex, String title, String date) {
        this.pageIndex = pageIndex;
        this.title = title;
        this.date = date;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    /**
     * Releases the native handle; the bookmark keeps its page, title and date.
     */
    public void release() {
        if (bookmarkPtr != 0) {
            nativeRelease(bookmarkPtr);
        }
        bookmarkPtr = 0;
        documentPtr = 0;
    }

    private native boolean nativeRelease(long bookmarkPtr);
}
