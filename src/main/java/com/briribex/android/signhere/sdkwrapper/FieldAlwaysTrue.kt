package com.briribex.android.signhere.sdkwrapper

/**
 * Returns true for every field name.
 */
internal object FieldAlwaysTrue : (String) -> Boolean {
    /**
     * Never rejects a name, so callers filtering with it keep everything.
     */
    override fun invoke(it: String): Boolean {
        return true
    }
}
