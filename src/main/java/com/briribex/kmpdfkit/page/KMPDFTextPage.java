package com.briribex.kmpdfkit.page;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Wraps a native text-page handle; a handle of 0 means closed or invalid, and every query then
 * returns 0, -1 or null without calling native code.
 */
public class KMPDFTextPage {
    public long textPagePtr = 0;

    public KMPDFTextPage(long ptr) {
        this.textPagePtr = ptr;
    }

    /**
     * Clears the handle so later calls take the 0 path; close() itself does not check for 0 and
     * passes the handle to nativeClose as is.
     */
    public void close() {
        nativeClose(textPagePtr);
        textPagePtr = 0;
    }
    /**
     * 返回 textPage 全部的字符总数
     */
    public int getCountChars() {
        return textPagePtr == 0 ? 0 : nativeGetCountChars(textPagePtr);
    }
    /**
     * 返回 textPage 的文本，包括 textPage 的新行等。
     *
     * @param range 要获取的字符范围
     * @return 所选范围的文字
     */
    public String getText(TextRange range) {
        // A null range or a closed page gives null, so callers must tell that apart from text that
        // is empty.
        if (range != null && textPagePtr != 0) {
            return nativeGetText(textPagePtr, range.location, range.length);
        }

        return null;
    }

    /**
     * 返回指定索引字符的 rect
     *
     * @param index The index of character, 0 is the first one.
     * @return 字符所在的 rect
     */
    public RectF getCharBox(int index) {
        return textPagePtr == 0 ? null : nativeGetCharBox(textPagePtr, index);
    }

    /**
     * 返回字符的索引
     *
     * @param pos       The pos to hit test 上的点
     * @param xTolerant 水平拖动增值
     * @param yTolerant 垂直拖动增值
     *
     * @return The character index at pos, -1 if the pos doesn't hit any characters
     */
    public int getCharIndexAtPos(PointF pos, float xTolerant, float yTolerant) {
        // Returns -1 both for a miss and for a null point or closed page, matching the documented
        // no-hit value.
        return (pos == null || textPagePtr == 0) ? -1 : nativeGetCharIndexAtPos(textPagePtr, pos.x, pos.y, xTolerant, yTolerant);
    }

    /**
     * 返回字符的索引范围
     *
     * @param start     The start point of range. Unit: PDF coordinate system.
     * @param end       The end point of range. Unit: PDF coordinate system.
     * @param xTolerant 水平拖动增值
     * @param yTolerant 垂直拖动增值
     * @return The character indexes range
     */
    public TextRange getCharsRangeAtPos(PointF start, PointF end, float xTolerant, float yTolerant) {
        if (start == null || end == null || textPagePtr == 0) {
            return null;
        } else {
           return nativeGetCharsRangeAtPos(textPagePtr, start.x, start.y, end.x, end.y, xTolerant, yTolerant);
        }
    }

    /**
     * 返回所选择行的范围
     *
     * @param pos The pos of the line. Unit: PDF coordinate system.
     * @return 所在行的选中
     */
    public TextSelection getSelectionForLineAtPos(PointF pos) {
        return pos == null || textPagePtr == 0 ? null : nativeGetSelectionForLineAtPos(textPagePtr, pos.x, pos.y);
    }

    /**
     * 返回所选择的单词的范围
     *
     * @param pos The pos of the word. Unit: PDF coordinate system.
     * @return 所在单词的选中
     */
    public TextSelection getSelectionForWordPos(PointF pos) {
        return pos == null || textPagePtr == 0 ? null : nativeGetSelectionForWordPos(textPagePtr, pos.x, pos.y);
    }

    /**
     * 获取文本范围内的划分到文本选中的行。
     *
     * @param range The specific range. Unit: character index.
     * @return TextSelections by line for range
     */
    public TextSelection[] getSelectionsByLineForRange(TextRange range) {
        if (range != null && textPagePtr != 0) {
            return nativeGetSelectionsByLineForRange(textPagePtr, range.location, range.length);
        } else {
            return null;
        }
    }

    /**
     * 获取范围内的划分到文本选中的行。
     *
     * @param rect The specific rect. Unit: PDF coordinate system.
     * @return TextSelections by line for rect
     */
    public TextSelection[] getSelectionsByLineForRect(RectF rect) {
        // Rects under 0.1 wide or high in either direction count as empty and give null; abs()
        // lets inverted rects with right < left through.
        if (rect == null || Math.abs(rect.width()) < 0.1 || Math.abs(rect.height()) < 0.1 || textPagePtr == 0) {
            return null;
        } else {
            return nativeGetSelectionsByLineForRect(textPagePtr, rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    /**
     * 返回文本范围内的划分到文本选中的文本。文本被分割，所以冒号后面的空格将会割裂成单独的文本选中。
     * @param range The specific range. Unit: character index.
     * @return TextSelections by text for range
     */
    public TextSelection[] getSelectionsByTextForRange(TextRange range) {
        if (range == null || textPagePtr == 0) {
            return null;
        } else {
            return nativeGetSelectionsByTextForRange(textPagePtr, range.location, range.length);
        }
    }

    /**
     * 获取范围内的文本字符串。
     *
     * @param rect The specific rect. Unit: PDF coordinate system.
     * @return 范围内的文本字符串
     */
    public String getBoundedText(RectF rect) {
        // Uses the same 0.1 minimum size as getSelectionsByLineForRect, so a degenerate rect gives
        // null here too.
        if (rect == null || Math.abs(rect.width()) < 0.1 || Math.abs(rect.height()) < 0.1 || textPagePtr == 0) {
            return null;
        } else {
            return nativeGetBoundedText(textPagePtr, rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    /**
     * True until close() has run or when the page was built with a 0 pointer.
     */
    public boolean isValid() {
        return textPagePtr != 0;
    }

    private native String nativeGetBoundedText(long pagePtr, float left, float top, float right, float bottom);

    private native RectF nativeGetCharBox(long pagePtr, int index);

    private native int nativeGetCharIndexAtPos(long pagePtr, float x, float y, float xTolerant, float yTolerant);

    private native TextRange nativeGetCharsRangeAtPos(long pagePtr, float x1, float y1, float x2, float y2, float xTolerant, float yTolerant);

    private native int nativeGetCountChars(long pagePtr);

    private native TextSelection nativeGetSelectionForLineAtPos(long ptr, float x, float y);

    private native TextSelection nativeGetSelectionForWordPos(long pagePtr, float x, float y);

    private native TextSelection[] nativeGetSelectionsByLineForRange(long pagePtr, int location, int length);

    private native TextSelection[] nativeGetSelectionsByLineForRect(long pagePtr, float left, float top, float right, float bottom);

    private native TextSelection[] nativeGetSelectionsByTextForRange(long pagePtr, int location, int length);

    private native String nativeGetText(long pagePtr, int location, int length);

    private native boolean nativeClose(long pagePtr);
}
