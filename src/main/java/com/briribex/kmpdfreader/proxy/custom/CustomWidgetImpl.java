/*
 * Connects a CustomWidget to the reader's annotation layer. onInit passes the reader, page view,
 * page and widget to the superclass and keeps the widget so onGetAnnotation can return it. Drawing
 * and attribute changes do nothing, single taps are never consumed, and each touch event is
 * reported as handled. A bottom-placement flag and a page index start at false and -1 and are only
 * read and written through their accessors.
 */
package com.briribex.kmpdfreader.proxy.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfreader.proxy.KMAnnotImpl;
import com.briribex.kmpdfreader.reader.PageView;
import com.briribex.kmpdfreader.reader.ReaderView;

public class CustomWidgetImpl extends KMAnnotImpl<CustomWidget> {
    private CustomWidget customWidget = null;

    private boolean isAlwaysAtBottom = false;
    private int pageIndex = -1;

    public CustomWidgetImpl(){
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, KMPDFPage kmpdfPage, CustomWidget customWidget) {
        super.onInit(readerView, pageView, kmpdfPage, customWidget);
        this.customWidget = customWidget;
    }

    @Override
    public CustomWidget onGetAnnotation() {
        return customWidget;
    }

    @Override
    public void onAnnotAttrChange() {
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float zoom) {
    }

    @Override
    public boolean onSingleTapUp(float tapX, float tapY) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Shows nothing until onInit has supplied both a reader and a page view, then passes the
     * inherited area to the shared context-menu helper.
     */
    public void showContextMenu(){
        if(readerView == null) return;
        if(pageView == null) return;

        showContextMenu(readerView, pageView, area);
    }

    public boolean isAlwaysAtBottom(){
        return isAlwaysAtBottom;
    }

    public void setAlwaysAtBottom(final boolean alwaysAtBottom){
        isAlwaysAtBottom = alwaysAtBottom;
    }

    public int getPageIndex(){
        return pageIndex;
    }

    public void setPageIndex(final int pageIndex){
        this.pageIndex = pageIndex;
    }
}
