package com.briribex.android.signhere.utils.firebase

import android.os.Bundle
import com.flurry.android.FlurryAgent
import com.google.firebase.analytics.FirebaseAnalytics
import com.briribex.android.signhere.base.DottedSignApplication
import com.briribex.android.signhere.utils.sputils.SpUtils

class FirebaseEventUtils private constructor() {

    private val analytics = FirebaseAnalytics.getInstance(DottedSignApplication.context)

    init {
        // Collection is switched on here; whether anything is sent is decided per call by the
        // isDataTracing setting.
        analytics.setAnalyticsCollectionEnabled(true)
    }

    companion object {
        @JvmStatic
        val instance: FirebaseEventUtils by lazy(LazyThreadSafetyMode.SYNCHRONIZED){
            FirebaseEventUtils()
        }
    }

    /**
     * Record a Firebase event option by using the [eventName].
     * @param eventName for record the event option.
     */
    fun logEvent(eventName: String) {
        if (SpUtils.instance.isDataTracing) {
            // Any failure from Firebase is swallowed so logging never breaks the caller.
            kotlin.runCatching {
                analytics.logEvent(eventName, Bundle())
            }
        }
    }

    /**
     * Record Firebase and Flurry full event options by using the [strings].
     * Attention: The [strings] param must have four element.
     *  1.[strings[0]]: Action Name
     *  2.[strings[1]]: Category
     *  3.[strings[2]]: Label
     *  4.[strings[3]]: Event Name
     * @param strings have four elements for recording full event options.
     */
    fun logAnalyticsEvent(strings: Array<String?>) {
        // Fewer than four elements or a null strings[3] makes the block fail; each runCatching
        // contains that failure.
        if (SpUtils.instance.isDataTracing) {
            kotlin.runCatching {
                val bundle = Bundle()
                bundle.putString("Action", strings[0])
                bundle.putString("Category", strings[1])
                bundle.putString("Label",strings[2])
                bundle.putString("EventName", strings[3])
                // The fourth element is used both as the event name and as the EventName
                // parameter.
                analytics.logEvent(strings[3]!!, bundle)
            }
            // Flurry runs in its own runCatching so a Firebase failure does not skip it, and the
            // reverse.
            kotlin.runCatching {
                val parameter = HashMap<String,String?>()
                parameter["Action"] = strings[0]
                parameter["Category"] = strings[1]
                parameter["Label"]= strings[2]
                parameter["EventName"] = strings[3]
                FlurryAgent.logEvent(strings[3]!!, parameter)
            }
        }
    }

}
