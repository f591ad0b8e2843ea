package com.briribex.android.signhere.net.https

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.briribex.android.signhere.net.responses.TimeInfoDataBean
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable

/**
 * The pages of the activity timeline, optionally between two dates. With [withCache] the last
 * timeline stays in memory for the next screen; requests end with the owner.
 */
class HttpTimelinePagingTask(private val owner: LifecycleOwner, private val withCache: Boolean = true) {
    private val pages = if (withCache) cache else PagedList()

    val timeLines: List<TimeInfoDataBean> get() = pages.all

    fun loadTimeLines(refresh: Boolean, startDate: String = "", endDate: String = ""): Observable<List<TimeInfoDataBean>> {
        val page = pages.nextPage(refresh)
        return ApiService.getService().timelines(startDate, endDate, page, PagedList.PAGE_SIZE)
            .map { synchronized(pages) { pages.add(page, it) } }
            .bindUntilEvent(owner, Lifecycle.Event.ON_DESTROY)
    }

    companion object {
        private val cache = PagedList<TimeInfoDataBean>()
    }
}
