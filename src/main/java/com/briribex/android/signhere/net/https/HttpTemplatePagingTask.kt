package com.briribex.android.signhere.net.https

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.briribex.android.signhere.net.responses.SignTaskBean
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable

/**
 * The pages of the templates of a tag (all templates for none), searched by [keyword] (the one
 * last asked for). The last list of each tag stays in memory; requests end with the owner.
 */
class HttpTemplatePagingTask(private val owner: LifecycleOwner) {
    var keyword: String? = null
    var cacheKey: String? = null

    /** The templates last fetched for [cacheKey]. */
    val tasks: List<SignTaskBean> get() = lists[cacheKey.orEmpty()]?.all ?: emptyList()

    fun fetchPage(refresh: Boolean, tag: String?, keyword: String?): Observable<List<SignTaskBean>> {
        val pages = lists.getOrPut(tag.orEmpty()) { PagedList() }
        val page = pages.nextPage(refresh)
        this.keyword = keyword
        return ApiService.getService().templates(tag, keyword, page, PagedList.PAGE_SIZE)
            .map { synchronized(pages) { pages.add(page, it) } }
            .bindUntilEvent(owner, Lifecycle.Event.ON_DESTROY)
    }

    companion object {
        private val lists = java.util.concurrent.ConcurrentHashMap<String, PagedList<SignTaskBean>>()
    }
}
