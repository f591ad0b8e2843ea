/*
 * Keeps objects by string key in one shared, lazily built instance. Values are held through
 * SoftReference, so getData may return null once the collector reclaims them under memory
 * pressure.
 */
package com.briribex.android.signhere.utils.eventbus

import java.lang.ref.SoftReference

class ActivityDataHolder {

    private val dataMap = HashMap<String, SoftReference<Any>>()

    companion object {
        val instance: ActivityDataHolder by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ActivityDataHolder()
        }
    }

    @Synchronized
    fun getData(key: String?): Any? = dataMap[key]?.get()

    @Synchronized
    fun remove(key: String?) {
        if (dataMap.containsKey(key)) {
            dataMap.remove(key)
        }
    }

    @Synchronized
    fun clear() = dataMap.clear()

    @Synchronized
    fun put(key: String, data: Any?) {
        // Removing first means a null value simply deletes the key.
        remove(key)
        if (data != null) {
            dataMap[key] = SoftReference(data)
        }
    }
}
