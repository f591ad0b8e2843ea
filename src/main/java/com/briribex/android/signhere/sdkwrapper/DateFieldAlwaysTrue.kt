/*
 * Predicate that accepts every date field name by returning true.
 */
package com.briribex.android.signhere.sdkwrapper

internal object DateFieldAlwaysTrue : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return true
    }
}
