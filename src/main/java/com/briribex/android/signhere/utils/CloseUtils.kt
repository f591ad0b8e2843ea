/*
 * Closes nullable Closeables, skipping nulls and swallowing each exception, so one failing close
 * doesn't stop the others from closing.
 */
package com.briribex.android.signhere.utils

import java.io.Closeable

object CloseUtils {

    /**
     * 安全的關閉(縱使closeable為null)
     */
    @JvmStatic
    fun closeIO(vararg closeables: Closeable?) {
        for (cb in closeables) {
            runCatching {
                cb?.close()
            }
        }
    }

    /**
     * 安全的關閉(縱使closeable為null)，無錯誤記錄
     */
    fun closeIOQuietly(vararg closeables: Closeable?) {
        for (cb in closeables) {
            runCatching {
                cb?.close()
            }
        }
    }
}
