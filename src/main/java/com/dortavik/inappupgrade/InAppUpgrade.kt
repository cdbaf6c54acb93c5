/*
 * Connects an AppUpdater to the application's lifecycle. init builds one updater from the version
 * policy and the application context, then passes every newly created activity to it for an update
 * check. handleActivityResult sends activity results to that same updater, so init must run first.
 */
package com.dortavik.inappupgrade

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The library's entry: init from Application.onCreate checks every activity as it is created.
 */
object InAppUpgrade {
    /**
     * Set only by init. Reading it before init, as an early handleActivityResult would, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appUpdater: AppUpdater

    fun init(application: Application, updateVersionInfo: UpdateVersionInfo) {
        // The application context lives as long as the process, so the updater holds no single
        // activity.
        appUpdater = AppUpdater(updateVersionInfo, application.applicationContext)
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = appUpdater.initializeUpdate(activity)
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Call from Activity.onActivityResult; true when the result belonged to an update flow.
     */
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int) = appUpdater.handleActivityResult(activity, requestCode, resultCode)
}
