/*
 * Converts between objects and JSON through one shared Gson instance.
 */
package com.briribex.android.signhere.utils

import com.google.gson.Gson
import java.lang.reflect.Type

object GsonUtil {
    private val gson = Gson()

    /**
     * Passing a type keeps generic details that the runtime class alone would lose.
     */
    fun objectToJson(obj: Any?, type: Type? = null): String =
        if (type == null) gson.toJson(obj) else gson.toJson(obj, type)

    fun <T> jsonToBean(json: String?, type: Type): T = gson.fromJson(json, type)

    fun jsonToList(json: String?, type: Type): List<*> = gson.fromJson(json, type)
}
