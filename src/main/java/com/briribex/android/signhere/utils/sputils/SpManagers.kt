/*
 * Reads and writes app-private SharedPreferences through one lazily created shared instance. Each
 * getter, remove3 and put look up the named preferences file on every call, falling back to
 * "signhere.pref" when no name is given. The getters return the supplied default when the key is
 * absent. Writes go through put, which picks the typed editor method from the value's runtime
 * type.
 */
package com.briribex.android.signhere.utils.sputils

import android.content.Context
import android.content.SharedPreferences
import com.briribex.android.signhere.base.DottedSignApplication
import kotlin.LazyThreadSafetyMode

class SpManagers {

    private fun getSharedPreferences2(spName: String): SharedPreferences {
        val context = DottedSignApplication.getInstance()
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE)
    }

    fun getInt2(spName: String = "signhere.pref", key: String, default: Int = 0): Int {
        val sp = getSharedPreferences2(spName)
        return sp.getInt(key, default)

    }

    fun getBoolean2(spName: String = "signhere.pref", key: String, default: Boolean = false): Boolean {
        val sp = getSharedPreferences2(spName)
        return sp.getBoolean(key, default)
    }

    fun getLong2(spName: String = "signhere.pref", key: String, default: Long = 0): Long {
        val sp = getSharedPreferences2(spName)
        return sp.getLong(key, default)
    }

    /**
     * The default may be null, so callers must handle a null result.
     */
    fun getString2(spName: String = "signhere.pref", key: String, default: String? = ""): String? {
        val sp = getSharedPreferences2(spName)
        return sp.getString(key, default)
    }

    fun remove3(spName: String = "signhere.pref", key: String) {
        val sp = getSharedPreferences2(spName)
        sp.edit().remove(key).apply()
    }

    // Values of unsupported types are silently ignored.
    fun <T> put(spName: String = "signhere.pref", key: String, value: T) {
        val sp = getSharedPreferences2(spName)
        sp.edit().let {
            // An unmatched type makes this when yield null, so the safe-call below skips apply and
            // nothing is written.
            when (value) {
                is Int -> it.putInt(key, value)
                is Float -> it.putFloat(key, value)
                is Long -> it.putLong(key, value)
                is Boolean -> it.putBoolean(key, value)
                is String -> it.putString(key, value)
                else -> null
            }
        }?.apply()
    }

    /**
     * Always targets the default file name.
     */
    fun <T> putDefault(key: String, value: T) {
        put(key = key, value = value)
    }

    companion object {
        /**
         * SYNCHRONIZED ensures only one instance is built even when first accessed from several
         * threads.
         */
        private val lazyInstance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            SpManagers()
        }

        @JvmStatic
        fun getInstance(): SpManagers {
            return lazyInstance
        }
    }
}
