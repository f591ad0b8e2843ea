package com.briribex.android.signhere.network

import com.briribex.android.signhere.utils.sputils.SpUtils

/**
 * Where the backend is. Each address is a setting read from a system property, by default this
 * machine:
 * - `signhere.api.url`: the REST API (default http://localhost:8080/);
 * - `signhere.cdn.url`: the API through the CDN, used while the CDN switch is on (default: the
 *   API address);
 * - `signhere.socket.url`: the Phoenix socket (default: the chosen API address on ws, path
 *   socket/websocket);
 * - `signhere.storage.url`: the file storage that task files go to and come from (default: the
 *   chosen API address, path storage/).
 */
object ApiUrl {

    object ApiCredentials {
        private const val DEFAULT_API_URL = "http://localhost:8080/"

        @JvmStatic
        fun getBaseUrl(): String {
            val api = System.getProperty("signhere.api.url", DEFAULT_API_URL)!!
            val url = if (SpUtils.instance.isCdnOpen) System.getProperty("signhere.cdn.url", api)!! else api
            return if (url.endsWith("/")) url else "$url/"
        }

        @JvmStatic
        fun getSocketUrl(): String =
            System.getProperty("signhere.socket.url") ?: getBaseUrl().replaceFirst("http", "ws") + "socket/websocket"

        @JvmStatic
        fun getStorageUrl(): String {
            val url = System.getProperty("signhere.storage.url") ?: getBaseUrl() + "storage/"
            return if (url.endsWith("/")) url else "$url/"
        }
    }
}
