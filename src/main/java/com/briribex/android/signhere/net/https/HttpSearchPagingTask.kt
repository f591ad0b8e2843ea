/*
 * Fetches task-search results page by page, keeping the search condition and the pages fetched so
 * far in the instance; refresh and load differ only in the flag handed to nextPage.
 */
package com.briribex.android.signhere.net.https

import com.briribex.android.signhere.net.responses.SignTaskBean
import io.reactivex.Observable

/**
 * The pages of a task search, by file name or by signer.
 */
class HttpSearchPagingTask {
    private var keyword: String? = null
    private var byFileName = true
    private val pages = PagedList<SignTaskBean>()

    fun getKeyword(): String? = keyword

    /**
     * Only records the condition; the next onHttpRefresh or onHttpLoad sends it.
     */
    fun setSearchCondition(keyword: String?, byFileName: Boolean) {
        this.keyword = keyword
        this.byFileName = byFileName
    }

    fun onHttpRefresh(): Observable<List<SignTaskBean>> = fetch(true)

    fun onHttpLoad(): Observable<List<SignTaskBean>> = fetch(false)

    private fun fetch(refresh: Boolean): Observable<List<SignTaskBean>> {
        val page = pages.nextPage(refresh)
        return ApiService.getService().searchTasks(keyword, byFileName, page, PagedList.PAGE_SIZE)
            .map { synchronized(pages) { pages.add(page, it) } }
    }
}
