package com.briribex.android.signhere.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Finds, finishes and returns to the app's open activities. [ActivityManager] keeps them in the
 * order they were created, fed by the application's activity lifecycle callbacks.
 */
object ActivityNavigator {

    /** The activity in front: the one last resumed, else the newest one still open. */
    fun currentActivity(): Activity? = ActivityManager.currentActivity()

    /** The newest open instance of [cls], or null. */
    fun <T : Activity> findActivity(cls: Class<T>): T? = ActivityManager.findActivity(cls)

    /** Finishes every open instance of [cls]. */
    fun finish(cls: Class<*>) = ActivityManager.finishActivity(cls)

    /** Finishes every open instance of each of [classes]. */
    fun finishActivities(vararg classes: Class<*>) = ActivityManager.finishActivities(*classes)

    /**
     * Goes back to the home screen: finishes every activity that is not of a class registered
     * with [ActivityManager.register] (the main screen, or onboarding when signed out). With no
     * home screen open, every activity finishes.
     */
    fun finish2Main() = ActivityManager.finishNotRegistered()

    /**
     * Goes back from [from] to the newest open [target]: every activity stacked above that target
     * finishes. With no [target] open, only the instances of [from] finish.
     */
    fun returnTo(target: Class<out Activity>, from: Class<out Activity>) {
        val stack = ActivityManager.openActivities()
        val targetIndex = stack.indexOfLast { target.isInstance(it) }
        if (targetIndex < 0) {
            ActivityManager.finishActivity(from)
        } else {
            stack.subList(targetIndex + 1, stack.size).forEach { it.finish() }
        }
    }

    /**
     * The open activities, oldest first. An activity is recorded when it is created and dropped
     * when it is destroyed; one that is finishing counts as closed.
     */
    object ActivityManager {
        private val activities = mutableListOf<WeakReference<Activity>>()
        private val homeClasses = mutableSetOf<Class<*>>()
        private var resumed: WeakReference<Activity>? = null

        internal val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = add(activity)
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                resumed = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                if (resumed?.get() === activity) resumed = null
            }

            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) = remove(activity)
        }

        @Synchronized
        internal fun clear() {
            activities.clear()
            homeClasses.clear()
            resumed = null
        }

        @Synchronized
        private fun add(activity: Activity) {
            if (activities.none { it.get() === activity }) activities.add(WeakReference(activity))
        }

        @Synchronized
        private fun remove(activity: Activity) {
            activities.removeAll { it.get() == null || it.get() === activity }
            if (resumed?.get() === activity) resumed = null
        }

        /** The open activities, oldest first. */
        @Synchronized
        internal fun openActivities(): List<Activity> =
            activities.mapNotNull { it.get() }.filter { !it.isFinishing }

        /**
         * Registers [cls] as a home screen, the screen that [finish2Main] goes back to. The
         * main screen and onboarding register themselves when they are created.
         */
        @Synchronized
        fun register(cls: Class<out Activity>) {
            homeClasses.add(cls)
        }

        /** The newest open instance of [cls], or null. */
        fun <T : Activity> findActivity(cls: Class<T>): T? =
            openActivities().lastOrNull { cls.isInstance(it) }?.let { cls.cast(it) }

        /** The newest open activity, or null. */
        fun getTopActivity(): Activity? = openActivities().lastOrNull()

        internal fun currentActivity(): Activity? =
            resumed?.get()?.takeIf { !it.isFinishing } ?: getTopActivity()

        /** Finishes every open instance of [cls]. */
        fun finishActivity(cls: Class<*>) = finishWhere { cls.isInstance(it) }

        /** Finishes every open instance of each of [classes]. */
        fun finishActivities(vararg classes: Class<*>) =
            finishWhere { activity -> classes.any { it.isInstance(activity) } }

        /** Finishes every open activity except the instances of [cls]. */
        fun finishAllExcept(cls: Class<*>) = finishWhere { !cls.isInstance(it) }

        /** Finishes every open activity. */
        fun finishAll() = finishWhere { true }

        /** Leaves the app: every open activity finishes. */
        fun exitApp() = finishAll()

        internal fun finishNotRegistered() {
            val home = synchronized(this) { homeClasses.toList() }
            finishWhere { activity -> home.none { it.isInstance(activity) } }
        }

        /** Finishes the matching activities, newest first, so each one returns to the one below. */
        private fun finishWhere(predicate: (Activity) -> Boolean) {
            openActivities().filter(predicate).asReversed().forEach { it.finish() }
        }
    }
}
