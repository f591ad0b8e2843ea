package com.briribex.android.signhere.net.https

/**
 * The items of a paged list fetched so far: a refresh starts again at page 1, a load asks for the
 * page after the last one that had items, and each answer gives every item so far.
 */
class PagedList<T> {
    private val items = mutableListOf<T>()
    private var lastPage = 0

    val all: List<T> get() = items.toList()

    fun nextPage(refresh: Boolean): Int = if (refresh) 1 else lastPage + 1

    fun add(page: Int, pageItems: List<T>): List<T> {
        if (page == 1) {
            items.clear()
            lastPage = 0
        }
        if (pageItems.isNotEmpty()) {
            items.addAll(pageItems)
            lastPage = page
        }
        return all
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
