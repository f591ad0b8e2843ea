/*
 * Reader view events: taps on empty document area, page moves, scrolling, and jump recording.
 */
package com.briribex.kmpdfreader.reader;

/**
 * ReaderView 回调接口
 */
public interface IReaderViewCallback {
    void onTapMainDocArea();

    void onMoveToChild(int pageNum);

    void onScrolling();

    void onEndScroll();

    void onRecordLastJumpPageNum(int pageNum);
}
