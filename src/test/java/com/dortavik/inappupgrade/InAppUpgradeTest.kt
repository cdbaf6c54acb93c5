/*
 * Robolectric tests that drive InAppUpgrade by creating real activities against the fake update
 * manager from ShadowAppUpdateManagerFactory. Each test picks an Application subclass through
 * @Config, and that subclass's onCreate calls init with a chosen policy. The tests then check the
 * fake's visible flows, the shared preferences the updater writes and the intents it starts. The
 * main looper is idled after each start so the asynchronous update check has finished before
 * anything is asserted.
 */
package com.dortavik.inappupgrade

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * One hour in milliseconds, used as the flexible frequency and to backdate the stored ask time.
 */
private const val HOUR = 3_600_000L

/** An app as the README shows it. */
open class ExampleApp(private val updateVersionInfo: UpdateVersionInfo = UpdateVersionInfo.Builder(1).build()) : Application() {
    override fun onCreate() {
        super.onCreate()
        InAppUpgrade.init(this, updateVersionInfo)
    }
}

/**
 * Version 1 is below the immediate version 2, so an available version 2 is forced, and the
 * flexible dialog does not appear.
 */
class ImmediateApp : ExampleApp(UpdateVersionInfo.Builder(1).immediateUpdateVersion(2).flexibleUpdateFrequency(HOUR).build())

/** At the immediate version already, so only the flexible policy applies. */
class FlexibleApp : ExampleApp(UpdateVersionInfo.Builder(2).immediateUpdateVersion(2).flexibleUpdateFrequency(HOUR).build())

/**
 * Even under ImmediateApp, creating this activity starts no flow.
 */
@ExcludeFlexibleUpgrade
class ExcludedActivity : Activity()

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class InAppUpgradeTest {
    /**
     * A getter, so each access returns the manager of the current test's application.
     */
    private val store get() = ShadowAppUpdateManagerFactory.manager
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The file and keys the updater itself uses, so tests can seed or read its state.
     */
    private val prefs get() = app.getSharedPreferences("app_updater_prefs", Context.MODE_PRIVATE)

    private fun startActivity(type: Class<out Activity> = Activity::class.java): Activity =
        Robolectric.buildActivity(type).create().get().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun assertNothingStarted() {
        assertFalse(store.isImmediateFlowVisible || store.isConfirmationDialogVisible || store.isInstallSplashScreenVisible)
    }

    @Test
    fun defaultPolicyPromptsForNothing() {
        store.setUpdateAvailable(2)
        // Asked once under an earlier policy: the default frequency must still never elapse.
        prefs.edit().putLong("prefs_last_update_ask_time", System.currentTimeMillis() - HOUR).commit()
        startActivity()
        assertNothingStarted()
    }

    @Test
    @Config(application = ImmediateApp::class)
    fun excludedActivityOrNoUpdateStartsNothing() {
        store.setUpdateAvailable(2)
        startActivity(ExcludedActivity::class.java)
        assertNothingStarted()
        store.setUpdateNotAvailable()
        startActivity()
        assertNothingStarted()
    }

    @Test
    @Config(application = ImmediateApp::class)
    fun belowImmediateVersionStartsImmediateFlowAndAsksAgainWhenCancelled() {
        store.setUpdateAvailable(2)
        val activity = startActivity()
        assertTrue(store.isImmediateFlowVisible && !store.isConfirmationDialogVisible)

        store.userRejectsUpdate()
        // 10101 and 10102 are the request codes the updater claims. A cancelled immediate flow
        // returns true and starts the flow again.
        assertTrue(InAppUpgrade.handleActivityResult(activity, 10101, Activity.RESULT_CANCELED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(store.isImmediateFlowVisible)
    }

    @Test
    @Config(application = FlexibleApp::class)
    fun flexibleAsksOncePerFrequency() {
        store.setUpdateAvailable(2)
        val before = System.currentTimeMillis()
        startActivity()
        assertTrue(store.isConfirmationDialogVisible && !store.isImmediateFlowVisible)
        val askTime = prefs.getLong("prefs_last_update_ask_time", 0)
        assertTrue(askTime in before..System.currentTimeMillis())

        store.userRejectsUpdate()
        // The update is still available, but this is within the hour of the recorded ask, so no
        // second dialog appears.
        startActivity()
        assertFalse(store.isConfirmationDialogVisible)
    }

    @Test
    @Config(application = FlexibleApp::class)
    fun acceptedFlexibleDownloadIsInstalled() {
        store.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        startActivity()
        // The dialog came from the updater's check, so its listener sees the download complete and
        // asks for the install.
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadCompletes()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(store.isInstallSplashScreenVisible)
    }

    /**
     * Uses the default policy, which prompts for nothing, yet a finished download is still
     * installed.
     */
    @Test
    fun downloadedUpdateIsInstalledOnNextCheck() {
        store.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        // A download finished in an earlier run of the app.
        store.startUpdateFlowForResult(store.appUpdateInfo.result, AppUpdateType.FLEXIBLE, startActivity(), 0)
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadCompletes()
        assertFalse(store.isInstallSplashScreenVisible)

        startActivity()
        // The next activity's check finds the downloaded update and installs it.
        assertTrue(store.isInstallSplashScreenVisible)
    }

    @Test
    fun activityResultsAreHandledByRequestCode() {
        val activity = startActivity()
        assertTrue(InAppUpgrade.handleActivityResult(activity, 10102, Activity.RESULT_CANCELED))
        // Request code 1 is not the updater's, so it reports false.
        assertFalse(InAppUpgrade.handleActivityResult(activity, 1, Activity.RESULT_OK))

        // A failed update opens the store's market: page in a new task. This is needed because the
        // application context starts it.
        assertTrue(InAppUpgrade.handleActivityResult(activity, 10101, ActivityResult.RESULT_IN_APP_UPDATE_FAILED))
        val market = shadowOf(app).nextStartedActivity
        assertEquals(Uri.parse("market://details?id=" + app.packageName), market.data)
        assertTrue(market.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Where nothing handles market:, only the web page.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.packageName))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo() })
        // With checks on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. Only the web URL resolves here, so the updater falls back to
        // it.
        shadowOf(app).checkActivities(true)
        InAppUpgrade.handleActivityResult(activity, 10101, ActivityResult.RESULT_IN_APP_UPDATE_FAILED)
        assertEquals(web.data, shadowOf(app).nextStartedActivity.data)
    }
}
