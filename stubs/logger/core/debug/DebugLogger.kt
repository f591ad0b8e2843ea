// Stand-in for the debug logging library `logger.core.debug` (not served by any registry):
// only the members the app calls, writing to android.util.Log.
package logger.core.debug

import android.util.Log

object DebugLogger {
    fun withTag(tag: String): Tagged = Tagged(tag)

    class Tagged(private val tag: String) {
        fun log(message: String) {
            Log.d(tag, message)
        }
    }
}
