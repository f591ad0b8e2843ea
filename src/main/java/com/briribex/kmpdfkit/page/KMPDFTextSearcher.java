package com.briribex.kmpdfkit.page;

import android.text.TextUtils;

/**
 * Holds a native searcher created in the constructor; 0 means released, and then findStart,
 * findNext and findClose do nothing useful.
 */
public class KMPDFTextSearcher {
    public long textSearcherPtr = 0;

    public KMPDFTextSearcher() {
        this.textSearcherPtr = nativeInit();
    }

    public boolean close() {
        boolean ret=true;
        if(textSearcherPtr != 0)
        {
            ret = nativeRelease(textSearcherPtr);
            // The handle is kept if native release fails, so close() can be called again; with no
            // handle it reports true.
            textSearcherPtr = ret ? 0:textSearcherPtr;
        }
        return ret;
    }

    public native long nativeInit();
    private native boolean nativeFindStart(long textSearcherPtr, long pageTextPtr, String findWhat, int flags, int startIndex);
    private native TextRange nativeFindNext(long textSearcherPtr);
    private native boolean nativeFindClose(long textSearcherPtr);
    private native boolean nativeRelease(long textSearcherPtr);

    /**
     * 允许指定搜索选项的位掩码，如 kPDFSearchCaseSensitive, kPDFSearchMatchWholeWord 或
     * kPDFSearchConsecutive.
     *
     * kPDFSearchCaseSensitive 表示检索大小写敏感的字符
     * If the searched keyword is "abc", the character "aBc" will be ignored in the search
     * result if kPDFSearchCaseSensitive is on.
     *
     * kPDFSearchMatchWholeWord 表示检测整个单词
     * If flag is kPDFSearchMatchWholeWord and the searched keyword is "abc",
     * the character "abcde" will be ignored in the search
     * result because searching result will be the whole word.
     *
     * kPDFSearchConsecutive 表示连续匹配
     * (在搜索结果中必须是连续的) If the searched keyword is "abc" and the page only have "a_b_c_",
     * it will be ignored in the search result.
     */
    /**
     * 开始搜索字符。使用 findNext 获得下一个结果，可循环调用直到它返回 null。
     * @param textpage The page where the search runs.
     * @param keyword The key word. Null or empty keyword returns false.
     * @param startCharsIndex on the page where the search starts. Must not be negative.
     * @param options A bitmask of options
     * @return true if succeed, otherwise false.
     */
    public boolean findStart(final KMPDFTextPage textpage, String keyword, int startCharsIndex, int options) {
        // The checks short-circuit, so native search is never started with an empty keyword, a
        // negative start, or a closed searcher or page.
        return isValid() && textpage != null && textpage.isValid() && !TextUtils.isEmpty(keyword) && startCharsIndex >= 0
                && nativeFindStart(textSearcherPtr, textpage.textPagePtr, keyword, options, startCharsIndex);
    }

    /**
     * 根据 findStart 开始的搜索，返回下一个搜索结果。
     * 如果重复失败，则返回 null。
     * @return A TextRange containing the searched keyword.
     */
    public TextRange findNext() {
        return !isValid() ? null : nativeFindNext(textSearcherPtr);
    }

    /**
     * 关闭搜索。你始终应该在你搜索一个单词后关闭搜索。
     * @return true if the search was closed
     */
    public boolean findClose() {

        boolean ret;
        if(!isValid())
            ret = false;
        else{
            // A successful findClose also releases the whole searcher, so this object cannot start
            // another search afterwards.
            ret = nativeFindClose(textSearcherPtr);
            if(ret)
                close();
        }
        return ret;

    }

    public boolean isValid() {
        return textSearcherPtr != 0;
    }

    /**
     * The flags are combined by OR; case-insensitive is 0, meaning no bits set, so passing 0 gives
     * an insensitive, non-whole-word search.
     */
    public interface PSOPDFSearchOptions {
        int kPDFSearchCaseInsensitive = 0;
        int kPDFSearchCaseSensitive = 1 << 0;
        int kPDFSearchMatchWholeWord = 1 << 1;
        int kPDFSearchConsecutive = 1 << 2;
    }
}
