/*
 * Decides, when initializeUpdate runs for an activity, whether to start a Play in-app update and
 * which kind, using the UpdateVersionInfo thresholds and a stored last-ask time. The Play task's
 * success callback first finishes an update that is already downloaded. Otherwise it prefers an
 * immediate flow when the running version is below the threshold, and falls back to a flexible
 * flow once the cooldown has passed. The host activity must forward its results to
 * handleActivityResult, which re-runs the check after a cancelled immediate flow and opens the
 * store page after a failed one.
 */
package com.dortavik.inappupgrade

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

internal class AppUpdater(private var updateVersionInfo: UpdateVersionInfo,
                          private val applicationContext: Context) {
    /**
     * Private preferences file holding the time a flexible update was last offered, so the
     * cooldown carries across app launches.
     */
    private val updatePrefs: SharedPreferences

    init {
        updatePrefs = applicationContext.getSharedPreferences(APP_UPDATER_PREFS, Context.MODE_PRIVATE)
    }

    fun initializeUpdate(activity: Activity) {
        var checkFlexible = true
        // An ExcludeFlexibleUpgrade annotation skips the whole check, immediate updates included,
        // because both paths sit inside the same branch.
        for (anno in activity::class.java.annotations) {
            if (anno is ExcludeFlexibleUpgrade) {
                checkFlexible = false
            }
        }

        if (checkFlexible) {
            val appUpdateManager = AppUpdateManagerFactory.create(activity)
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo
            // Runs asynchronously once Play returns the info; only a plain available update or one
            // already in progress goes further.
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                if (arrayOf(UpdateAvailability.UPDATE_AVAILABLE, UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS).contains(appUpdateInfo.updateAvailability())) {
                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        // update downloaded so prompt user to install again
                        appUpdateManager.completeUpdate()
                    } else if (checkImmediateUpdate(appUpdateInfo)) {
                        // lets ask for immediate update
                        updateImmediately(appUpdateManager, appUpdateInfo, activity)
                    } else if (checkFlexibleUpdate(appUpdateInfo)) {
                        // lets start any time flexible update
                        updatePrefs.putLongImmediate(PREFS_LAST_UPDATE_ASK_TIME, System.currentTimeMillis())
                        // The ask time was committed just before, so the cooldown starts even if
                        // the user declines this flow.
                        updateInBackground(appUpdateManager, appUpdateInfo, activity)
                    }
                }
            }
        }
    }

    /**
     * Returns true for the two request codes this class starts flows with, telling the caller the
     * result is consumed; a flexible result needs no action because the install listener drives
     * the rest.
     */
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int): Boolean {
        when (requestCode) {
            UPDATE_REQUEST_CODE_IMMEDIATE -> {
                handleImmediateUpdateCancellation(resultCode, activity)
                return true
            }
            UPDATE_REQUEST_CODE_FLEXIBLE -> return true
            else -> return false
        }
    }

    private fun updateInBackground(appUpdateManager: AppUpdateManager, appUpdateInfo: AppUpdateInfo, activity: Activity) {
        when (appUpdateInfo.installStatus()) {
            InstallStatus.DOWNLOADED ->
                // update downloaded so prompt user to install again
                appUpdateManager.completeUpdate()
            else -> {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, activity, UPDATE_REQUEST_CODE_FLEXIBLE)
                // Installs as soon as the background download reports DOWNLOADED; the listener
                // unregisters itself once the download has ended.
                val listener = object : InstallStateUpdatedListener {
                    override fun onStateUpdate(state: InstallState) {
                        when (state.installStatus()) {
                            InstallStatus.DOWNLOADED -> {
                                appUpdateManager.unregisterListener(this)
                                appUpdateManager.completeUpdate()
                            }
                            InstallStatus.FAILED, InstallStatus.CANCELED -> appUpdateManager.unregisterListener(this)
                        }
                    }
                }
                appUpdateManager.registerListener(listener)
            }
        }
    }

    private fun updateImmediately(appUpdateManager: AppUpdateManager, appUpdateInfo: AppUpdateInfo, activity: Activity) {
        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, UPDATE_REQUEST_CODE_IMMEDIATE)
    }

    /**
     * Success needs nothing, while cancellation re-runs the check, so the immediate prompt
     * reappears at once as long as the version stays below the threshold.
     */
    private fun handleImmediateUpdateCancellation(resultCode: Int, activity: Activity) {
        when (resultCode) {
            Activity.RESULT_OK -> {
            }
            Activity.RESULT_CANCELED ->
                // user cancelled, so ask again
                initializeUpdate(activity)
            ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                //Some kind of error
                val appPackageName = applicationContext.packageName
                // Opens the store page through the market scheme, and the catch retries with the
                // web URL if no app handles that scheme; NEW_TASK is required because the start
                // comes from the application context rather than an activity.
                try {
                    applicationContext.startActivity(
                            Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (anfe: ActivityNotFoundException) {
                    applicationContext.startActivity(
                            Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }

            }
        }
    }

    /**
     * For example, current version 5 with threshold 7 qualifies, while the default threshold 0
     * never does for a non-negative version.
     */
    private fun checkImmediateUpdate(appUpdateInfo: AppUpdateInfo) = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) && updateVersionInfo.currentAppVersion < updateVersionInfo.immediateUpdateVersion

    /**
     * Times are in milliseconds: with the last ask at 1,000,000, frequency 3,600,000 and now
     * 4,000,000, the gap of 3,000,000 is not greater, so no flow starts; when nothing is stored
     * the last ask reads as 0, and the default Long.MAX_VALUE is never exceeded.
     */
    private fun checkFlexibleUpdate(appUpdateInfo: AppUpdateInfo) = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) && System.currentTimeMillis() - lastUpdateTime() > updateVersionInfo.flexibleUpdateFrequency

    private fun lastUpdateTime() = updatePrefs.getLong(PREFS_LAST_UPDATE_ASK_TIME, 0)

    companion object {

        private const val APP_UPDATER_PREFS = "app_updater_prefs"
        private const val PREFS_LAST_UPDATE_ASK_TIME = "prefs_last_update_ask_time"

        // Distinct codes let handleActivityResult tell the immediate flow's result from the
        // flexible one.
        private const val UPDATE_REQUEST_CODE_IMMEDIATE = 10101
        private const val UPDATE_REQUEST_CODE_FLEXIBLE = 10102
    }
}
