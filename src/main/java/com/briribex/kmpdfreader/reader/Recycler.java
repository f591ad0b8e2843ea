/*
 * Hands out PageViews for page positions, reusing detached ones. Detached views first go into a
 * cache keyed by page number that holds up to two. When it is full, the entry at index 0 moves to
 * a plain list; SparseArray orders by key, so that is the lowest page number. getView takes from
 * the cache, then from the end of the list, and otherwise builds a new KMPDFPageView.
 */
package com.briribex.kmpdfreader.reader;

import android.util.SparseArray;

import java.util.ArrayList;

public class Recycler {
    private static final String TAG = "Recycler";
    private static final int cacheCapacity = 2;
    private ReaderView readerView;
    public SparseArray<PageView> cacheViews = new SparseArray<PageView>(cacheCapacity);
    public ArrayList<PageView> recyclerViews = new ArrayList<PageView>();

    public Recycler(ReaderView readerView) {
        this.readerView = readerView;
    }

    //通过一个页码position去取一个PageView， 如果有缓存，就从缓存中取，没有缓存就重新new一个新的
    public PageView getView(int position) {
        PageView pageView;
        if(cacheViews != null && cacheViews.size() > 0) {
            // The cache is not searched for position; the lowest-numbered cached view is reused
            // and renumbered.
            pageView = cacheViews.valueAt(0);
            if (pageView != null) {
                cacheViews.removeAt(0);
                pageView.setPageNum(position);
                return pageView;
            }
        }
        if(recyclerViews != null && recyclerViews.size() > 0) {
            // Takes the most recently added recycled view.
            pageView = recyclerViews.remove(recyclerViews.size() - 1);
            if (pageView != null) {
                pageView.setPageNum(position);
                return pageView;
            }
        }

        pageView = new KMPDFPageView(readerView.getContext());
        pageView.setPageNum(position);
        return pageView;
    }

    //将一个Page回收，放入缓存的Views， 如果缓存区满了，将缓存区中页码最小的一个view添加到recyclerViews中回收再利用
    public void detachView(PageView pageView) {
        // Views are detached before pooling so pending loads stop and the document is dropped.
        pageView.detach();
        if(cacheViews != null) {
            if (cacheViews.size() < cacheCapacity) {
                // Storing a page number already cached replaces that entry, and the older view
                // leaves the pool.
                cacheViews.put(pageView.getPageNum(), pageView);
            } else {
                recyclerViews.add(cacheViews.valueAt(0));
                cacheViews.removeAt(0);
                cacheViews.put(pageView.getPageNum(), pageView);
            }
        }
    }

    //使Recycler空间得以释放
    public void release() {
        // Only empties both pools; the views themselves are not detached here.
        recyclerViews.clear();
        cacheViews.clear();
    }
}
