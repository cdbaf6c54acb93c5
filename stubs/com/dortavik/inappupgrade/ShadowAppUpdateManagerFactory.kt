// Stand-in for the Play Store app, which answers AppUpdateManager on a device: a Robolectric shadow
// of AppUpdateManagerFactory that hands out the app-update library's own FakeAppUpdateManager, one
// per test, for the test to set up. Compiled with the tests only.
package com.dortavik.inappupgrade

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {
    companion object {
        private var current: Pair<Context, FakeAppUpdateManager>? = null

        /** Robolectric makes a new application for each test, and so a new manager. */
        val manager: FakeAppUpdateManager
            get() {
                val application = RuntimeEnvironment.getApplication()
                if (current?.first !== application) current = application to FakeAppUpdateManager(application)
                return current!!.second
            }

        /**
         * This ignores the context it is given and returns the fake for the current application.
         * The library's factory instead builds a manager that talks to the Play Store.
         */
        @JvmStatic
        @Implementation
        fun create(context: Context) = manager
    }
}
