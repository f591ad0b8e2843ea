/*
 * Predicate that accepts every text field name by returning true.
 */
package com.briribex.android.signhere.sdkwrapper

internal object TextFieldAlwaysTrue : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return true
    }
}
