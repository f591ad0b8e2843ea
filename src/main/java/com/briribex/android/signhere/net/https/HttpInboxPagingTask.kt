package com.briribex.android.signhere.net.https

import com.briribex.android.signhere.net.responses.SignTaskBean
import com.briribex.android.signhere.net.responses.TaskSummaryBean
import com.briribex.android.signhere.utils.sputils.SpUtils
import io.reactivex.Observable

/**
 * The pages of one inbox tab, and the tab counts. What was fetched last stays in memory, per user,
 * for the next screen that shows the tab.
 */
class HttpInboxPagingTask(private val taskType: TaskType) {

    enum class TaskType { WAITING_FOR_ME, WAITING_FOR_OTHERS, DRAFT, COMPLETED, ME_EXPIRE_SOON, OTHERS_EXPIRE_SOON }

    /** The server's name of a list: "waiting_for_me", "me_expire_soon", ... */
    fun getTypeKey(type: TaskType): String = type.name.lowercase()

    /**
     * Fetches the first page (refresh) or the next one of the list [typeKey], then the counts;
     * answers every item fetched so far.
     */
    fun fetchPage(refresh: Boolean, typeKey: String = getTypeKey(taskType)): Observable<List<SignTaskBean>> {
        val user = SpUtils.instance.userUuid
        val pages = lists.getOrPut(user + "/" + typeKey) { PagedList() }
        val page = pages.nextPage(refresh)
        return ApiService.getService().tasks(typeKey, page, PagedList.PAGE_SIZE)
            .map { synchronized(pages) { pages.add(page, it) } }
            .doOnNext { cachedKey = typeKey }
            .flatMap { items -> ApiService.getService().taskSummary().map { synchronized(Companion) { summary = it; summaryUser = user }; items } }
    }

    fun loadCachedItems(): List<SignTaskBean> =
        lists[SpUtils.instance.userUuid + "/" + (cachedKey ?: getTypeKey(taskType))]?.all ?: emptyList()

    fun loadSummary(): TaskSummaryBean? =
        synchronized(Companion) { summary.takeIf { summaryUser == SpUtils.instance.userUuid } }

    private var cachedKey: String? = null

    companion object {
        private val lists = java.util.concurrent.ConcurrentHashMap<String, PagedList<SignTaskBean>>()

        @Volatile
        private var summary: TaskSummaryBean? = null

        @Volatile
        private var summaryUser: String? = null
    }
}
