package com.briribex.android.signhere.base

import android.app.Application
import android.content.Context
import com.briribex.kmpdfkit.document.KMPDFSdk
import com.google.firebase.FirebaseApp
import com.briribex.android.signhere.screen.MainActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * The application: keeps the instance that the rest of the app reaches as its context, feeds
 * [ActivityNavigator.ActivityManager] with the activities' lifecycle, starts Firebase (its settings
 * in res/values/firebase.xml), Koin and the PDF engine (whose licence it reads from the manifest).
 */
class DottedSignApplication : Application() {

    companion object {
        private lateinit var app: DottedSignApplication

        @JvmStatic
        fun getInstance(): DottedSignApplication = app

        /** The same instance as [getInstance], for Kotlin callers that read it as a property. */
        @get:JvmName("instanceOf")
        val instance: DottedSignApplication
            get() = app

        /** The application context (Java: `DottedSignApplication.getContext()`). */
        @JvmStatic
        val context: Context
            get() = app.applicationContext
    }

    /** The Koin definitions: the view models that screens get with `by viewModel()`. */
    private val appModule = module {
        viewModel { MainActivityViewModel(androidContext()) }
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        // A new application is a new process: no activity of an earlier one is still open.
        ActivityNavigator.ActivityManager.clear()
        registerActivityLifecycleCallbacks(ActivityNavigator.ActivityManager.lifecycleCallbacks)
        // Robolectric creates an application for each test in the same process; the Koin of the
        // previous one is stopped so that each application starts its own.
        if (GlobalContext.getOrNull() != null) {
            stopKoin()
        }
        startKoin {
            androidContext(this@DottedSignApplication)
            modules(appModule)
        }
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this)
        KMPDFSdk.init(this)
    }
}
